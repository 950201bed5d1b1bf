package unnamed;

public class StartRunnable implements Runnable {

  public final SettingsDialog owner;


  public  StartRunnable( SettingsDialog dialog ) {
    owner = dialog;
  }

  /**
   * Runnable wrapper that refreshes the dialog's labels through SettingsDialog.applyLabels.
   */
  public final void run() {
    SettingsDialog.applyLabels( owner );
  }
}
