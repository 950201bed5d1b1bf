/*
 * Reads lines from a byte stream while counting the bytes used, and through static members holds
 * the two-language text table and builds the history HTML page. loadResources fills the table from
 * a stream that has a header line followed by gzip data; lookup and format fetch entries by
 * reference and language and fill in placeholders. Instance readers store bytes in the inherited
 * buffer and decode them as ISO-8859-1. AppState supplies the current language to the
 * default-language helpers, so it must be set before they are used.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class TextResources
  extends InputReader
{
  /**
   * Grows by one for each byte readLongLine and readShortLine take, CR and LF included, plus any
   * amount passed to advance.
   */
  public int ByteCount = 0;

  public TextResources ( InputStream Input )
  {
    super ( Input );
  }

  public final void wrapGzip ()
    throws Exception
  {
    try
    {
      // Replaces the current stream, so every later read sees decompressed data; call it before
      // reading the compressed part.
      input = new BufferedInputStream ( new GZIPInputStream ( input ), 32000 );
    }
    catch ( Exception Ex )
    {
      throw Ex;
    }
  }

  public final int getByteCount ()
  {
    return ByteCount;
  }

  /**
   * Reads up to LF and drops CR wherever it appears. When the buffer is full it grows by 100
   * bytes, and the larger array is kept for later calls.
   */
  public final String readLongLine ()
    throws Exception
  {
    byte[] Data = buffer;
    int Position = 0;
    int Size = Data.length;
    int v;

    while ( (v = input.read ()) != -1 )
    {
      ByteCount++;
      if ( v == '\r' )
      {
      }
      else if ( v == '\n' )
      {
        break;
      }
      else
      {
        if ( Position == Size )
        {
          byte[] NewData = new byte[Size + 100];
          System.arraycopy ( Data, 0, NewData, 0, Size );
          Data = NewData;
          Size += 100;
          buffer = Data;
        }
        Data[Position++] = (byte) v;
      }
    }
    // An empty result at end of stream throws, while an empty line returns null: "\r\n" gives
    // null, and no more input gives an exception. A final line without LF is still returned as
    // text.
    if ( Position == 0 )
    {
      if ( v == -1 )
      {
        throw new Exception ( "" );
      }
      return null;
    }
    return new String ( Data, 0, Position, "ISO-8859-1" );
  }

  /**
   * Writes into buffer without growing it, stopping after 100 bytes and leaving the rest for the
   * next call, so buffer must hold at least 100 bytes. It returns null for both an empty line and
   * end of stream.
   */
  public final String readShortLine ()
    throws Exception
  {
    byte[] Data = buffer;
    int Position = 0;
    int v;

    while ( (v = input.read ()) != -1 )
    {
      ByteCount++;
      if ( v == '\r' )
      {
      }
      else if ( v == '\n' )
      {
        break;
      }
      else
      {
        Data[Position++] = (byte) v;
        if ( Position == 100 )
        {
          break;
        }
      }
    }
    if ( Position == 0 )
    {
      return null;
    }
    return new String ( Data, 0, Position, "ISO-8859-1" );
  }

  public final void advance ( int Bytes )
  {
    ByteCount += Bytes;
  }

  public static final void print ( Object Text )
  {
    System.out.println ( Text );
  }

  public static final void printError ( Object Text )
  {
    System.err.println ( "------------------------------------------------\n" + Text );
  }

  /**
   * Returns Data followed by Text's ISO-8859-1 bytes in a new array. A null Text returns Data
   * itself, or an empty array if Data is also null; a null Data returns just the text bytes.
   * Example: {1,2} plus "A" gives {1,2,65}.
   */
  public static byte[] appendBytes ( byte[] Data,
                                     String Text )
  {
    if ( Text == null )
    {
      return Data != null ? Data : new byte[0];
    }
    byte[] nData;

    try
    {
      nData = Text.getBytes ( "ISO-8859-1" );
    }
    catch ( Exception Ex )
    {
      nData = Text.getBytes ();
    }
    if ( Data == null )
    {
      return nData;
    }
    else
    {
      int Size = Data.length;
      int Size2 = nData.length;
      byte[] TempData = new byte[Size + Size2];

      System.arraycopy ( Data, 0, TempData, 0, Size );
      System.arraycopy ( nData, 0, TempData, Size, Size2 );
      return TempData;
    }
  }

  /**
   * Mirror of appendBytes, with the text bytes placed first.
   */
  public static byte[] prependBytes ( String Text,
                                      byte[] Data )
  {
    if ( Text == null )
    {
      return Data != null ? Data : new byte[0];
    }
    byte[] nData;

    try
    {
      nData = Text.getBytes ( "ISO-8859-1" );
    }
    catch ( Exception Ex )
    {
      nData = Text.getBytes ();
    }
    if ( Data == null )
    {
      return nData;
    }
    else
    {
      int Size = nData.length;
      int Size2 = Data.length;
      byte[] TempData = new byte[Size + Size2];

      System.arraycopy ( nData, 0, TempData, 0, Size );
      System.arraycopy ( Data, 0, TempData, Size, Size2 );
      return TempData;
    }
  }

  /**
   * Adds a colon to the current-language text, so "Name" becomes "Name:".
   */
  public static String labelOf ( int Reference )
  {
    return lookupDefault ( Reference ) + ":";
  }

  public static String formatOne ( int Reference,
                                   String Value )
  {
    return formatArgs ( Reference, new String[] { Value } );
  }

  public static String format ( int Reference,
                                int Language,
                                String[] Data )
  {
    String Pattern;
    int Size = (Pattern = lookup ( Reference, Language )).length ();
    StringBuffer Buffer = new StringBuffer ( Size + 100 );
    int LastPos = 0;
    int Position;

    try
    {
      //  a NUL char followed by the argument index marks a placeholder
      while ( (Position = Pattern.indexOf ( 0, LastPos )) != -1 )
      {
        Buffer.append ( Pattern.substring ( LastPos, Position ) );
        char cr;
        // A NUL char followed by a char whose code is the argument index is a placeholder.
        // Example: "Hi \0\1!" with Data {"a","b"} gives "Hi b!". An out-of-range index drops the
        // placeholder, and a NUL as the last char throws, which returns the raw pattern.
        if ( ( cr = Pattern.charAt ( Position + 1 ) ) >= 0 && cr < Data.length )
        {
          Buffer.append ( Data[cr] );
        }
        // Skips both the NUL and its index char.
        LastPos = Position + 2;
      }
      if ( LastPos < Size )
      {
        Buffer.append ( Pattern.substring ( LastPos ) );
      }
      return Buffer.toString ();
    }
    catch ( Exception Ex )
    {
    }
    return Pattern;
  }

  public static String formatArgs ( int Reference,
                                    String[] Data )
  {
    return format ( Reference, AppState.getLanguage (), Data );
  }

  /**
   * Rows are text references and the two columns are language indexes 0 and 1, as filled by
   * loadResources.
   */
  public static String[][] Resources;

  public static String lookup ( int Reference,
                                int Language )
  {
    try
    {
      // A null table or an out-of-range reference or language gives "" rather than an exception.
      return Resources[Reference][Language];
    }
    catch ( Exception Ex )
    {
      return "";
    }
  }

  public static String lookupDefault ( int Reference )
  {
    return lookup ( Reference,  AppState.getLanguage () );
  }

  /**
   * Reads a header line that must start with a fixed prefix, then gzip data whose first line is
   * the row count. Each row follows as two texts, each ended by char 255 and decoded as
   * ISO-8859-1. Both the reader and Input are closed only on success.
   */
  public static String[][] loadResources ( InputStream Input )
    throws Exception
  {
    //  read MM3-WebAssistant Text 4 header
    int v;
    StringBuffer Text = new StringBuffer ( 30 );

    // The header is read byte by byte from the raw stream, so nothing past the newline is taken
    // before the gzip part starts.
    while ( (v = Input.read ()) != '\n' && v != -1 )
    {
      Text.append ( (char) v );
    }
    if ( !Text.toString ().startsWith ( "MM3-WebAssistant Text 4" ) )
    {
      throw new Exception ( "" );
    }
    BufferedReader Layer;
    String[][] NewResources = new String[Integer.parseInt ( (Layer =
      new BufferedReader ( new InputStreamReader ( new GZIPInputStream ( Input ), "ISO-8859-1" ) )
        ).readLine () )][2];

    //  read text from file
    for ( int i = 0; i < NewResources.length; i++ )
    {
      StringBuffer Buffer = new StringBuffer ();

      while ( (v = Layer.read ()) != 255 && v != -1 )
      {
        Buffer.append ( (char) v );
      }
      NewResources[i][0] = Buffer.toString ();
      Buffer = new StringBuffer ();
      while ( (v = Layer.read ()) != 255 && v != -1 )
      {
        Buffer.append ( (char) v );
      }
      // A check here also catches truncation inside the first text, because the second loop then
      // reads -1 at once.
      if ( v == -1 )
      {
        throw new Exception ( "" );
      }
      NewResources[i][1] = Buffer.toString ();
    }
    Layer.close ();
    Input.close ();
    return NewResources;
  }

  /**
   * Supplies the current language to lookupDefault, formatArgs and labelOf, so it must be set
   * before they are called.
   */
  public static Settings AppState;

  //  build history HTML page
  public static String buildHistoryPage ( String Filename )
  {
    // Domain is true only for "HistoryWWW". In that case URL lines are not closed with a line
    // break, so the following 't' line continues them on the same row.
    boolean Domain = false;
    String Title = "History";
    StringBuffer TopOfPage = new StringBuffer ( 500 );

    // Each of the three known names shows its own label as plain text and links the other two; an
    // unknown name links all three and keeps the title "History".
    if ( "HistoryWWW".equals ( Filename ) )
    {
      TopOfPage.append ( "History&nbsp;" );
      Domain = true;
      Title = "History";
    }
    else
    {
      TopOfPage.append ( "<a class='s' href='http://www.vendor-de.example/WebAssistant/logFile/HistoryWWW.html'>History</a>&nbsp;" );
    }
    if ( "HistoryLocal".equals ( Filename ) )
    {
      TopOfPage.append ( "Local&nbsp;" );
      Title = "Local";
    }
    else
    {
      TopOfPage.append ( "<a class='s' href='http://www.vendor-de.example/WebAssistant/logFile/HistoryLocal.html'>Local</a>&nbsp;" );
    }
    if ( "HistoryErr".equals ( Filename ) )
    {
      TopOfPage.append ( "Error&nbsp;&nbsp;&nbsp;" );
      Title = "Error";
    }
    else
    {
      TopOfPage.append ( "<a class='s' href='http://www.vendor-de.example/WebAssistant/logFile/HistoryErr.html'>Error</a>&nbsp;&nbsp;&nbsp;" );
    }

    StringBuffer Page = new StringBuffer ( 1000 );
    Page.append ( HtmlResources.getFormattedWith ( 42, Title ) );
    Page.append ( "<table bgcolor='#990000' border='0' cellpadding='0' cellspacing='0' width='100%' class='head'><tr>" +
                  "<td width=100% nowrap><div class='head'><a href='http://ls'><img src=../img/33.gif border='0' alt='root'></a>&nbsp;" +
                  "<a href=javaScript:location.reload() onmouseover=\"window.status='Reload'; return true;\"><img src='../img/38.gif' border='0' alt='reload'></a>&nbsp;&nbsp;" +
                  "<a href='" + Filename + "DEL.html'><img src=../img/26.gif border='0' alt='del'></a></div></td>" +
                  "<td nowrap>" ).append ( TopOfPage ).append ( "</td></tr></table>" ).append ( "<div class='body'>" );
    FileInputStream Input = null;
    try
    {
      // The path is the base directory, the log folder and the file name joined with no separator
      // added.
      Input = new FileInputStream ( new StringBuffer ().append ( Settings.baseDirectory ).append ( Paths.logFolder ).append ( Filename ).toString () );
      BufferedReader Layer = new BufferedReader ( new InputStreamReader ( Input ) );
      String Text;

      while ( (Text = Layer.readLine ()) != null )
      {
        // Appending a space makes charAt(0) and substring(1) safe on an empty line, which then
        // matches no type.
        char Type = (Text += ' ').charAt ( 0 );
        String Info = Text.substring ( 1 ).trim ();

        // The first char picks the line type: 'd' heading, 'u' link, 't' trailing text, and 'f',
        // 'b', 's' rows of an error table that 'f' opens and 's' closes, so error entries are
        // expected in that order. Lines starting with any other char are ignored.
        if ( Type == 'd' )
        {
          Page.append ( "<nobr><h1>" ).append ( Info ).append ( "</h1></nobr>\n" );
        }
        else if ( Type == 'u' )
        {
          // The escaped text is used both as the href and as the link text.
          Page.append ( "<nobr><a href='" ).append ( Info = RequestHandler.escapeHtml ( Info ) ).append ( new StringBuffer ( "'>" ).append ( Info ).append ( "</a>" ).toString () );
          if ( !Domain )
          {
            Page.append ( "</nobr><br>\n" );
          }
        }
        else if ( Type == 't' )
        {
          Page.append ( " - " ).append ( Info ).append ( "</nobr><br>\n" );
        }
        else if ( Type == 'f' )
        {
          Page.append ( "<table border=0 cellpadding=0 cellspacing=0>\n<tr><td valign=top>Error: </td><td nowrap>" ).append ( RequestHandler.escapeHtml ( Info ) ).append ( "</td></tr>\n" );
        }
        else if ( Type == 'b' )
        {
          Page.append ( "<tr><td valign=top>Browser:</td><td nowrap>" ).append ( Info ).append ( "</td></tr>\n" );
        }
        else if ( Type == 's' )
        {
          Page.append ( "<tr><td valign=top>Server: </td><td nowrap>" ).append ( Info ).append ( "</td></tr></table>\n" );
        }
      }
      Layer.close ();
      Input.close ();
    }
    catch ( Exception Ex )
    {
      // On any failure the partly built page is still closed off and returned; Input is null if
      // opening failed, and the inner catch absorbs the resulting exception.
      try
      {
        Input.close ();
      }
      catch ( Exception Ex2 )
      {
      }
    }
    Page.append ( "</div>" ).append ( HtmlResources.getString ( 30 ) );
    return Page.toString ();
  }
}
