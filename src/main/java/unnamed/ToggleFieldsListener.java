/*
 * Keeps the proxy row in step with the checkbox: on each click, the host field, its label and the
 * port field are enabled exactly when the box is selected. It reacts only to action events.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ToggleFieldsListener implements ActionListener {
     public final LicenseDialog owner;

     public ToggleFieldsListener(LicenseDialog owner) {
        this.owner = owner;
     }

     public final void actionPerformed(ActionEvent event) {
        boolean selected = this.owner.agreeCheckBox.isSelected();
        this.owner.keyField.setEnabled(selected);
        this.owner.keyLabel.setEnabled(selected);
        this.owner.trialDaysField.setEnabled(selected);
     }
  }
