/*
 * Thread that runs Launcher.startLocalServer for the owner's SettingsDialog, then closes the
 * CenteredDialog.
 */
package unnamed;

public class HideThread extends Thread {

  public final CenteredDialog owner;


  public HideThread( CenteredDialog dialog, String name ) {
    super( name );
    owner = dialog;
  }

  public final void run() {
    Launcher.startLocalServer( owner.owner );
    owner.close();
  }
}
