/*
 * Combo box that paints its items with ItemListCellRenderer and, on each selection, sets a tooltip
 * chosen from the selected item's period value.
 */
package unnamed;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

public class ItemComboBox extends JComboBox {

	public ItemComboBox( ComboBoxModel model ) {
		super( model );
		setRenderer( new ItemListCellRenderer() );
	}

	public final void setSelectedItem( final Object item ) {
		super.setSelectedItem( item );
		String tip;
		if( item == null ) {
			tip = "";
		}
		else {
			// Non-null items must be Product instances, or the cast throws ClassCastException.
			final long period = ( (Product)item ).getValue();
			if( period == 0 ) {
				tip = TextResources.lookupDefault( 67 );
			}
			else if( period == 290304000000L ) { // 480 weeks
				tip = TextResources.lookupDefault( 80 );
			} else {
				tip = TextResources.formatOne( 78, item.toString() );
			}
		}
		setToolTipText( tip );
	}

}
