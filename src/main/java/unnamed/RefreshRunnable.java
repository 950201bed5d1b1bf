/*
 * Wraps SettingsDialog.runHostScanOf for its dialog, so it can be handed to code that takes a
 * Runnable.
 */
package unnamed;

public class RefreshRunnable implements Runnable {

  public final SettingsDialog owner;


  public  RefreshRunnable( SettingsDialog owner ) {
    this.owner = owner;
  }

  public final void run() {
    SettingsDialog.runHostScanOf( owner );
  }
}
