package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpReply;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * ftp:// URLs through the proxy (ProxyConnection per socket, as ProxyServer creates them) against
 * Apache FtpServer, directly with FtpClient and through the FTP proxy setting; and the listing parser.
 * The FTP proxy is a local HTTP server that fetches the URL from the same FTP server with the JDK's
 * FTP client and returns directories as an HTML page of links.
 */
public class FtpTest {

  static Settings settings;
  static FtpServer ftp;
  static HttpServer ftpProxy;
  static int ftpPort;
  static int proxyPort;
  static byte[] data = new byte[100000];
  static final List commands = Collections.synchronizedList(new ArrayList());
  static final List proxied = new ArrayList();

  @BeforeAll
  static void start() throws Exception {
    settings = ProgramFixture.start();
    File served = Files.createTempDirectory("ftp-served").toFile();
    new File(served, "pub").mkdir();
    new Random(1).nextBytes(data);
    Files.write(new File(served, "pub/data.bin").toPath(), data);
    Files.write(new File(served, "readme.txt").toPath(), "hello ftp".getBytes());
    new File(served, "list").mkdir();
    Files.write(new File(served, "list/\u00e4-Bob's.txt").toPath(), "x".getBytes());

    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(ftpPort = ProgramFixture.freePort());
    factory.addListener("default", listener.createListener());
    UserManager users = new PropertiesUserManagerFactory().createUserManager();
    BaseUser anonymous = new BaseUser();
    anonymous.setName("anonymous");
    anonymous.setHomeDirectory(served.getPath());
    users.save(anonymous);
    factory.setUserManager(users);
    Map ftplets = new HashMap();
    ftplets.put("log", new DefaultFtplet() {
      // As a server that takes the bare path line /list/ as a change of folder and calls itself UNIX Type: L8.
      public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
        String line = request.getRequestLine();
        if ("/list/".equals(line)) {
          session.getFileSystemView().changeWorkingDirectory(line);
          session.write(new DefaultFtpReply(250, "ok"));
        }
        else if ("SYST".equals(line))
          session.write(new DefaultFtpReply(215, "UNIX Type: L8"));
        else
          return FtpletResult.DEFAULT;
        return FtpletResult.SKIP;
      }
      public FtpletResult afterCommand(FtpSession session, FtpRequest request, FtpReply reply) {
        synchronized (commands) { commands.add(request.getRequestLine() + " -> " + reply.getCode() + " " + reply.getMessage()); }
        return FtpletResult.DEFAULT;
      }
    });
    factory.setFtplets(ftplets);
    ftp = factory.createServer();
    ftp.start();

