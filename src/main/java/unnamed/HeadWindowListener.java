/*
 * When the browser head window closes, disposes it, clears its references and turns debug off, so
 * updateBrowserWindow does not reopen it.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class HeadWindowListener extends WindowAdapter {
	public final MainFrame owner;

	public HeadWindowListener(MainFrame owner) {
		this.owner = owner;
	}

	public final void windowClosing(WindowEvent evt) {
		owner.browserFrame.dispose();
		owner.browserFrame = null;
		owner.browserText = null;
		owner.settings.debugEnabled = false;
	}
}
