/*
 * A check box shown as an icon only, with a fixed size of the icon plus 4 pixels in each
 * dimension, returned as its minimum, preferred and maximum size. While the box is enabled,
 * paintBorder shows an etched border under the mouse and an empty 2-pixel border otherwise. When
 * the box has focus, releasing Enter fires its action listener.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public class IconCheckBox extends JCheckBox {
	public static final Border emptyBorder = BorderFactory.createEmptyBorder(2,2,2,2);
	public static final Border etchedBorder = BorderFactory.createEtchedBorder();
	public Dimension size;
	
	public IconCheckBox (Icon icon, boolean selected) {
		super(null, icon, selected);
		// The extra 4 pixels hold the 2-pixel empty border on each side.
		size = new Dimension(icon.getIconWidth() + 4, icon.getIconHeight()+ 4);
		super.setOpaque(false);
		super.setRequestFocusEnabled(false);
		super.setRolloverEnabled(true);
		super.setBorderPainted(true);
		
		KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
        this.registerKeyboardAction(super.actionListener, enter, JComponent.WHEN_FOCUSED);
	 }
	
    public final Dimension getMaximumSize() {        
        return size;
    }
  
    public final Dimension getMinimumSize() {
        return size;
    }
  
    public final Dimension getPreferredSize() {
    	return size;
    }
    
    public final void paintBorder(Graphics g){
    	((ToggleButtonUI) this.getUI()).setSelectColor(BrowserColors.lightGray);
    	if (model.isEnabled()) {
	    	 if (model.isRollover()) {
	    	 	// The borders are compared by identity with the shared static instances, so
	    	 	// setBorder runs only when switching between them.
	    	 	if (getBorder() != etchedBorder) {
	    	 		setBorder(etchedBorder);
	    	 	}
	    	 } else {
	    	 	if (getBorder() != emptyBorder) {
	    	 		setBorder(emptyBorder);
	    	 	}
	    	 }
    	}
 		super.paintBorder(g);
    }
}
