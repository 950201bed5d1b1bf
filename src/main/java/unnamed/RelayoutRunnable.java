/*
 * Imports the registration through the licence, refreshes the dialog's info, then invalidates and
 * revalidates pages[14] so its layout follows the new content.
 */
package unnamed;

public class RelayoutRunnable implements Runnable {

  public final SettingsDialog owner;


  public  RelayoutRunnable( SettingsDialog dialog ) {
    owner = dialog;
  }

  public final void run() {
    owner.license.importRegistration( owner );
    SettingsDialog.refreshInfoOf( owner );
    owner.pages[14].invalidate();
    owner.pages[14].validate();
  }
}
