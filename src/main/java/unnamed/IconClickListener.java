/*
 * Mouse listener that opens the panel's selected entry on press. It passes true when the press
 * falls in the leftmost 20 pixels, where rows draw their icon.
 */
package unnamed;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class IconClickListener extends MouseAdapter {
    public final TreeBrowserPanel panel;

    public IconClickListener(TreeBrowserPanel panel) {
        this.panel = panel;
    }

    public final void mousePressed(MouseEvent e) {
        this.panel.openSelected(e.getX() < 20);
    }
}
