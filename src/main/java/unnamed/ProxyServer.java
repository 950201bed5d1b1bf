/*
 * Listening thread for the local proxy. The constructor binds a server socket on the configured
 * port, and run accepts clients and starts one connection thread for each, using
 * EvaluationConnection unless the license state is 4. The socket is static, so closeServer can
 * stop the accept loop from any caller.
 */
package unnamed;

import java.awt.Frame;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ProxyServer
        extends Thread {

    public static ServerSocket serverSocket;
    public Settings settings;

    public static final SimpleDateFormat httpDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);

    static {
        httpDateFormat.setLenient(true);
    }


    public ProxyServer(Settings settings_) {
        super("");

        this.settings = settings_;

        try {
            // Backlog of 100 pending connections; a null address binds all local interfaces. If
            // binding fails, the socket field keeps its earlier value and a dialog reports the
            // error and port.
            serverSocket = new ServerSocket(settings.proxyPort, 100, null);
        } catch (Exception e) {
            try {
                serverSocket.close();
            } catch (Exception e_) {
            }

            new WebAssistantDialog((Frame) null, 47,
                    new String[]{e.toString(), Integer.toString(settings.proxyPort)}, true);
        }
    }


    public static void closeServer() {
        try {
            serverSocket.close();
        } catch (Exception e) {
        }
    }


    public void finalize()
            throws Throwable {

        closeServer();
    }


    /**
     * The connection type is chosen once when the thread starts. Accept errors are ignored, and
     * the loop ends only when the socket is closed or null.
     */
    public final void run() {
        if (LicenseManager.state == 4) {
            while (serverSocket != null && !serverSocket.isClosed()) {
                try {
                    (new ProxyConnection(serverSocket.accept(), settings)).start();
                } catch (Exception e) {
                }
            }
        } else {
            while (serverSocket != null && !serverSocket.isClosed()) {
                try {
                    (new EvaluationConnection(this, serverSocket.accept(), settings)).start();
                } catch (Exception e) {
                }
            }
        }
    }

}
