/*
 * A combo box model over an int array that shows each value and the selection as decimal strings.
 * setSelectedItem parses the chosen item back to an int, and registered listeners are kept in
 * listeners.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataListener;

public class IntComboModel implements ComboBoxModel {
	public transient List listeners = new ArrayList();
    public int[] values;
    public int selected;

    public IntComboModel(int[] values, int selected) {
        this.values = values;
        this.selected = selected;
    }
    
    public final void addListDataListener(ListDataListener l) {listeners.add(l);}
    
    public final Object getElementAt(int index) {return Integer.toString(values[index]);}

    public final Object getSelectedItem() {return Integer.toString(selected);}

    public final int getSelectedInt() {return selected;}
    
    public final int getSize() {return values.length;}
    
    public final void removeListDataListener(ListDataListener l) {listeners.remove(l);}
    
    /**
     * Any parsable number is accepted, even one not in values, e.g. "7" when values holds 5 and
     * 10; null or text falls back to values[0], which throws on an empty array.
     */
    public final void setSelectedItem(Object x) {
        try {
            selected = Integer.parseInt(x.toString());
        } catch (Exception ex) {
            selected = values[0];
        }
    }
}
