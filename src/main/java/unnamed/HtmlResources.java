/*
 * Loads the template table from the /html.dat resource into the static strings array and expands
 * templates on request. The constructor must run first, because getString, getFormatted and
 * getFormattedWith all index strings. expand copies plain text unchanged. Each section between a
 * pair of identical control characters is replaced by an argument, a text resource, a setting or a
 * recursively expanded template.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

public class HtmlResources {

  public static String[] strings;


  public  HtmlResources() throws Exception {
    loadStrings();
  }

  // Replaces each section enclosed by a pair of control characters (2, 3, 4, 5, 6 or 12)
  public static String expand( String text, String[] args ) {
    int start, marker;
    int length = text.length();
    StringBuffer buffer = new StringBuffer( length );
    int i = 0;

    for ( int x = 0; x < length; x++ ) {
      char c = text.charAt( x );
        marker = ( c == 0x2 ) ? ( 0x2 ) : ( ( c == 0x3 ) ? ( 0x3 ) : ( ( c == 0x4 ) ? ( 0x4 ) : ( ( c == 0x5 ) ? ( 0x5 ) : ( ( c == 0x6 ) ? ( 0x6 ) : ( ( c == 0xC ) ? ( 0xC ) : ( -1 ) ) ) ) ) );
        if ( marker == -1 ) continue;
      // start remembers the opening marker, and the plain text since the previous section is
      // copied before the section is resolved.
      start = x++;
      buffer.append( text.substring( i, start ) );
      while ( x < length ) {
        if ( text.charAt( x ) != marker ) {
          x++;
          continue;
        }
        String part = text.substring( start+1, x );
        String key;
        String[] subArgs = null;
        int p;
        // Character 14 separates the key from its sub-arguments. For example, a section "5", 14,
        // "a", 14, "b" gives key "5" and subArgs {"a", "b"}. Tokens are trimmed, and empty tokens
        // are skipped.
        if ( ( p = part.indexOf( 14 ) ) != -1 ) {
          key = part.substring( 0, p );
          StringTokenizer tokenizer = new StringTokenizer( part.substring( p+1, part.length() ), Character.toString( (char)14 ) );
          subArgs = new String[tokenizer.countTokens()];
          for ( int pe = 0; tokenizer.hasMoreTokens(); )
            subArgs[pe++] = tokenizer.nextToken().trim();
        }
        else key = expand( part, args );
        String mem;
        try {
          // Markers 4 and 5 have no case, so they always produce an empty string.
          mem = "";
          switch( marker ) {
            case 0x2:
              // Key "1" selects args[1]. getString passes null args, so a marker 2 section there
              // fails and is rethrown below.
              mem = args[Integer.parseInt( key )];
              break;
            case 0x3:
              mem = TextResources.lookupDefault( Integer.parseInt( key ) );
              break;
            case 0x6:
              // Only the key's first character, 15 to 19, selects the setting. Any other character
              // yields an empty string.
              switch ( key.charAt( 0 ) ) {
                case 15: mem = Settings.getLanguageCode(); break;
                case 16: mem = Settings.currentDateStamp(); break;
                case 17: mem = Settings.language == 0x1 ? "de.sampleapps.example" : "sampleapps.example"; break;
                case 18: mem = Settings.buildUrl( "" ); break;
                case 19: mem = Settings.getFontSize(); break;
              }
              break;
            case 0xC:
              // With sub-arguments the numbered template is expanded with them instead of args; a
              // numeric key without them expands it with no arguments. Without them, an empty,
              // non-numeric or unknown key leaves the section as it stands.
              if ( subArgs == null )
                try {
                    char ch;
                    mem = ( ( ch = key.charAt( 0 ) ) > 0x39 || ch < 0x30 ) ? ( new StringBuffer().append( (char)0xC ).append( key ).append( (char)0xC ).toString() ) : ( expand( strings[Integer.parseInt( key )], new String[0] ) );
                }
                catch ( Exception ex ) {mem = new StringBuffer().append( (char)0xC ).append( key ).append( (char)0xC ).toString();}
              else mem = expand( strings[Integer.parseInt( key )], subArgs );
              break;
          }
        }
        catch ( Exception ex ) {
          // Any failure, such as a non-numeric key or an index out of range, is rethrown unchecked
          // with the original message.
          throw new RuntimeException( ex.toString() );
        }
        buffer.append( mem );
        break;
      }
      // Copying resumes just after the closing marker.
      i = x+1;
    }

    buffer.append( text.substring( i ) );

    return buffer.toString();
  }

  public static String getString( int idx ) {
    return expand( strings[idx], null );
  }

  public static String getFormatted( int idx, String[] params ) {
    return expand( strings[idx], params );
  }

  public static String getFormattedWith( int idx, String param ) {
    return expand( strings[idx], new String[] { param } );
  }

  /**
   * The format is a plain header line that must start with the expected text, followed by gzip
   * data in ISO-8859-1. That data holds the entry count on its first line, then each entry
   * terminated by a zero character. The header is read byte by byte, so the gzip stream begins
   * exactly after its newline.
   */
  private final void loadStrings() throws Exception {
    InputStream stream = getClass().getResourceAsStream( "/html.dat" );
    StringBuffer buffer = new StringBuffer( 30 );
    int symbol;

    while ( ( symbol = stream.read() ) != '\n' && symbol != -1 )
      buffer.append( (char)symbol );

    if ( !buffer.toString().startsWith( "Sample-WebAssistant Html" ) )
      throw new Exception( "" );

    BufferedReader reader = new BufferedReader( new InputStreamReader( new GZIPInputStream( stream ), "ISO-8859-1" ) );

    strings = new String[ Integer.parseInt( reader.readLine() ) ];

    int i = 0;
    // entries are separated by zero characters
    while ( i < strings.length ) {
      buffer = new StringBuffer();

      while ( ( symbol = reader.read() ) != 0 && symbol != -1 )
        buffer.append( (char)symbol );
      // Running out of data before all counted entries are read fails the load.
      if ( symbol == -1 )
        throw new Exception( "" );

      strings[i++] = buffer.toString();
    }
    reader.close();
    stream.close();

    if ( i != strings.length )
      throw new Exception( "" );
  }

  public final String toString() {
    return "";
  }
}
