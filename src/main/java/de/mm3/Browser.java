/*
 * Runs as an applet whose init builds a TreeBrowserPanel from the applet context and from the
 * target, url and language page parameters. It then places that panel in a white content pane with
 * a BorderLayout. For hosts it returns descriptive info text and no parameter table.
 */
package de.mm3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;

import javax.swing.JApplet;

import unnamed.TreeBrowserPanel;

public class Browser extends JApplet {
    public final String getAppletInfo() {
        return "Acme-WebAssistant Browser\n\nVersion: 2002/470\n\nhttp://www.acme-tools.example/WebAssistant\nor\nhttp://www.acme-tools-intl.example/WebAssistant\n";
    }

    public final String[][] getParameterInfo() {
        return null;
    }

    public final void init() {
        super.init();
        TreeBrowserPanel panel = new TreeBrowserPanel(this.getAppletContext(),
                                                      this.getParameter("target"),
                                                      this.getParameter("url"),
                                                      this.getParameter("language")
        );
        Container cp = this.getContentPane();
        cp.setBackground(Color.white);
        cp.setLayout(new BorderLayout());
        // Added at CENTER, so the panel takes all of the content pane's space.
        cp.add(panel, BorderLayout.CENTER);
    }

    public static void main(String args[]) {
        System.exit(0);
        Browser b = new Browser();
        b.init();
    }
}
