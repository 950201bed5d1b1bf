/*
 * When the user tries to close the window, this listener calls SettingsDialog.closeDialog on the
 * dialog it holds.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class WindowCloseListener extends WindowAdapter {

  public final SettingsDialog owner;


  public WindowCloseListener( SettingsDialog dialog ) {
    owner = dialog;
  }

  public final void windowClosing( WindowEvent e ) {
    SettingsDialog.closeDialog( owner );
  }
}
