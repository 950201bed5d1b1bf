package unnamed;

import javax.swing.JComboBox;
import javax.swing.ListModel;

/**
 * A combo box of integer choices that shows a tooltip for the selected item.
 */
public class IntChoiceBox extends JComboBox {

	/** The tooltip used when no item is selected. */
	public String lastTooltip;

	public IntChoiceBox(MainFrame mainFrame, int[] intArray, int intValue) {
		super(new IntComboModel(intArray, intValue));
		setRenderer(new ComboItemRenderer(mainFrame));
		setSize(10, 10);
		// All choices are listed at once, without a scroll bar.
		setMaximumRowCount(intArray.length);
		setEditable(false);
		setOpaque(false);
		setToolTipText("");
	}

	/**
	 * The tooltip follows the selected value, using the same texts as ComboItemRenderer.
	 */
	public final void setSelectedItem(Object objValue) {
		super.setSelectedItem(objValue);
		String selCache;
		if (objValue == null) {
			// A null selection falls back to lastTooltip, which may itself be null.
			selCache = lastTooltip;
		} else {
			ListModel model = getModel();
			// This assumes the model holds at least two entries.
			if (objValue.equals(model.getElementAt(0))) {
				selCache = TextResources.lookupDefault(86);
			} else if (objValue.equals(model.getElementAt(1))) {
				selCache = TextResources.lookupDefault(87);
			} else {
				selCache = TextResources.formatOne(88, objValue.toString());
			}
		}
		setToolTipText(selCache);
	}
}
