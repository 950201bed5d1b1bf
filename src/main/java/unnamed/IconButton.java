/*
 * Flat button whose size is locked to its icon plus 4 pixels. Its border and background are chosen
 * again on every border paint from the model's selected and rollover states. Without an icon it
 * falls back to normal JButton sizing. It does not request focus when clicked, and it registers
 * actionListener for an Enter key release while focused.
 */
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

public class IconButton
    extends JButton
{
    public static final Border emptyBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    public Dimension iconSize = null;

    public IconButton(Icon icon) {
        this(null, icon);
    }

    public IconButton(String label, Icon icon) {
        super(label, icon);
        this.updateSize(icon);
        this.setOpaque(false);
        this.setRequestFocusEnabled(false);
        this.setRolloverEnabled(true);
        this.setBorderPainted(true);
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
        this.registerKeyboardAction(actionListener, ks, JComponent.WHEN_FOCUSED);
    }

    /**
     * Minimum and maximum both return the preferred size, so layouts can neither stretch nor
     * shrink the button.
     */
    public final Dimension getMaximumSize() {
        return this.getPreferredSize();
    }

    public final Dimension getMinimumSize() {
        return this.getPreferredSize();
    }

    public final Dimension getPreferredSize() {
        if (this.iconSize != null) {
            return this.iconSize;
        } else {
            return super.getPreferredSize();
        }
    }

    private final void updateSize(Icon icon) {
        if (icon != null) {
            // Adds 4 pixels each way for the 2-pixel empty border on every side, so a 16 by 16
            // icon gives a 20 by 20 button.
            this.iconSize = new Dimension(icon.getIconWidth() + 4, icon.getIconHeight() + 4);
            this.setPreferredSize(this.iconSize);
            this.setMinimumSize(this.iconSize);
        } else {
            this.iconSize = null;
        }
    }

    /**
     * The four PanelColors values are all the same gray, so only the border shows state. Any
     * rollover gets an etched border, selected without rollover gets no border, and the idle
     * button gets the 2-pixel empty border.
     */
    public final void paintBorder(Graphics g) {
        if (this.model.isSelected()) {
            if (this.model.isRollover()) {
                this.setBorder(BorderFactory.createEtchedBorder());
                this.setBackground(PanelColors.selectedRolloverColor);
            } else {
                this.setBorder(BorderFactory.createEmptyBorder());
                this.setBackground(PanelColors.selectedColor);
            }
        } else if (this.model.isRollover()) {
            this.setBorder(BorderFactory.createEtchedBorder());
            this.setBackground(PanelColors.rolloverColor);
        } else {
            this.setBorder(emptyBorder);
            this.setBackground(PanelColors.baseColor);
        }
        super.paintBorder(g);
    }

    // Keeps the cached size in step with the new icon.
    public final void setIcon(Icon icon) {
        super.setIcon(icon);
        this.updateSize(icon);
    }
}
