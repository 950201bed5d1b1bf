/*
 * Renderer for URL rows. Status rows look the same as in ItemRenderer. Other rows show the host in
 * black, right-aligned to x 100, then the path in red, the query in black, and the extra text
 * starting at x 205 or later.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;

public class UrlItemRenderer 
    extends ItemRenderer
{
    public UrlItemRenderer() {
        super(0, 0);
    }

    public final void paint(Graphics g) {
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
            int vw = 0;
            int aw = this.fontMetrics.stringWidth(this.item.host);
            // Right-aligns hosts narrower than 100 pixels, so a 60-pixel host runs from 40 to 100;
            // wider hosts start at 0.
            if (aw < 100) {
                vw = 100 - aw;
            }
            g.setColor(Color.black);
            g.drawString(this.item.host, vw, fa);
            vw += aw;
            g.setColor(Color.red);
            g.drawString(this.item.path, vw, fa);
            vw += this.fontMetrics.stringWidth(this.item.path);
            g.setColor(Color.black);
            g.drawString(this.item.query, vw, fa);
            vw += this.fontMetrics.stringWidth(this.item.query);
            // The extra text starts at 205 unless host, path and query together run past 200.
            if (vw < 200) {
                vw = 200;
            }
            g.setColor(Color.black);
            g.drawString(this.item.extraText, vw + 5, fa);
        }
    }
}
