/*
 * Runs as a background thread that reads a small counter and timestamp file and decides whether an
 * update check is due. If a check is due, it asks WebAssistantUpdater whether a newer update
 * exists and opens the settings view if so. run loads "count" and "update" into store and compares
 * the time since the last check with a 7- or 30-day interval chosen by autoUpdateMode. It then
 * retries every ten minutes until appState.online allows the check. After a check, the file is
 * rewritten with count increased by one and the current time.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class UpdateChecker
  extends Thread
{
  public Settings appState;
  public MainFrame ui;
  public Config store = new Config ();

  public UpdateChecker ( Settings appState,
                         MainFrame ui )
  {
    super ( "" );
    this.appState = appState;
    this.ui = ui;
  }

  //  load last update-date
  private final void loadUpdateFile ()
  {
    BufferedReader Layer = null;
    try
    {
      // The first line must start with a fixed header, or nothing is loaded and defaults apply.
      // Lines of two chars or fewer and '#' comment lines are skipped, and a missing file is
      // swallowed.
      if ( (Layer = new BufferedReader ( new InputStreamReader ( new FileInputStream ( Settings.baseDirectory + Paths.programFolder + "MM3-WebAssistant.update" ), "ISO-8859-1" ) )).readLine ().trim (
          ).startsWith ( "MM3-WebAssistant Update " ) )
      {
        String Line;

        while ( (Line = Layer.readLine ()) != null )
        {
          if ( (Line = Line.trim ()).length () > 2 && Line.charAt ( 0 ) != '#' )
          {
            store.parseLine ( Line, '=' );
          }
        }
      }
    }
    catch ( Exception Ex )
    {
    }
    finally
    {
      // Layer is null when opening failed; the resulting exception is ignored.
      try { Layer.close (); } catch ( Exception Ex ) {}
    }
  }

  public final String toString ()
  {
    return "";
  }

  //  write update-time to file
  private final void saveUpdateFile ()
  {
    // count is the stored value plus one, so the first save writes 1; update holds the current
    // time in milliseconds.
    StringBuffer Data = new StringBuffer ( 100 ).append ( "MM3-WebAssistant Update 1\r\ncount=" ).append ( store.getLong ( "count", 0 ) + 1 ).append ( "\r\nupdate=" ).append ( System.currentTimeMillis ()
        ).append ( "\r\n" );

    BufferedWriter Layer = null;
    try
    {
      (Layer = new BufferedWriter ( new OutputStreamWriter ( new FileOutputStream ( Settings.baseDirectory + Paths.programFolder + "MM3-WebAssistant.update" ), "ISO-8859-1" ) )).write ( Data
          .toString () );
      Layer.flush ();
    }
    catch ( Exception Ex )
    {
    }
    finally
    {
      try { Layer.close (); } catch ( Exception Ex ) {}
    }
  }

  //  check for updates once a week or once a month, depending on the settings
  public final void run ()
  {
    loadUpdateFile ();

    long LastUpdate = store.getLong ( "update", 0 );
    long CurrentTime = System.currentTimeMillis ();

    //  correct update time after adjustment of system clock...
    if ( LastUpdate > CurrentTime )
    {
      LastUpdate = 0;
    }

    // Mode 0 waits 7 days (604800000 ms) and any other mode waits 30 days; a LastUpdate of 0, as
    // with no file, makes a check due at once.
    if ( LastUpdate + (appState.autoUpdateMode == 0 ? 7l * 24 * 60 * 60 * 1000 : 30l * 24 * 60 * 60 * 1000) < CurrentTime )
    {
      WebAssistantUpdater Updater = new WebAssistantUpdater ( appState );

      //  retry every ten minutes until the check can be done
      for ( ; ; )
      {
        try
        {
          if ( appState.online )
          {
            // Passes the stored count, or 1 when none was loaded.
            if ( Updater.isNewerUpdate ( store.getLong ( "count", 1 ) ) )
            {
              ui.openSettings ( 13 ).startUpdateCheck ();
            }
            // Saved whether or not a newer update was found, so the next check waits the full
            // interval.
            saveUpdateFile ();
            return;
          }
        }
        catch ( Exception Ex )
        {
        }
        try
        {
          // Ten minutes is 600000 ms. The loop ends only through the return after a completed
          // check; being offline and exceptions both lead here.
          sleep ( 1l * 10 * 60 * 1000 );
        }
        catch ( Exception Ex1 )
        {
        }
      }
    }
  }
}
