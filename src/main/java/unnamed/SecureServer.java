package unnamed;

import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The local SSL server: accepts TLS connections on its port (ProxyConnection relays CONNECT
 * requests to it) and serves each decrypted connection as ProxyServer serves a plain one.
 */
public class SecureServer extends Thread {
  public static boolean running = false;
  private final ServerSocket serverSocket;

  public SecureServer(SSLServerSocketFactory factory, int port) throws Exception {
    super("");
    serverSocket = factory.createServerSocket(port, 100);
  }

  public final void run() {
    running = true;
    if (LicenseManager.state == 4) {
      while (!serverSocket.isClosed()) {
        try {
          (new ProxyConnection(serverSocket.accept(), Launcher.settings)).start();
        }
        catch (Exception exception) {
        }
      }
    }
    else {
      while (!serverSocket.isClosed()) {
        try {
          (new EvaluationConnection(null, serverSocket.accept(), Launcher.settings)).start();
        }
        catch (Exception exception) {
        }
      }
    }
  }

  public final void shutdown() {
    running = false;
    closeServer();
  }

  public final void closeServer() {
    try {
      serverSocket.close();
    }
    catch (Exception exception) {
    }
  }
}
