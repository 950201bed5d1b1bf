package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.ProgramFixture.status;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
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
 * origin server uses the same key, so the key store is also the trust store. Its certificate names
 * 127.0.0.1 alone, so the origin asked for as localhost must be refused.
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
        "-alias", "webassistant", "-keyalg", "RSA", "-dname", "CN=WebAssistant", "-ext", "SAN=ip:127.0.0.1",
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
    HttpsServer server = HttpsServer.create();
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    origin = ProgramFixture.origin(server, new HttpHandler() {
      public void handle(HttpExchange exchange) throws java.io.IOException {
        fetches++;
        ProgramFixture.respond(exchange, 200, "text/html", PAGE.getBytes("ISO-8859-1"));
      }
    });
  }

  /** The program behind the licence check, online, its SSL server started as at start-up, and a proxy port. */
  static int startProxy(Settings settings) throws Exception {
    settings.online = true;
    settings.sslServerPort = ProgramFixture.freePort();
    Launcher.startLocalServer(null);
    return ProgramFixture.serve(settings, false).getLocalPort();
  }

  static Socket connect(int proxy) throws Exception {
    Socket socket = new Socket("127.0.0.1", proxy);
    socket.setSoTimeout(20000);
    socket.getOutputStream().write(("CONNECT 127.0.0.1:" + origin + " HTTP/1.1\r\nHost: 127.0.0.1:" + origin + "\r\n\r\n").getBytes("ISO-8859-1"));
    return socket;
  }

  static String get(int proxy, String url) throws Exception {
    return ProgramFixture.send(proxy, "GET " + url + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n");
  }

  @Test
  void connectIsRelayedToTheLocalSslServerAndServedFromTheCache() throws Exception {
    Settings settings = ProgramFixture.start();
    int proxy = startProxy(settings);
    // An https page asked for under the https-transform prefix is fetched over TLS and cached.
    String plain = get(proxy, "http://assistant.example.127.0.0.1:" + origin + "/relay.html");
    assertTrue(status(plain) == 200 && plain.endsWith(PAGE), plain);
    assertTrue(new File(settings.hostList[0], "127.0.0.1/https," + origin + "/relay.html").isFile());
    String named = get(proxy, "http://assistant.example.localhost:" + origin + "/named.html");
    assertFalse(named.endsWith(PAGE), named);
    int fetched = fetches;

    // The browser's CONNECT is relayed to the SSL server, which decrypts the request; without a
    // licence (state 0) it serves what the cache holds.
    Socket socket = connect(proxy);
    assertEquals(200, status(ProgramFixture.read(socket.getInputStream(), false)));
    SSLSocket tls = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, "127.0.0.1", origin, true);
    OutputStream out = tls.getOutputStream();
    out.write(("GET /relay.html HTTP/1.1\r\nHost: 127.0.0.1:" + origin + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
    String secure = ProgramFixture.read(tls.getInputStream(), true);
    tls.close();
    assertTrue(status(secure) == 200 && secure.endsWith(PAGE), secure);
    assertEquals(fetched, fetches);
  }

  @Test
  void connectWithTheSslServerOffGets305() throws Exception {
    Settings settings = ProgramFixture.start();
    settings.sslServerEnabled = false;
    Socket socket = connect(startProxy(settings));
    String answer = ProgramFixture.read(socket.getInputStream(), true);
    socket.close();
    assertTrue(status(answer) == 305 && answer.endsWith(HtmlResources.getString(22)), answer);
  }

  @Test
  void httpsGoesThroughTheHttpsProxyTunnel() throws Exception {
    StringBuffer asked = new StringBuffer();
    ServerSocket tunnel = ProgramFixture.upstream(asked, "HTTP/1.0 200 Connection established\r\n\r\n", origin);

    Settings settings = ProgramFixture.start();
    settings.useHttpsProxy = true;
    settings.proxyHttpsHost = "127.0.0.1";
    settings.proxyHttpsPort = tunnel.getLocalPort();
    // The HTTP proxy host is another one: the tunnel must take the https proxy's own host.
    settings.proxyHost = "127.0.0.2";
    String answer = get(startProxy(settings), "http://assistant.example.127.0.0.1:" + origin + "/tunnel.html");
    assertTrue(status(answer) == 200 && answer.endsWith(PAGE), answer);
    assertTrue(asked.toString().startsWith("CONNECT 127.0.0.1:" + origin + " "), asked.toString());
  }
}
