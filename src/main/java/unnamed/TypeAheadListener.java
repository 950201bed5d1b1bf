/*
 * Key listener for incremental search in the panel's list. Each letter or digit is lowercased and
 * appended to the text held by the shared TypeAheadTimer. The first row whose lowerPath starts
 * with that text is then selected and scrolled into view. Other keys are ignored except Enter,
 * which opens the selection. A key creates and starts the timer if none exists, and otherwise only
 * resets its start time.
 */
package unnamed;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.ListModel;

public class TypeAheadListener extends KeyAdapter {
    public final TreeBrowserPanel panel;

    public TypeAheadListener(TreeBrowserPanel panel) {
        this.panel = panel;
    }

    public final void keyPressed(KeyEvent e) {
        char key;
        if (!Character.isLetterOrDigit(key = e.getKeyChar())) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                this.panel.openSelected(false);
            }
            return;
        }
        if (this.panel.typeAheadTimer == null) {
            this.panel.typeAheadTimer = new TypeAheadTimer(this.panel);
            this.panel.typeAheadTimer.startTime = System.currentTimeMillis();
            this.panel.typeAheadTimer.start();
        } else {
            this.panel.typeAheadTimer.startTime = System.currentTimeMillis();
        }
        this.panel.typeAheadTimer.typed = new StringBuffer().append(this.panel.typeAheadTimer.typed).append(Character.toLowerCase(key)).toString();
        String pattern = this.panel.typeAheadTimer.typed;
        ListModel model = this.panel.list.getModel();
        int size = model.getSize();
        // Only the first match is taken; with no match, the selection stays as it was.
        for (int i = 0; i < size; i++) {
            if (((ListItem)model.getElementAt(i)).matchesPrefix(pattern)) {
                this.panel.list.setSelectedIndex(i);
                this.panel.list.ensureIndexIsVisible(i);
                return;
            }
        }
    }
}
