/*
 * Supplies IconButton's state colors; all four share one gray, so only borders show state.
 */
package unnamed;

import java.awt.Color;

public class PanelColors {
    public final static Color baseColor = new Color(204, 204, 204);
    public final static Color rolloverColor = baseColor;
    public final static Color selectedColor = baseColor;
    public final static Color selectedRolloverColor = baseColor;
}
