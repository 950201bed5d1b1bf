/*
 * On closing the main window, disposes it, closes the proxy server and any secure server, then
 * ends the JVM with status 130.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class MainWindowCloseListener extends WindowAdapter {

	public final MainFrame owner;

	public MainWindowCloseListener(MainFrame owner) {
		this.owner = owner;
	}

	public final void windowClosing(WindowEvent evt) {
		owner.dispose();
		ProxyServer.closeServer();
		SecureServer secureServer = owner.settings.secureServer;
		if (secureServer != null) {
			secureServer.closeServer();
		}
		System.exit(130);
	}
}
