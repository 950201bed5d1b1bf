/*
 * Renders the string items of a combo box list. For the highlighted row, it also sets the list's
 * tooltip to a text chosen by the row's position. These are the same keys that IntChoiceBox uses
 * for the box itself.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * A renderer that sets the tooltip of the list to a text for the selected item.
 */
public class ComboItemRenderer extends BasicComboBoxRenderer {

	public ComboItemRenderer(final MainFrame mainFrame) {
		setOpaque(true);
		setBorder(new EmptyBorder(1, 1, 1, 1));
	}

	public final Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean hasFocus) {

		if (value instanceof String) {
			final String itemString = (String) value;
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
				String tip;
				// Rows 0 and 1 get fixed texts. Any later row gets text 88 filled with its index;
				// for example, index 3 fills in "3".
				switch (index) {
					case 0:
						tip = TextResources.lookupDefault(86);
						break;
					case 1:
						tip = TextResources.lookupDefault(87);
						break;
					default:
						tip = TextResources.formatOne(88, Integer.toString(index));
				}
				list.setToolTipText(tip);
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			setText(itemString);
		}
		// A value that is not a String leaves the previous text and colors in place.
		return this;
	}
}
