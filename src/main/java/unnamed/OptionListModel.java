/*
 * Swing combo box model backed by an OptionItem array, tracking the selection as an index where -1
 * means none. Replacing the items tells listeners of the removal and then the addition, and resets
 * the selection to the first item. Listeners are called in reverse order of registration.
 */
package unnamed;

import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class OptionListModel implements ComboBoxModel
{
	public OptionItem[] items;

	public int selectedIndex;

	public ArrayList listeners = new ArrayList();

	public OptionListModel(int index, OptionItem[] items)
	{
		setItems(items);
		// The selection defaults to 0 (-1 without items). An out-of-range index leaves it there.
		if (index>=0&&index<this.items.length) selectedIndex = index;
	}

	public final void setItems(OptionItem[] items)
	{
		selectedIndex = -1;
		if (this.items!=null) fireIntervalRemoved(0, this.items.length);
		this.items = items;
		if (this.items!=null)
		{
			fireIntervalAdded(0, this.items.length);
			if (this.items.length>0) selectedIndex = 0;
		}
	}

	/**
	 * Matching uses OptionItem.matches and scans from the end, so the last matching entry wins;
	 * null or a non-OptionItem clears the selection.
	 */
	public final void setSelectedItem(Object item)
	{
		if (items!=null&&item!=null&&item instanceof OptionItem)
		{
			OptionItem selected = (OptionItem)item;
			OptionItem listed;
			// an unknown item leaves the selection unchanged
			for (int i=items.length; --i>=0;) if ((listed=items[i])!=null&&listed.matches(selected))
			{
				selectedIndex = i;
				return;
			}
		}
		else selectedIndex = -1;
	}

	/**
	 * Returns 0 when nothing matches, the same as a match on the first item; items must be
	 * non-null.
	 */
	public final int indexOf(OptionItem item)
	{
		OptionItem listed;
		for (int i=items.length; --i>=0;) if ((listed=items[i])!=null&&listed.matches(item)) return i;
		return 0;
	}

	public final Object getSelectedItem()
	{
		if (items!=null&&selectedIndex!=-1) return items[selectedIndex];
		return null;
	}

	public final Object getElementAt(int index)
	{
		return items[index];
	}

	public final int getSize()
	{
		if (items!=null) return items.length;
		return 0;
	}

	public final void addListDataListener(ListDataListener l)
	{
		listeners.add(l);
	}

	public final void removeListDataListener(ListDataListener l)
	{
		listeners.remove(l);
	}

	private final void fireIntervalAdded(int start, int end)
	{
		int i;
		// No event object is created when there are no listeners.
		if ((i=listeners.size())>0) for (ListDataEvent e = new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, start, end); --i>=0; ) ((ListDataListener)listeners.get(i)).intervalAdded(e);
	}

	private final void fireIntervalRemoved(int start, int end)
	{
		int i;
		if ((i=listeners.size())>0) for (ListDataEvent e = new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, start, end); --i>=0; ) ((ListDataListener)listeners.get(i)).intervalRemoved(e);
	}

}
