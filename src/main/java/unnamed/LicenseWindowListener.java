/*
 * Makes the window's close box act like the code prompt's button: the dialog closes with quit set,
 * which saves settings and exits.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class LicenseWindowListener extends WindowAdapter {
     public final LicenseDialog owner;

     public LicenseWindowListener(LicenseDialog owner) {
        this.owner = owner;
     }

     public final void windowClosing(WindowEvent event) {
        LicenseDialog.closeDialog(this.owner, true);
     }
  }
