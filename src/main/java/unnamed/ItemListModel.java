/*
 * Minimal ListModel over a caller-supplied List, with a listener list that it notifies by hand.
 * setItems first reports removal of every old row, then swaps in the new list, then reports the
 * new rows as added, so a JList never sees indexes that do not exist. The model keeps the caller's
 * list itself, so changes made to that list directly are not reported.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class ItemListModel implements ListModel
{
    public List items;
    public transient ArrayList listeners = new ArrayList();

    public ItemListModel(List items) {
        this.setItems(items);
    }

    public final void addListDataListener(ListDataListener l) {
        this.listeners.add(l);
    }

    public final void fireAllRemoved() {
        int inewLen = 0;
        // An empty or null list sends no event. A list of 3 items sends one removal covering rows
        // 0 to 2.
        if ((inewLen = (this.items == null) ? 0 : this.items.size()) > 0) {
            this.fireIntervalRemoved(0, inewLen - 1);
        }
    }

    public final void fireIntervalAdded(int index0, int index1) {
        int inewLen = 0;
        if ((inewLen = this.listeners.size()) > 0) {
            ListDataEvent event = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, index0, index1);
            // Listeners are called in the order they were added, and all of them receive one
            // shared event object.
            for (int count = 0; count < inewLen; ++count) {
                ((ListDataListener)this.listeners.get(count)).intervalAdded(event);
            }
        }
    }

    public final void fireIntervalRemoved(int index0, int index1) {
        int inewLen = 0;
        if ((inewLen = this.listeners.size()) > 0) {
            ListDataEvent event = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, index0, index1);
            for (int count = 0; count < inewLen; ++count) {
                ((ListDataListener)this.listeners.get(count)).intervalRemoved(event);
            }
        }
    }

    /**
     * Throws if items is null or the index is out of range; a JList asks only for indexes below
     * getSize.
     */
    public final Object getElementAt(int index) {
        return this.items.get(index);
    }

    public final int getSize() {
        return (this.items == null) ? 0 : this.items.size();
    }

    public final void removeListDataListener(ListDataListener l) {
        this.listeners.remove(l);
    }

    public final void setItems(List items) {
        // Removal must fire before the swap, because its range is computed from the old list's
        // size.
        this.fireAllRemoved();
        this.items = items;
        int inewLen = 0;
        if ((inewLen = (this.items == null) ? 0 : this.items.size()) > 0) {
            this.fireIntervalAdded(0, inewLen - 1);
        }
    }

    public final List getItems() {
        return this.items;
    }
}
