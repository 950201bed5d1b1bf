/*
 * An icon-only toggle button whose size is fixed at the icon size plus four pixels each way, and
 * whose border changes with selection and rollover. The constructor computes that Dimension once,
 * and all three size getters return the same object, so layouts can neither grow nor shrink the
 * button. Each paint picks one of four shared static borders from the model's enabled, selected
 * and rollover state, then lets the parent draw it.
 */
package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Icon toggle button with toolbar like borders.
 */
public class IconToggleButton
  extends JToggleButton
{
  /* Dimension of the button */
  public Dimension size;
  /**
   * Static border definitions.
   */
  public static final Border emptyBorder =
    BorderFactory.createEmptyBorder(2, 2, 2, 2);


  public static final Border etchedBorder =
    BorderFactory.createEtchedBorder();


  public static final Border loweredBorder =
    BorderFactory.createLoweredBevelBorder();


  /**
   * A lowered bevel drawn in brighter and darker shades of light gray; paintBorder shows it on a
   * selected button under the mouse.
   */
  public static final Border raisedBorder =
    new BevelBorder(BevelBorder.LOWERED, BrowserColors.lightGray.brighter(),
                    BrowserColors.lightGray.darker());


  public IconToggleButton(final Icon icon, final boolean selected)
  {
    super(null, icon, selected);
    // The extra four pixels per axis match the two-pixel empty border on each side, so a 16x16
    // icon gives a 20x20 button.
    size = new Dimension(icon.getIconWidth()+4,
                         icon.getIconHeight()+4);
    setOpaque(false);
    setRequestFocusEnabled(false);
    setRolloverEnabled(true);
    setBorderPainted(true);
    // Enter, on key release, fires the inherited action listener while the button has focus, even
    // though clicking does not request focus.
    KeyStroke keystroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
    registerKeyboardAction(actionListener, keystroke,
                           WHEN_FOCUSED);
  } // IconToggleButton()


  public final Dimension getMaximumSize()
  {
    return size;
  } // getMaximumSize()


  public final Dimension getMinimumSize()
  {
    return size;
  } // getMinimumSize()


  public final Dimension getPreferredSize()
  {
    return size;
  } // getPreferredSize()


  /**
   * Each paint first forces the UI's select color to light gray; the cast throws unless the
   * installed UI is a ToggleButtonUI.
   */
  public final void paintBorder(final Graphics g)
  {
    ((ToggleButtonUI)getUI()).setSelectColor(BrowserColors.lightGray);
    // A disabled button keeps whichever border it had last.
    if (model.isEnabled())
    {
      if (isSelected())
      {
        if (model.isRollover())
        {
          // The identity checks skip setBorder when the border already matches, since setBorder
          // revalidates and repaints on every change.
          if (getBorder() != raisedBorder)
            setBorder(raisedBorder);
        }
        else
        {
          if (getBorder() != loweredBorder)
               setBorder(loweredBorder);
        }
      }
      else
      {
        if (model.isRollover())
        {
          if (getBorder() != etchedBorder)
            setBorder(etchedBorder);
        }
        else
        {
          if (getBorder() != emptyBorder)
            setBorder(emptyBorder);
        }
      }
    }

    super.paintBorder(g);
  } // paintBorder()

} // IconToggleButton
