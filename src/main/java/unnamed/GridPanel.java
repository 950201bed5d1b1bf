/*
 * Panel over a GridBagLayout with one shared GridBagConstraints and a grid cursor held in gridX
 * and gridY. Each add fills that one constraints object from the cursor, the current weights and
 * the requested spans, and GridBagLayout copies it. Because of that copy, the insets, fill,
 * anchor, padding and weight setters affect only children added afterwards. add moves the cursor
 * before placing a child, addAt sets the cursor directly, and advance starts a new row. A static
 * helper also reads a block of 41 length-prefixed images from a stream.
 */
package unnamed;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.InputStream;

import javax.swing.JPanel;

public class GridPanel extends JPanel {
    public GridBagConstraints constraints;
    public double weightX = 1;
    public double weightY = 1;
    public int gridX = 0;
    public int gridY = 0;
    // 0 advances gridX on each add, any other value advances gridY
    public int layoutMode = 0;

    public GridPanel() {
        super();
        constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.CENTER;
        this.setInsets(0, 0, 0, 0);
        this.setLayout(new GridBagLayout());
    }

    /**
     * The cursor moves before the child is placed, so the first add in mode 0 on a fresh panel
     * lands at gridx 1, not 0. After advance sets gridX to -1, the next add lands at 0.
     */
    public final Component add(Component comp) {
        if (this.layoutMode == 0) {
            ++this.gridX;
        } else {
            ++this.gridY;
        }
        super.add(comp, this.constraintsFor(1, 1));
        return comp;
    }

    public final void addAt(Component comp, int gx, int gy) {
        this.gridX = gx;
        this.gridY = gy;
        super.add(comp, this.constraintsFor(1, 1));
    }

    /**
     * A span of -1 becomes GridBagConstraints.REMAINDER, so the child runs to the end of its row
     * or column.
     */
    public final void addAt(Component comp, int gx, int gy, int cs, int rs) {
        if (cs == -1) {
            cs = GridBagConstraints.REMAINDER;
        }
        if (rs == -1) {
            rs = GridBagConstraints.REMAINDER;
        }
        this.gridX = gx;
        this.gridY = gy;
        super.add(comp, this.constraintsFor(cs, rs));
    }

    /**
     * Changes and returns the shared constraints object rather than a new one. This works only
     * because the layout copies the constraints when a child is added.
     */
    private final GridBagConstraints constraintsFor(int cs, int rs) {
        this.constraints.gridx = this.gridX;
        this.constraints.gridy = this.gridY;
        this.constraints.gridwidth = cs;
        this.constraints.gridheight = rs;
        this.constraints.weightx = this.weightX;
        this.constraints.weighty = this.weightY;
        return this.constraints;
    }

    public final void setInsets(int top, int left, int bottom, int right) {
        this.constraints.insets = new Insets(top, left, bottom, right);
    }

    public final void setInsets(int all) {
        this.setInsets(all, all, all, all);
    }

    public final void setInsets(int vertical, int horizontal) {
        this.setInsets(vertical, horizontal, vertical, horizontal);
    }

    public final void setWeight(double weight) {
        this.setWeight(weight, weight);
    }

    public final void setWeight(double x, double y) {
        this.weightX = x;
        this.weightY = y;
    }

    /**
     * Takes a GridBagConstraints fill code, e.g. 2 HORIZONTAL.
     */
    public final void setFill(int fill) {
        this.constraints.fill = fill;
    }

    /**
     * Takes a GridBagConstraints anchor code, e.g. 17 WEST.
     */
    public final void setAnchor(int anchor) {
        this.constraints.anchor = anchor;
    }

    public final void setPadding(int pad) {
        this.constraints.ipadx = pad;
        this.constraints.ipady = pad;
    }

    /**
     * Moves the cursor down by lines rows and before column 0, so that the following adds in mode
     * 0 fill a new row from gridx 0.
     */
    public final void advance(int lines) {
        this.gridX = -1;
        this.gridY += lines;
    }

    /**
     * Reads and discards one header line up to a newline byte, then reads 41 entries. Each entry
     * is a 4-byte big-endian length followed by that many bytes, stored after a 6-byte GIF89a
     * signature that the method writes itself.
     */
    public static byte[][] readImages(InputStream is) throws Exception {
        StringBuffer sb = new StringBuffer();
        int b;
        while ((b = is.read()) != (byte)'\n') {
            sb.append((char)b);
        }
        byte[][] ret = new byte[41][];
        // Slots fill from index 40 down to 0, so the first image in the stream ends up last in the
        // array.
        int i = 41;
        while (i-- > 0) {
            int length = is.read() << 24;
            length += is.read() << 16;
            length += is.read() << 8;
            length += is.read();
            ret[i] = new byte[length + 6];
            ret[i][0] = (byte)'G';
            ret[i][1] = (byte)'I';
            ret[i][2] = (byte)'F';
            ret[i][3] = (byte)'8';
            ret[i][4] = (byte)'9';
            ret[i][5] = (byte)'a';
            // Payload bytes are stored back to front. For example, a length of 3 gives a 9-byte
            // array, and the three bytes read land at indexes 8, 7 and 6 in that order.
            length += 6;
            while (length-- > 6) {
                ret[i][length] = (byte)is.read();
            }
        }
        is.close();
        return ret;
    }
}
