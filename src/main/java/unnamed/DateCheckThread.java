/*
 * Background thread that checks whether a newer update exists and reports the result on the
 * owner's status label. It advances the progress panel three times, then sets its maximum to 0. If
 * the owner has no task yet, it creates a ProgressHandler and keeps it on the owner for the other
 * threads to reuse. The update's date and length come from WebAssistantUpdater.store. startButton
 * is enabled only when a newer update was found without an exception.
 */
package unnamed;

import java.awt.Color;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JOptionPane;

public class DateCheckThread extends Thread {

  public final SettingsDialog owner;


  public DateCheckThread( SettingsDialog dialog, String name ) {
    super( name );
    owner = dialog;
  }

  public final void run() {
    SettingsDialog.statusLabelOf( owner ).setForeground( Color.black );
    SettingsDialog.statusLabelOf( owner ).setText( TextResources.lookupDefault( 303 ) );
    owner.progressPanel.increment();
    if ( owner.task == null )
      owner.task = new ProgressHandler( this, owner.settings );
    owner.progressPanel.increment();
    boolean enabled = false;
    try {
      if ( owner.task.isNewerUpdate( 0L ) ) {
        // This default is used when the store holds no "date" entry.
        long date = WebAssistantUpdater.store.getLong( "date", 1041807600886L );
        Calendar calendar = new GregorianCalendar( Locale.ENGLISH );
        calendar.setLenient( true );
        calendar.setTimeInMillis( date );
        // day index with Monday as 0 and Sunday as 6
        int y = calendar.get( Calendar.YEAR ), w = calendar.get( Calendar.WEEK_OF_YEAR ), d = calendar.get( Calendar.DAY_OF_WEEK ) - 2;
        // Calendar.DAY_OF_WEEK counts Sunday as 1, so subtracting 2 turns Sunday into -1, which is
        // remapped to the last index.
        if ( d == -1 )
          d = 6;
        // The week and day are packed into one number. For example, week 3 and Wednesday (d=2)
        // give the suffix 32.
        SettingsDialog.statusLabelOf( owner ).setText( HtmlResources.getFormatted( 27, new String[] { y+"/"+( w*10+d ), WebAssistantUpdater.store.get( "length", "430 K" ), "2003/20" } ) );
        enabled = true;
        // A date the licence rejects gets an error message, but the start button still becomes
        // enabled.
        if ( !owner.license.isNotBefore( date ) )
          JOptionPane.showMessageDialog( owner, TextResources.lookupDefault( 307 ), TextResources.lookupDefault( 306 ),
                                         JOptionPane.ERROR_MESSAGE );
      }
      else
        SettingsDialog.statusLabelOf( owner ).setText( TextResources.lookupDefault( 304 ) );
    }
    catch ( Exception ex ) {
      // Any exception, for example from isNewerUpdate, shows message 305 and leaves enabled false,
      // so the start button is disabled.
      SettingsDialog.statusLabelOf( owner ).setText( SettingsDialog.toHtmlOf( owner, TextResources.lookupDefault( 305 ) ) );
    }
    owner.startButton.setEnabled( enabled );
    owner.progressPanel.increment();
    owner.progressPanel.setMaximum( 0 );
  }
}
