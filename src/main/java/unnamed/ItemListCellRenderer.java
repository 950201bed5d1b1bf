/*
 * Renders combo box entries: a null value becomes a horizontal separator, and any other value,
 * which must be a Product, is drawn as its text in normal or selection colors, while a selected
 * row also sets the list's tooltip from the item's period.
 */
package unnamed;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/** internal class to paint list items and separators with a simple line. */
public class ItemListCellRenderer extends BasicComboBoxRenderer {

    public ItemListCellRenderer() {
        super();
        setOpaque( true );
        setBorder( new EmptyBorder( 1, 1, 1, 1 ) );
    }

    public final Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
        // a null item is painted as separator
        if( value == null ) {
            // A new separator is created on each call, and 0 is SwingConstants.HORIZONTAL.
            return new JSeparator( 0 );
        }
        Product p = (Product)value;
        if( isSelected ) {
            setBackground( list.getSelectionBackground() );
            setForeground( list.getSelectionForeground() );
            final long period = p.getValue();
            String tip;
            if( period == 0 ) {
                tip = TextResources.lookupDefault( 67 );
            }
			else if( period == 290304000000L ) { // 480 weeks
                tip = TextResources.lookupDefault( 80 );
            } else {
                tip = TextResources.formatOne( 78, p.toString() );
			}
            // The tooltip is set on the whole list, not on this cell, so it shows the text for the
            // last selected row that was painted.
            list.setToolTipText( tip );// Display it
        } else {
            setBackground( list.getBackground() );
            setForeground( list.getForeground() );
        }
        setText( p.toString() );// Display it
        return this;
    }

}
