/*
 * Text area that, while its panel has a type-ahead timer, paints the typed prefix in red at the
 * top right and a progress line along the bottom.
 */
package unnamed;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JTextArea;

public class BrowserTextArea extends JTextArea {
    public final TreeBrowserPanel panel;

    public BrowserTextArea(TreeBrowserPanel panel, int r, int c) {
        super(r, c);
        this.panel = panel;
    }

    public final void paint(Graphics g) {
        super.paint(g);
        
        if (this.panel.typeAheadTimer != null) {
            int width = this.getWidth();
            int height = this.getHeight();
            g.setColor(Color.red);
            String typed = this.panel.typeAheadTimer.typed;
            int x = width - this.panel.fontMetrics.stringWidth(typed);
            g.drawString(typed, x, 10);
            // The phase field steps the overlay. Phase 0 draws no bar and only moves to 1. Phase 1
            // draws the bar. Phase 2 is set by the timer when it ends, and it clears the panel's
            // timer so later paints draw nothing.
            switch (this.panel.typeAheadTimer.phase) {
                case 0:
                    this.panel.typeAheadTimer.phase = 1;
                    break;
                case 1:
                    // The line starts 100 pixels left of the right edge plus percent, so it
                    // shrinks from 100 pixels to zero as percent goes from 0 to 100.
                    g.drawLine(width - 100 + this.panel.typeAheadTimer.percent, height - 5, width, height - 5);
                    break;
                case 2:
                    this.panel.typeAheadTimer = null;
                    break;
            }
        }
    }
}
