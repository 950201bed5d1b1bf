/*
 * Listener for the code prompt's button: closes the owning dialog with quit set, so settings are
 * saved and the JVM exits.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class DismissAction implements ActionListener {
     public final LicenseDialog owner;

     public DismissAction(LicenseDialog owner) {
        this.owner = owner;
     }

     public final void actionPerformed(ActionEvent event) {
        LicenseDialog.closeDialog(this.owner, true);
     }
  }
