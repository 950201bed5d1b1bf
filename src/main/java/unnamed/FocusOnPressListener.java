/*
 * Mouse listener that moves keyboard focus to the component it was given on every mouse press. The
 * dialog argument is not stored.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class FocusOnPressListener extends MouseAdapter {

  public JComponent component;


  public  FocusOnPressListener( SettingsDialog dialog, JComponent component ) {
    this.component = component;
  }

  public final void mousePressed( MouseEvent e ) {
    component.grabFocus();
  }
}
