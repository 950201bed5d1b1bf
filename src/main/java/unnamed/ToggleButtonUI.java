package unnamed;

import java.awt.Color;

import javax.swing.AbstractButton;
import javax.swing.plaf.metal.MetalToggleButtonUI;

/**
 * Toggle button UI with a settable select color.
 */
public class ToggleButtonUI
  extends MetalToggleButtonUI
{

  /**
   * Starts with light gray as the select color.
   */
  public ToggleButtonUI()
  {
    super();
    selectColor = BrowserColors.lightGray;
  }


  /**
   * The parent takes the select color from the look and feel; light gray stays.
   */
  public void installDefaults(final AbstractButton b)
  {
    super.installDefaults(b);
    selectColor = BrowserColors.lightGray;
  }


  public final void setSelectColor(final Color color)
  {
    this.selectColor = color;
  }

} // ToggleButtonUI