    ftpProxy = HttpServer.create();
    ProgramFixture.origin(ftpProxy, new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException {
        String url = exchange.getRequestURI().toString();
        synchronized (proxied) { proxied.add(exchange.getRequestMethod() + " " + url); }
        int status = 200;
        String type = "application/octet-stream";
        byte[] body;
        try {
          body = new URL(url).openConnection(Proxy.NO_PROXY).getInputStream().readAllBytes();
          if (url.endsWith("/")) {
            StringBuffer page = new StringBuffer("<html><body>");
            StringTokenizer lines = new StringTokenizer(new String(body), "\r\n");
            while (lines.hasMoreTokens()) {
              String line = lines.nextToken();
              String name = line.substring(line.lastIndexOf(' ') + 1);
              page.append("<a href=\"").append(name).append("\">").append(name).append("</a><br>");
            }
            body = page.append("</body></html>").toString().getBytes();
            type = "text/html";
          }
        }
        catch (FileNotFoundException e) {
          status = 404;
          type = "text/html";
          body = "<html><body>not found</body></html>".getBytes();
        }
        ProgramFixture.respond(exchange, status, type, body);
      }
    });
    proxyPort = ProgramFixture.serve(settings, false).getLocalPort();
  }

  @AfterAll
  static void stop() {
    if (ftp != null)
      ftp.stop();
    if (ftpProxy != null)
      ftpProxy.stop(0);
  }

  @BeforeEach
  void defaults() {
    apply(new String[] { "isOnline=yes", "isProxyFtp=no", "ftpPassword=WebAssistant", "ftpPasswordManual=" });
    synchronized (commands) { commands.clear(); }
  }

  /** Settings as the command line or the .dat file sets them. */
  static void apply(String[] entries) {
    new SettingsStore(settings).loadEntries(new Config(entries).entries());
  }

  static String url(String path) {
    return "ftp://127.0.0.1:" + ftpPort + path;
  }

  /** A browser's GET through the proxy: the status line and the body (content-length bytes, else to the end). */
  static String[] get(String url) throws Exception {
    String answer = ProgramFixture.send(proxyPort, "GET " + url + " HTTP/1.0\r\n\r\n");
    return new String[] { answer.substring(0, answer.indexOf("\r\n")), answer.substring(answer.indexOf("\r\n\r\n") + 4) };
  }

  /** The logged command line that starts so; the server logs a command after its answer, so this waits a while. */
  static String command(String start) throws InterruptedException {
    for (int tries = 0; tries < 50; tries++, Thread.sleep(100))
      synchronized (commands) {
        for (int i = 0; i < commands.size(); i++)
          if (((String) commands.get(i)).startsWith(start))
            return (String) commands.get(i);
      }
    return null;
  }

  // FtpClient logs in, then sends the directory without a command word (the word stays blank): the
  // server rejects that line, and its answer is the browser's error page.
  @Test
  void anonymousLoginAndServerAnswer() throws Exception {
    String[] answer = get(url("/pub/"));
    assertNotNull(command("USER anonymous -> 331"), commands.toString());
    assertNotNull(command("PASS MM3-WebAssistant@ -> 230"), commands.toString());
    String rejected = command("/pub/ -> 5");
    assertNotNull(rejected, commands.toString());
    assertTrue(answer[0].contains(" 404 "), answer[0]);
    assertTrue(answer[1].contains(rejected.substring(rejected.indexOf("-> ") + 3)), answer[1]);
  }

  // The listing page: its length counts the bytes sent; names are text (a non-ASCII name, a quote).
  @Test
  void listingOfAServerThatTakesThePath() throws Exception {
    String[] answer = get(url("/list/"));
    assertTrue(answer[0].contains(" 200 ") && answer[1].endsWith("</table></body></html>"), answer[1]);
    assertTrue(answer[1].contains("-Bob&#39;s.txt'>"), answer[1]);
  }

  @Test
  void passwordRules() throws Exception {
    apply(new String[] { "ftpPassword=manual", "ftpPasswordManual=me@home.example" });
    get(url("/"));
    assertNotNull(command("PASS me@home.example -> 230"), commands.toString());

    // without a licence the registration has no e-mail address
    synchronized (commands) { commands.clear(); }
    apply(new String[] { "ftpPassword=email" });
    get(url("/"));
    String pass = command("PASS");
    assertTrue(pass.matches("PASS *-> 230 .*"), pass);

    // the URL's own user and password come first; a failed login is the error page
    synchronized (commands) { commands.clear(); }
    String[] answer = get("ftp://bob:secret@127.0.0.1:" + ftpPort + "/");
    assertNotNull(command("USER bob -> 331"), commands.toString());
    assertNotNull(command("PASS secret -> 530"), commands.toString());
    assertTrue(answer[1].contains("530 "), answer[1]);
  }

  @Test
  void ftpProxyDownloadIsStreamedAndCached() throws Exception {
    apply(new String[] { "isProxyFtp=yes", "proxyFtpHost=127.0.0.1", "proxyFtpPort=" + ftpProxy.getAddress().getPort() });
    String[] answer = get(url("/pub/data.bin"));
    assertTrue(answer[0].contains(" 200 "), answer[0]);
    assertArrayEquals(data, answer[1].getBytes("ISO-8859-1"));
    assertTrue(proxied.contains("GET " + url("/pub/data.bin")), proxied.toString());
    assertTrue(new File(Settings.baseDirectory + "127.0.0.1/ftp," + ftpPort + "/pub/data.bin").isFile());

    int asked = proxied.size();
    assertArrayEquals(data, get(url("/pub/data.bin"))[1].getBytes("ISO-8859-1"));
    assertEquals(asked, proxied.size());
  }

  @Test
  void ftpProxyListing() throws Exception {
    apply(new String[] { "isProxyFtp=yes", "proxyFtpHost=127.0.0.1", "proxyFtpPort=" + ftpProxy.getAddress().getPort() });
    String[] answer = get(url("/"));
    assertTrue(answer[0].contains(" 200 "), answer[0]);
    assertTrue(answer[1].contains("readme.txt") && answer[1].contains("pub"), answer[1]);
  }

  @Test
  void ftpProxyMissingFile() throws Exception {
    apply(new String[] { "isProxyFtp=yes", "proxyFtpHost=127.0.0.1", "proxyFtpPort=" + ftpProxy.getAddress().getPort() });
    String[] answer = get(url("/pub/missing.txt"));
    assertTrue(answer[0].contains(" 404 "), answer[0]);
    assertTrue(answer[1].contains("not found"), answer[1]);
  }

  @Test
  void unixListing() {
    Entry[] entries = new DirectoryListingParser().parseEntries(2,
        "total 3\r\n"
        + "drwxr-xr-x    2 0        0            4096 Dec 17 14:58 sub\r\n"
        + "-rw-r--r--    1 0        0             100 Jan 5  2001 old.txt\r\n"
        + "lrwxrwxrwx    1 0        0              10 Dec 17 14:58 link -> old.txt\r\n"
        + "-rw-r--r--    1 0        0              15 Bad 99 99:99 bad.txt\r\n"
        + "lonely\r\n");
    assertEquals(4, entries.length);
    assertEquals("bad.txt", entries[0].name);
    assertEquals(-2, entries[0].size);
    assertNull(entries[0].date);
    assertTrue(entries[1] instanceof Redirect);
    assertEquals("old.txt", entries[1].getName());
    assertEquals("link -> old.txt", entries[1].toString());
    assertEquals(-1, entries[1].size);
    assertEquals(100, entries[2].size);
    assertEquals("Jan 5 2001", entries[2].date);
    assertTrue(entries[3].directory);
    assertEquals(0, entries[3].size);
    assertEquals("Dec 17 14:58", entries[3].date);
  }

  @Test
  void dosListing() {
    DirectoryListingParser parser = new DirectoryListingParser();
    Entry[] entries = parser.parseEntries(3,
        "12-17-03  02:58PM       <DIR>          sub\r\n"
        + "01-05-01  09:10AM                  100 old.txt\r\n");
    assertEquals(2, entries.length);
    assertEquals(100, entries[0].size);
    assertEquals("01-05-01 09:10AM", entries[0].date);
    assertTrue(entries[1].directory);
    assertEquals(0, entries[1].size);

    // a unix line from a server that called itself Windows_NT
    Entry entry = parser.parseEntry(3, "-rw-r--r--    1 0        0              15 Dec 17 14:58 readme.txt");
    assertEquals("readme.txt", entry.name);
    assertEquals(15, entry.size);
  }

  @Test
  void plainListing() {
    Entry[] entries = new DirectoryListingParser().parseEntries(1, "b.txt\r\na dir\r\n");
    assertEquals(2, entries.length);
    assertEquals("a dir", entries[0].name);
    assertEquals("b.txt", entries[1].name);
    assertFalse(entries[0].directory);
    assertEquals(-2, entries[1].size);
  }
}
