/*
 * Queued on the event thread by the import button. It asks the license manager to import a
 * registration, then closes the dialog without quitting on success or disables the quit button on
 * failure.
 */
package unnamed;

public class VerifyTask implements Runnable {
     public final LicenseDialog owner;

     public VerifyTask(LicenseDialog owner) {
        this.owner = owner;
     }

     public final void run() {
        if(this.owner.licenseState.importRegistration(this.owner)) {
           LicenseDialog.closeDialog(this.owner, false);
        } else {
           this.owner.quitButton.setEnabled(false);
        }

     }
  }
