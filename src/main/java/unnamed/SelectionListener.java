/*
 * Passes selection changes of the panel's own list to selectIndex, using the new selected index,
 * which is -1 when nothing is selected.
 */
package unnamed;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectionListener implements ListSelectionListener {
    public final TreeBrowserPanel panel;

    public SelectionListener(TreeBrowserPanel panel) {
        this.panel = panel;
    }

    public final void valueChanged(ListSelectionEvent e) {
        if (this.panel.list == e.getSource()) {
            this.panel.selectIndex(this.panel.list.getSelectedIndex());
        }
    }
}
