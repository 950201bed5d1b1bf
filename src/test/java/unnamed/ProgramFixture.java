package unnamed;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Test set-up behind the licence check: what Launcher.initialize creates, in a new temporary install
 * folder. LicenseManager runs as at every start (no key file, so state 0); nothing here changes it.
 */
public class ProgramFixture {

  /** Resources, base directory, settings, registries, main window and history log, as Launcher joins them. */
  public static Settings start() throws Exception {
    File base = Files.createTempDirectory("webassistant").toFile();
    new File(base, Paths.programFolder).mkdirs();
    Settings settings = new Settings();
    Launcher.settings = settings;
    TextResources.Resources = TextResources.loadResources(ProgramFixture.class.getResourceAsStream("/text.dat"));
    TextResources.AppState = settings;
    Settings.baseDirectory = base.getPath() + File.separator;
    settings.initialize();
    settings.htmlResources = new HtmlResources();
    new ImageResources();
    settings.taskRegistry = new TaskRegistry();
    settings.licenseManager = new LicenseManager();
    settings.linkQueue = new CacheManager(settings);
    MainFrame frame = new MainFrame(settings);
    Settings.listener = frame;
    settings.historyLog = new HistoryLog(settings, frame);
    frame.buildComponents();
    return settings;
  }

  /** The status code of a raw HTTP response, -1 when there is none. */
  public static int status(String response) {
    return response.length() < 12 ? -1 : Integer.parseInt(response.substring(9, 12));
  }

  /** A button clicked on the event thread, as a user clicks it, and the events it queued handled. */
  public static void click(final AbstractButton button) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        button.doClick();
      }
    });
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
  }

  public static int freePort() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  /**
   * Accepts browser connections on a free port, bound as ProxyServer binds its own, and serves each
   * with a ProxyConnection as ProxyServer does in state 4 (with evaluation: an EvaluationConnection,
   * as in the other states). Closing the returned socket ends the loop.
   */
  public static ServerSocket serve(final Settings settings, final boolean evaluation) throws Exception {
    final ServerSocket listener = new ServerSocket(0, 100, null);
    Thread accept = new Thread() {
      public void run() {
        try {
          for (;;) {
            Socket socket = listener.accept();
            (evaluation ? new EvaluationConnection(null, socket, settings) : new ProxyConnection(socket, settings)).start();
          }
        }
        catch (Exception e) {}
      }
    };
    accept.setDaemon(true);
    accept.start();
    return listener;
  }

  /** Reads a response head and, with body, as many body bytes as content-length gives (or up to the end). */
  public static String read(InputStream in, boolean body) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int length = -1, c;
    StringBuffer line = new StringBuffer();
    while ((c = in.read()) != -1) {
      out.write(c);
      if (c != '\n')
        line.append((char) c);
      else if (line.toString().trim().length() == 0)
        break;
      else {
        if (line.toString().toLowerCase().startsWith("content-length:"))
          length = Integer.parseInt(line.substring(15).trim());
        line.setLength(0);
      }
    }
    while (body && (length < 0 || length-- > 0) && (c = in.read()) != -1)
      out.write(c);
    return out.toString("ISO-8859-1");
  }

  /** Sends a request on a new connection to 127.0.0.1:port, as a browser does, and reads the response. */
  public static String send(int port, String request) throws Exception {
    Socket socket = new Socket("127.0.0.1", port);
    socket.setSoTimeout(20000);
    socket.getOutputStream().write(request.getBytes("ISO-8859-1"));
    String answer = read(socket.getInputStream(), true);
    socket.close();
    return answer;
  }

  public static boolean accepts(int port) {
    try {
      new Socket("127.0.0.1", port).close();
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * An upstream proxy on a free 127.0.0.1 port for one connection: keeps the request head in asked and
   * writes answer; with a tunnel port it then relays the connection to that port, else closes it.
   */
  public static ServerSocket upstream(final StringBuffer asked, final String answer, final int tunnel) throws Exception {
    final ServerSocket listener = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
    Thread thread = new Thread() {
      public void run() {
        try {
          Socket client = listener.accept();
          InputStream in = client.getInputStream();
          int c;
          while (asked.indexOf("\r\n\r\n") == -1 && (c = in.read()) != -1)
            asked.append((char) c);
          Socket server = tunnel == 0 ? null : new Socket("127.0.0.1", tunnel);
          client.getOutputStream().write(answer.getBytes("ISO-8859-1"));
          if (server == null)
            client.close();
          else {
            new StreamPump(server.getInputStream(), client.getOutputStream()).start();
            new StreamPump(in, server.getOutputStream()).start();
          }
        }
        catch (Exception e) {}
      }
    };
    thread.setDaemon(true);
    thread.start();
    return listener;
  }

  /** Starts an origin server (an unbound HttpServer or HttpsServer) on a free 127.0.0.1 port, the handler on every path; returns the port. */
  public static int origin(HttpServer server, HttpHandler handler) throws Exception {
    server.bind(new InetSocketAddress("127.0.0.1", 0), 20);
    server.createContext("/", handler);
    server.start();
    return server.getAddress().getPort();
  }

  /** An origin server's answer: status, content type, and the body with its length. */
  public static void respond(HttpExchange x, int status, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(status, body.length);
    x.getResponseBody().write(body);
    x.close();
  }

  /** Waits for a showing window of the type (a dialog with that title, if one is given) and returns it. */
  public static Window waitFor(Class type, String title) throws Exception {
    for (int i = 0; i < 400; i++) {
      Window[] windows = Window.getWindows();
      for (int j = 0; j < windows.length; j++)
        if (type.isInstance(windows[j]) && windows[j].isShowing()
            && (title == null || title.equals(((JDialog) windows[j]).getTitle())))
          return windows[j];
      Thread.sleep(50);
    }
    throw new IllegalStateException("no window " + type.getName());
  }
}
