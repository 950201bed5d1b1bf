package unnamed;

import java.awt.Color;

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


  public final void setSelectColor(final Color color)
  {
    this.selectColor = color;
  }

} // ToggleButtonUI
