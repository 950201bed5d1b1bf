/*
 * Holds the shared light gray that both item renderers use to paint selected rows.
 */
package unnamed;

import java.awt.Color;

public interface BrowserColors {
    public final static Color lightGray = new Color(0xCC, 0xCC, 0xCC);
    public final static boolean initialized = initialize();

    static boolean initialize() {
        return true;
    }
}
