/*
 * Paints one list row for a ListItem, and one instance is reused for every row.
 * getListCellRendererComponent only stores the item and the selection flag and returns itself, and
 * paint then draws from them. Rows are a fixed 500 by 16 pixels. A row with iconIndex -1 is a gray
 * status line with a rule under it. Any other row shows an icon from TreeBrowserPanel.icons, the
 * name in blue, then the size and extra text in aligned columns.
 */
package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class ItemRenderer
    extends JComponent
    implements ListCellRenderer
{
    public ListItem item;
    public Font font = new Font("Verdana", Font.PLAIN, 12);
    public FontMetrics fontMetrics;
    public boolean selected;
    public Dimension preferredSize = null;
    public static Color background = new Color(254, 255, 210);

    public ItemRenderer() {
        super();
        // Metrics for the fixed font are taken once here and used for all text measurement,
        // including by subclasses.
        this.fontMetrics = this.getToolkit().getFontMetrics(this.font);
    }

    // The arguments are ignored.
    public ItemRenderer(int value) {
        this(0, 0);
    }

    // The arguments are ignored.
    public ItemRenderer(int first, int second) {
        this();
    }

    public final Dimension getMaximumSize() {
        return this.getPreferredSize();
    }

    public final Dimension getMinimumSize() {
        return this.getPreferredSize();
    }

    public final Dimension getPreferredSize() {
        if (this.preferredSize == null) {
            this.preferredSize = new Dimension(500, 16);
        }
        return this.preferredSize;
    }

    public void paint(Graphics g) {
        // Text is drawn on a baseline at the font ascent, so it sits at the top of the 16-pixel
        // row.
        int fa = this.fontMetrics.getAscent();        
        if (this.selected) {
            g.setColor(BrowserColors.lightGray);
        } else {
            g.setColor(this.item.whiteBackground ? Color.white : ItemRenderer.background);
        }
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        if (this.item.iconIndex == -1) {
            g.setColor(Color.gray);
            g.drawString(this.item.statusText, 0, fa);
            fa += 2;
            g.drawLine(0, fa, this.getWidth(), fa);
        } else {
            TreeBrowserPanel.icons[this.item.iconIndex].paintIcon(this, g, 0, 0);
            String value = this.item.displayName;
            g.setColor(Color.blue);
            g.drawString(value, 20, fa);
            int vw = 20 + this.fontMetrics.stringWidth(value);
            String size = this.item.sizeText;
            int sw = this.fontMetrics.stringWidth(size);
            // Right-aligns the size text near 240. For example, a 30-pixel size after a name
            // ending at 150 sets vw to 210, so the size is drawn from 215 to 245. The extra text
            // then starts at 255, because vw is raised to at least 250 and 5 is added.
            if (vw + sw < 240) {
                vw = 240 - sw;
            }
            vw += 5;
            g.setColor(Color.black);
            g.drawString(size, vw, fa);
            vw += sw;
            if (vw < 250) {
                vw = 250;
            }
            g.drawString(this.item.extraText, vw + 5, fa);
        }
    }

    public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        this.selected = isSelected;
        // The cast requires the list to hold only ListItem values.
        this.item = (ListItem)value;
        return this;
    }
}
