/*
 * Runnable that calls SettingsDialog.runCheckOf on the dialog it was given.
 */
package unnamed;

public class ReloadRunnable implements Runnable {

  public final SettingsDialog owner;


  public  ReloadRunnable( SettingsDialog owner ) {
    this.owner = owner;
  }

  public final void run() {
    SettingsDialog.runCheckOf( owner );
  }
}
