/*
 * Runs the license evaluation request on its own thread, then switches the owning dialog to the
 * code prompt on success or to the error screen otherwise.
 */
package unnamed;

public class CheckThread extends Thread {
     public final LicenseDialog owner;

     public CheckThread(LicenseDialog owner, String name) {
        super(name);
        this.owner = owner;
     }

     public final void run() {
        if(this.owner.licenseState.requestEvaluation(this.owner.config)) {
           LicenseDialog.showCodePromptFor(this.owner);
        } else {
           LicenseDialog.showErrorFor(this.owner);
        }

     }
  }
