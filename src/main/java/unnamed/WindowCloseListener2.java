package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class WindowCloseListener2 extends WindowAdapter {
     public final LicenseDialog owner;

     public WindowCloseListener2(LicenseDialog owner) {
        this.owner = owner;
     }

     /**
      * Closing the window counts as quitting: the settings are saved and the process exits.
      */
     public final void windowClosing(WindowEvent event) {
        LicenseDialog.closeDialog(this.owner, true);
     }
  }
