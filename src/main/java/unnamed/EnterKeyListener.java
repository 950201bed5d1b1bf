/*
 * Key listener that passes the panel's path area text to navigateTo when Enter is pressed; letter
 * and digit keys return early.
 */
package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

public class EnterKeyListener 
    extends KeyAdapter
{
    public final TreeBrowserPanel panel;

    public EnterKeyListener(TreeBrowserPanel panel) {
        this.panel = panel;
    }

    public final void keyPressed(KeyEvent e) {
        if (Character.isLetterOrDigit(e.getKeyChar())) {
            return;
        }
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            this.panel.navigateTo(this.panel.pathArea.getText());
        }
    }
}
