package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * HTTPS through the proxy: a CONNECT relayed to the local SSL server, the 305 answer with that server
 * off, and https fetched through an upstream https proxy. The key store is made with keytool at run
 * time and handed to the program through the standard JSSE properties, as README says; the https
 * origin server uses the same key, so the key store is also the trust store.
 */
public class HttpsTest {

  static final String PAGE = "<html><body>Secure hello</body></html>";
  static int origin;
  static volatile int fetches;

  @BeforeAll
  static void keysAndOrigin() throws Exception {
    File dir = Files.createTempDirectory("https-test").toFile();
    String store = new File(dir, "webassistant.p12").getPath();
    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
        "-alias", "webassistant", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
        "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start();
    assertEquals(0, keytool.waitFor());
    System.setProperty("javax.net.ssl.keyStore", store);
    System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
    System.setProperty("javax.net.ssl.trustStore", store);
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(new FileInputStream(store), "changeit".toCharArray());
    KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
    managers.init(keys, "changeit".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(managers.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws java.io.IOException {
        fetches++;
        byte[] body = PAGE.getBytes("ISO-8859-1");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      }
    });
    server.start();
    origin = server.getAddress().getPort();
  }

  /** The program behind the licence check, online, its SSL server started as at start-up, and a proxy port. */
  static int startProxy(Settings settings) throws Exception {
    settings.online = true;
    settings.debugPort = ProgramFixture.freePort();
    Launcher.startLocalServer(null);
    final ServerSocket listener = new ServerSocket(0, 100, InetAddress.getByName("127.0.0.1"));
    final Settings s = settings;
    Thread accept = new Thread() {
      public void run() {
        try {
          for (;;)
            new ProxyConnection(listener.accept(), s).start();
        }
        catch (Exception e) {}
      }
    };
    accept.setDaemon(true);
    accept.start();
    return listener.getLocalPort();
  }

  /** Reads a response head and, with body, as many body bytes as content-length gives (or up to the end). */
  static String read(InputStream in, boolean body) throws Exception {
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

  static int status(String response) {
    return Integer.parseInt(response.substring(9, 12));
  }

  static Socket connect(int proxy) throws Exception {
    Socket socket = new Socket("127.0.0.1", proxy);
    socket.setSoTimeout(20000);
    socket.getOutputStream().write(("CONNECT 127.0.0.1:" + origin + " HTTP/1.1\r\nHost: 127.0.0.1:" + origin + "\r\n\r\n").getBytes("ISO-8859-1"));
    return socket;
  }

  static String get(int proxy, String url) throws Exception {
    Socket socket = new Socket("127.0.0.1", proxy);
    socket.setSoTimeout(20000);
    socket.getOutputStream().write(("GET " + url + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
    String answer = read(socket.getInputStream(), true);
    socket.close();
    return answer;
  }

  @Test
  void connectIsRelayedToTheLocalSslServerAndServedFromTheCache() throws Exception {
    Settings settings = ProgramFixture.start();
    int proxy = startProxy(settings);
    // An https page asked for under the https-transform prefix is fetched over TLS and cached.
    String plain = get(proxy, "http://assistant.example.127.0.0.1:" + origin + "/relay.html");
    assertTrue(status(plain) == 200 && plain.endsWith(PAGE), plain);
    assertTrue(new File(settings.hostList[0], "127.0.0.1/https," + origin + "/relay.html").isFile());
    int fetched = fetches;

    // The browser's CONNECT is relayed to the SSL server, which decrypts the request; without a
    // licence (state 0) it serves what the cache holds.
    Socket socket = connect(proxy);
    assertEquals(200, status(read(socket.getInputStream(), false)));
    SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, "127.0.0.1", origin, true);
    OutputStream out = tls.getOutputStream();
    out.write(("GET /relay.html HTTP/1.1\r\nHost: 127.0.0.1:" + origin + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
    String secure = read(tls.getInputStream(), true);
    tls.close();
    assertTrue(status(secure) == 200 && secure.endsWith(PAGE), secure);
    assertEquals(fetched, fetches);
  }

  @Test
  void connectWithTheSslServerOffGets305() throws Exception {
    Settings settings = ProgramFixture.start();
    settings.verifySsl = false;
    Socket socket = connect(startProxy(settings));
    String answer = read(socket.getInputStream(), true);
    socket.close();
    assertTrue(status(answer) == 305 && answer.endsWith(HtmlResources.getString(22)), answer);
  }

  @Test
  void httpsGoesThroughTheHttpsProxyTunnel() throws Exception {
    final ServerSocket tunnel = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
    final StringBuffer asked = new StringBuffer();
    Thread proxyThread = new Thread() {
      public void run() {
        try {
          final Socket client = tunnel.accept();
          InputStream in = client.getInputStream();
          int c;
          while (asked.indexOf("\r\n\r\n") == -1 && (c = in.read()) != -1)
            asked.append((char) c);
          final Socket server = new Socket("127.0.0.1", origin);
          client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
          new StreamPump(server.getInputStream(), client.getOutputStream()).start();
          new StreamPump(in, server.getOutputStream()).start();
        }
        catch (Exception e) {}
      }
    };
    proxyThread.setDaemon(true);
    proxyThread.start();

    Settings settings = ProgramFixture.start();
    settings.sslEnabled = true;
    settings.sslHost = "127.0.0.1";
    settings.sslPort = tunnel.getLocalPort();
    // The HTTP proxy host is another one: the tunnel must take the https proxy's own host.
    settings.proxyHost = "127.0.0.2";
    String answer = get(startProxy(settings), "http://assistant.example.127.0.0.1:" + origin + "/tunnel.html");
    assertTrue(status(answer) == 200 && answer.endsWith(PAGE), answer);
    assertTrue(asked.toString().startsWith("CONNECT 127.0.0.1:" + origin + " "), asked.toString());
  }
}
