/*
 * Sets the progress maximum to 6 before it starts the owner's update check.
 */
package unnamed;

public class ResetRunnable implements Runnable {

  public final SettingsDialog owner;


  public  ResetRunnable( SettingsDialog owner ) {
    this.owner = owner;
  }

  public final void run() {
    owner.progressPanel.setMaximum( 6 );
    owner.startUpdateCheck();
  }
}
