package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public class IconButton extends JButton {
	public static final Border emptyBorder = BorderFactory.createEmptyBorder(2,2,2,2);
	public Dimension size = null;
	
	public IconButton(String text, Icon i) {
		super (text, i);
		// super(text, i) already calls setIcon, but the size field's initializer runs after it and
		// resets size to null, so the size is computed again here.
		updateSize(i);
        super.setOpaque(false);
        super.setRequestFocusEnabled(false);
        super.setRolloverEnabled(true);
        super.setBorderPainted(true);
        
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
        this.registerKeyboardAction(super.actionListener, enter, JComponent.WHEN_FOCUSED);
	}
	
	public IconButton(Icon i) {
		this(null, i);
	}
	
    public final Dimension getMaximumSize() {        
        return getPreferredSize();
    }
  
    public final Dimension getMinimumSize() {
        return getPreferredSize();
    }
  
    public final Dimension getPreferredSize() {
    	// Without an icon, size is null and Swing's computed size is used. The maximum and minimum
    	// follow the preferred size, so the button neither stretches nor shrinks.
    	return (size != null)? size : super.getPreferredSize();
    }
    
    private final void updateSize (Icon i) {
    	if (i != null) {
            // Same 2-pixel margin per side as emptyBorder: a 24x24 icon gives 28x28.
            size = new Dimension(i.getIconWidth() + 4, i.getIconHeight()+ 4);
            this.setPreferredSize(size);
            this.setMinimumSize(size);
    	} else {
    		size = null;
    	}
    }
    
    public final void paintBorder(Graphics g){
    	// A selected button that is not hovered gets a border with no margin. Only unselected
    	// buttons keep the 2-pixel emptyBorder.
    	if (model.isSelected()) {
            if (model.isRollover()) {
                setBorder(BorderFactory.createEtchedBorder());
		        setBackground(Colors.panelGray);
            } else {
                setBorder(BorderFactory.createEmptyBorder());
		        setBackground(Colors.frameGray);
            }
	    	} else {
	    		if (model.isRollover()) {
	                setBorder(BorderFactory.createEtchedBorder());
			        setBackground(Colors.buttonGray);
		        } else {
		    		setBorder(emptyBorder);
	    			setBackground(Colors.lightGray);
		        }
	    	}
		super.paintBorder(g);
    }
    
    /**
     * Keeps the fixed size in step with the new icon. A null icon falls back to the default size.
     */
    public final void setIcon(Icon i) {
        super.setIcon(i);
        this.updateSize(i);
    }
}
