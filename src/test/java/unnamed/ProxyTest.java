/*
 * Drives the proxy end to end over real sockets against a local origin. A JDK HttpServer, started
 * once for all tests, serves fixed pages, an image, POST echoes, a redirect and a variable page,
 * and it records every request it sees in seen. Each test starts the program and an accept loop,
 * then writes raw HTTP/1.1 requests to the proxy port. The tests compare what comes back with what
 * the origin was asked, using requests and last, so a cache hit shows up as an unchanged count.
 * Cache and log files are read back by polling, because the proxy writes them after it has
 * answered.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.ProgramFixture.status;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The plain-HTTP proxy as a browser uses it: requests through a real socket to ProxyConnection (what
 * ProxyServer starts per socket in state 4) or to ProxyServer itself (state 0, EvaluationConnection),
 * against a local origin server. Then the rules the jobs rest on.
 */
public class ProxyTest {

  /**
   * The Last-Modified value the origin sends for every path except /var; a request whose
   * If-Modified-Since equals it gets a 304 with no body.
   */
  static final String LM = "Mon, 06 Jan 2003 10:00:00 GMT";
  static final String PAGE = "<html><head><title>T</title></head><body><p>Hello</p></body></html>";
  static final String LINKS = "<html><body><a href=\"/img.gif\">i</a> <a href=\"other.html\">o</a> <img src=\"/img.gif\"></body></html>";
  /**
   * startOrigin puts (byte) i at index i, so indexes 256 to 299 wrap to 0 to 43; any truncated or
   * re-encoded image then fails the byte-for-byte comparison.
   */
  static final byte[] IMAGE = new byte[300];
  /**
   * Each entry has the form 'METHOD path ims=<If-Modified-Since or null> body=<request body>'.
   * Handler threads append to it and the test thread reads it, so every access locks on the list.
   */
  static final List seen = new ArrayList();
  /**
   * The origin serves these as the body and Last-Modified of any path starting with /var. They are
   * volatile because the handler reads them on the server's thread, and they must be set before
   * the first /var fetch.
   */
  static volatile String varBody, varModified;
  /**
   * The origin's port, set once before all tests and shared by every test.
   */
  static int origin;
  /**
   * Created per test by start; stop closes it after each test, and proxy holds its port.
   */
  ServerSocket listener;
  Settings settings;
  int proxy;

  @BeforeAll
  static void startOrigin() throws Exception {
    for (int i = 0; i < IMAGE.length; i++)
      IMAGE[i] = (byte) i;
    // Routing: /img* gives image/gif with IMAGE; /post* echoes the request body inside HTML; /var*
    // serves varBody with varModified; /moved* gives a 302 to /page.html with PAGE; anything else
    // gives 200 with PAGE.
    origin = ProgramFixture.origin(HttpServer.create(), new HttpHandler() {
      public void handle(HttpExchange x) throws java.io.IOException {
        String path = x.getRequestURI().toString(), modified = LM;
        // Read before answering, so that a POST body reaches the log line even when the reply does
        // not use it.
        byte[] body = x.getRequestBody().readAllBytes();
        synchronized (seen) {
          seen.add(x.getRequestMethod() + " " + path + " ims=" + x.getRequestHeaders().getFirst("If-Modified-Since") + " body=" + new String(body, "ISO-8859-1"));
        }
        int status = 200;
        if (path.startsWith("/img")) {
          x.getResponseHeaders().set("Content-Type", "image/gif");
          body = IMAGE;
        }
        else {
          x.getResponseHeaders().set("Content-Type", "text/html");
          if (path.startsWith("/post"))
            body = ("<html><body>got " + new String(body, "ISO-8859-1") + "</body></html>").getBytes("ISO-8859-1");
          else if (path.startsWith("/var")) {
            body = varBody.getBytes("ISO-8859-1");
            modified = varModified;
          }
          else {
            body = PAGE.getBytes("ISO-8859-1");
            if (path.startsWith("/moved")) {
              status = 302;
              x.getResponseHeaders().set("Location", "/page.html");
            }
          }
        }
        x.getResponseHeaders().set("Last-Modified", modified);
        // A conditional GET that matches the current Last-Modified gets 304 with length -1, which
        // HttpServer sends without a body. For example, revalidating /fresh.html with ims=LM ends
        // here.
        if (modified.equals(x.getRequestHeaders().getFirst("If-Modified-Since"))) {
          x.sendResponseHeaders(304, -1);
        }
        else {
          // A length of 0 makes HttpServer use chunked encoding, and any path containing 'chunk'
          // gets it; this lets the tests check how the proxy handles chunked origin replies. Every
          // other path is sent with its exact length.
          x.sendResponseHeaders(status, path.indexOf("chunk") != -1 ? 0 : body.length);
          x.getResponseBody().write(body);
        }
        x.close();
      }
    });
  }

  /** The program behind the licence check, online, with an accept loop that makes a ProxyConnection per socket. */
  void start() throws Exception {
    settings = ProgramFixture.start();
    // Tests that later change online or localLinkMode call updateLocalLinkFlag again before
    // relying on the change.
    settings.online = true;
    settings.updateLocalLinkFlag();
    listener = ProgramFixture.serve(settings, false);
    proxy = listener.getLocalPort();
  }

  @AfterEach
  void stop() throws Exception {
    // listener is still null when a test fails before start has returned.
    if (listener != null)
      listener.close();
  }

  static String url(String path) {
    // The absolute-form target a browser sends to a proxy, always pointing at the loopback origin.
    return "http://127.0.0.1:" + origin + path;
  }

  static Socket open(String host, int port) throws Exception {
    Socket socket = new Socket(host, port);
    // A 20-second read timeout, so a proxy that never answers fails the read instead of hanging
    // the test.
    socket.setSoTimeout(20000);
    return socket;
  }

  /** Sends a request as a browser set to this proxy does and returns the whole response. */
  static String send(int port, String method, String target, String headers) throws Exception {
    // The Host value is a placeholder, because the absolute target carries the real host;
    // Connection: close makes the proxy end the connection after one answer.
    return ProgramFixture.send(port, method + " " + target + " HTTP/1.1\r\nHost: x\r\n" + headers + "Connection: close\r\n\r\n");
  }

  String get(String target) throws Exception {
    return send(proxy, "GET", target, "");
  }

  static String body(String response) {
    // Everything after the first blank line. If there is no blank line, indexOf gives -1 and the
    // cut starts at offset 3.
    return response.substring(response.indexOf("\r\n\r\n") + 4);
  }

  static String header(String response, String name) {
    // The search runs on a lower-cased copy of the head, cut after the last header's CRLF. The
    // name must therefore be passed in lower case, and the status line can never match. The value
    // is then cut from the original response at the same offset, so it keeps its case. For
    // 'content-type' (12 characters), the value starts at at + 15, which skips the newline, the
    // name, the colon and the space.
    String head = response.substring(0, response.indexOf("\r\n\r\n") + 2).toLowerCase();
    int at = head.indexOf("\n" + name + ": ");
    return at == -1 ? null : response.substring(at + name.length() + 3, head.indexOf('\r', at));
  }

  static int requests(String prefix) {
    // Counts prefix matches, so 'GET /page.html' would also count '/page.html?x'.
    int count = 0;
    synchronized (seen) {
      for (int i = 0; i < seen.size(); i++)
        if (((String) seen.get(i)).startsWith(prefix))
          count++;
    }
    return count;
  }

  static String last(String prefix) {
    synchronized (seen) {
      // Scans newest first, so the most recent matching request is returned.
      for (int i = seen.size(); --i >= 0;)
        if (((String) seen.get(i)).startsWith(prefix))
          return (String) seen.get(i);
    }
    return null;
  }

  File cached(String path) {
    // The cache layout the tests expect: the first cache folder, then the host, the port and the
    // path as directories.
    return new File(settings.hostList[0], "127.0.0.1/" + origin + path);
  }

  /** Waits until a log area or a file holds the text (the proxy logs after it has answered). */
  static String awaitText(Object source, String text) throws Exception {
    String now = "";
    // Polls up to 100 times at 100 ms, about 10 s in all. A file that does not exist yet reads as
    // empty. On timeout the assertion shows the last text read.
    for (int i = 0; i < 100; i++) {
      now = source instanceof JTextArea ? ((JTextArea) source).getText()
          : ((File) source).isFile() ? new String(Files.readAllBytes(((File) source).toPath()), "ISO-8859-1") : "";
      if (now.indexOf(text) != -1)
        break;
      Thread.sleep(100);
    }
    assertTrue(now.indexOf(text) != -1, text + " not in " + now);
    return now;
  }

  /** How many open files of this process are the file (Linux). */
  static int opened(File file) throws Exception {
    int count = 0;
    // Each entry under /proc/self/fd is a symbolic link to something this process has open. An
    // entry closed between listing and reading throws, and it is skipped.
    File[] open = new File("/proc/self/fd").listFiles();
    for (int i = 0; i < open.length; i++)
      try {
        // The target is compared with the canonical path because the links hold fully resolved
        // paths.
        if (Files.readSymbolicLink(open[i].toPath()).equals(file.getCanonicalFile().toPath()))
          count++;
      }
      catch (Exception e) {}
    return count;
  }

  File log(String name) {
    return new File(Settings.baseDirectory + Paths.logFolder + name);
  }

  // ---- jobs ----

  @Test
  void onlineFetchPassesPagesImagesChunksAndKeepsTheConnection() throws Exception {
    start();
    Socket socket = open("127.0.0.1", proxy);
    // All three requests are written before any answer is read, so the proxy must answer them in
    // order on one kept-alive connection.
    socket.getOutputStream().write(("GET " + url("/page.html") + " HTTP/1.1\r\nHost: x\r\nProxy-Connection: keep-alive\r\n\r\n"
        + "GET " + url("/img.gif") + " HTTP/1.1\r\nHost: x\r\nProxy-Connection: keep-alive\r\n\r\n"
        + "GET " + url("/chunk.html") + " HTTP/1.1\r\nHost: x\r\nProxy-Connection: keep-alive\r\n\r\n").getBytes("ISO-8859-1"));
    InputStream in = socket.getInputStream();
    String page = ProgramFixture.read(in, true), image = ProgramFixture.read(in, true), chunked = ProgramFixture.read(in, true);
    socket.close();
    assertTrue(status(page) == 200 && body(page).equals(PAGE) && "text/html".equals(header(page, "content-type")), page);
    assertEquals(LM, header(page, "last-modified"));
    assertEquals("keep-alive", header(page, "connection"));
    assertEquals(new String(IMAGE, "ISO-8859-1"), body(image));
    assertEquals("image/gif", header(image, "content-type"));
    // The origin sent /chunk.html chunked, but the proxy must answer with no Transfer-Encoding and
    // a Content-Length of PAGE's length.
    assertTrue(body(chunked).equals(PAGE) && header(chunked, "transfer-encoding") == null, chunked);
    assertEquals(Integer.toString(PAGE.length()), header(chunked, "content-length"));
    // Written to the cache under the first cache folder: the cache-file head, then the body.
    String file = awaitText(cached("/page.html"), PAGE);
    assertTrue(file.startsWith("<!--ex.app.WebAssistant 1\nGET " + url("/page.html")), file);
    assertTrue(awaitText(cached("/img.gif"), "image/gif").endsWith(new String(IMAGE, "ISO-8859-1")));
    awaitText(cached("/chunk.html"), PAGE);
  }

  @Test
  void postBodiesArePassedOn() throws Exception {
    start();
    Socket socket = open("127.0.0.1", proxy);
    // Content-Length 7 is exactly the length of 'a=1&b=2', the body the origin has to receive.
    socket.getOutputStream().write(("POST " + url("/post.cgi") + " HTTP/1.1\r\nHost: x\r\nContent-Length: 7\r\nConnection: close\r\n\r\na=1&b=2").getBytes("ISO-8859-1"));
    String answer = ProgramFixture.read(socket.getInputStream(), true);
    socket.close();
    assertTrue(body(answer).equals("<html><body>got a=1&b=2</body></html>"), answer);
    // The origin got the body unchanged and no If-Modified-Since.
    assertEquals("POST /post.cgi ims=null body=a=1&b=2", last("POST"));
  }

  @Test
  void cacheServesFreshCopiesAndRevalidatesStaleOnesAndReloads() throws Exception {
    start();
    // The first fetch fills the cache; asked records the origin count after it.
    assertEquals(PAGE, body(get(url("/fresh.html"))));
    int asked = requests("GET /fresh.html");
    // Younger than htmlReloadTime: from disk, the origin is not asked.
    assertEquals(PAGE, body(get(url("/fresh.html"))));
    assertEquals(asked, requests("GET /fresh.html"));
    // Older: revalidated with If-Modified-Since; the 304 serves the disk copy and renews its time.
    File file = cached("/fresh.html");
    // Backdating by cacheTimeLimit plus one minute makes the cached copy stale.
    file.setLastModified(System.currentTimeMillis() - settings.cacheTimeLimit - 60000);
    assertEquals(PAGE, body(get(url("/fresh.html"))));
    assertEquals("GET /fresh.html ims=" + LM + " body=", last("GET /fresh.html"));
    // The 304 sets the file time back to now, within the last minute.
    assertTrue(file.lastModified() > System.currentTimeMillis() - 60000);
    // The browser's reload (no-cache) revalidates while the reload toggle is on, and not when off.
    asked = requests("GET /fresh.html");
    assertEquals(PAGE, body(send(proxy, "GET", url("/fresh.html"), "Pragma: no-cache\r\n")));
    assertEquals(asked + 1, requests("GET /fresh.html"));
    assertEquals("GET /fresh.html ims=" + LM + " body=", last("GET /fresh.html"));
    // With honourReload off, the no-cache request is served from disk and the origin count stays
    // at asked + 1.
    settings.honourReload = false;
    assertEquals(PAGE, body(send(proxy, "GET", url("/fresh.html"), "Pragma: no-cache\r\n")));
    assertEquals(asked + 1, requests("GET /fresh.html"));
  }

  @Test
  void offlineServesTheCacheAndAnswersNotFound() throws Exception {
    start();
    get(url("/page.html"));
    int asked = requests("GET /page.html");
    settings.online = false;
    settings.updateLocalLinkFlag();
    assertEquals(PAGE, body(get(url("/page.html"))));
    String missing = get(url("/missing.html"));
    assertEquals(404, status(missing), missing);
    assertTrue(missing.indexOf(HtmlResources.getFormattedWith(15, TextResources.lookupDefault(400))) != -1, missing);
    assertEquals(asked, requests("GET /page.html"));
    // Offline, a miss is never forwarded to the origin.
    assertEquals(0, requests("GET /missing.html"));
    // A stored file without a cache-file head is served as it is, and no stream on it stays open.
    File plain = cached("/plain.html");
    Files.write(plain.toPath(), PAGE.getBytes("ISO-8859-1"));
    Socket socket = open("127.0.0.1", proxy);
    socket.getOutputStream().write(("GET " + url("/plain.html") + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
    assertEquals(PAGE, body(ProgramFixture.read(socket.getInputStream(), true)));
    // -1 means the proxy closed the connection after its Connection: close answer.
    assertEquals(-1, socket.getInputStream().read());
    socket.close();
    // After the answer is complete, no descriptor of this process still points at the file.
    assertEquals(0, opened(plain));
    // The request's POST body and file name are shown as text.
    String shown = ProgramFixture.send(proxy, "POST " + url("/<b>.html?q") + " HTTP/1.1\r\nHost: x\r\nContent-Length: 7\r\nConnection: close\r\n\r\na=1&b<2");
    assertTrue(shown.indexOf("POST<br>a=1&amp;b&lt;2") != -1 && shown.indexOf("<a href=\"ls?&lt;b&gt;.html\">&lt;b&gt;.html</a>") != -1, shown);

    // The origin unreachable: a stale cached copy is served, an uncached page gets the error page.
    settings.online = true;
    // Nothing listens on a free port, so it serves as an unreachable origin. The cached page is
    // copied under that port's folder and backdated, which forces a revalidation attempt that then
    // fails.
    int dead = ProgramFixture.freePort();
    File copy = new File(settings.hostList[0], "127.0.0.1/" + dead + "/page.html");
    copy.getParentFile().mkdirs();
    Files.copy(cached("/page.html").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
    copy.setLastModified(System.currentTimeMillis() - settings.cacheTimeLimit - 60000);
    assertEquals(PAGE, body(get("http://127.0.0.1:" + dead + "/page.html")));
    String failed = get("http://127.0.0.1:" + dead + "/other.html");
    assertTrue(status(failed) == 404 && failed.indexOf(HtmlResources.getFormattedWith(15, TextResources.lookupDefault(401))) != -1, failed);
  }

  @Test
  void upstreamHttpProxyGetsTheRequests() throws Exception {
    StringBuffer asked = new StringBuffer();
    // The upstream answers every request with an 8-byte body, 'upstream', and records what it was
    // asked.
    ServerSocket upstream = ProgramFixture.upstream(asked, "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: 8\r\n\r\nupstream", 0);
    start();
    settings.useProxy = true;
    settings.proxyHost = "127.0.0.1";
    settings.httpPort = upstream.getLocalPort();
    assertEquals("upstream", body(get(url("/up.html"))));
    // The upstream receives the absolute URL, while the origin itself receives nothing.
    assertTrue(asked.toString().startsWith("GET " + url("/up.html") + " HTTP/1.1\r\n"), asked.toString());
    assertEquals(0, requests("GET /up.html"));
    upstream.close();
  }

  @Test
  void refusedClientsGetThe403Page() throws Exception {
    start();
    settings.accessMode = 2;
    settings.accessIpFrom = new int[] {10, 0, 0, 0};
    settings.accessIpTo = new int[] {10, 255, 255, 255};
    String refused = get(url("/refused.html"));
    assertTrue(status(refused) == 403 && refused.indexOf("127.0.0.1") != -1, refused);
    assertEquals(0, requests("GET /refused.html"));
  }

  @Test
  void unknownMethodsGet501AndFilteredRequestsTheEmptyOrInfoPage() throws Exception {
    start();
    String unknown = send(proxy, "FOO", url("/x.html"), "");
    assertEquals(501, status(unknown));
    // The 501 page repeats the rejected request line.
    assertTrue(unknown.indexOf("FOO " + url("/x.html") + " HTTP/1.1") != -1, unknown);

    settings.options.filterEnabled = true;
    // The entry 'banner' in slot 3 matches banner1.gif. blockedPageMode 0 answers with
    // HtmlResources string 23, and mode 1 answers with a 404 naming the matched entry.
    settings.options.slots[3] = new String[] {"banner"};
    settings.blockedPageMode = 0;
    assertEquals(HtmlResources.getString(23), body(get(url("/ads/banner1.gif"))));
    settings.blockedPageMode = 1;
    String info = get(url("/ads/banner1.gif"));
    assertTrue(status(info) == 404 && info.indexOf(TextResources.lookupDefault(266) + ": banner") != -1, info);
    assertEquals(0, requests("GET /ads/"));
  }

  @Test
  void servedHtmlMarksLocalLinksAndChangedText() throws Exception {
    start();
    // With localLinkMode 2, links are marked while online. /img.gif is then fetched so that it is
    // cached, while other.html never is.
    settings.localLinkMode = 2;
    settings.updateLocalLinkFlag();
    get(url("/img.gif"));
    varBody = LINKS;
    varModified = LM;
    String marked = body(get(url("/var-marks.html")));
    // Only the cached target gets the style attribute; the uncached other.html link stays as it
    // was.
    assertTrue(marked.indexOf("<a style=\"" + settings.activeLocalLinkStyle + "\" href=\"/img.gif\">i</a> <a href=\"other.html\">") != -1, marked);

    varBody = "<html><body><p>old text</p><p>kept</p></body></html>";
    varModified = LM;
    get(url("/var.html"));
    varBody = "<html><body><p>new text</p><p>kept</p></body></html>";
    // A newer Last-Modified together with a no-cache reload makes the proxy compare the two
    // versions. Only the changed paragraph is wrapped in spanTag, and the unchanged one is left as
    // it was.
    varModified = "Tue, 07 Jan 2003 10:00:00 GMT";
    assertEquals("<html><body><p>" + settings.spanTag + "new text</span></p><p>kept</p></body></html>",
        body(send(proxy, "GET", url("/var.html"), "Pragma: no-cache\r\n")));
    // A page that ends inside its script is marked too, the script text kept.
    varBody = "<html><body><a href=\"/img.gif\">i</a><script>var a=1;";
    assertEquals("<html><body><a style=\"" + settings.activeLocalLinkStyle + "\" href=\"/img.gif\">i</a><script>var a=1;",
        body(get(url("/var-script.html"))));
  }

  @Test
  void ownListingPagesWithAndWithoutJavaScript() throws Exception {
    start();
    get(url("/page.html"));
    String root = get("http://ls/");
    assertTrue(status(root) == 200 && root.indexOf("href='" + url("/ls") + "'") != -1, root);
    assertTrue(root.indexOf("logFile/HistoryLocal.html") != -1, root);
    String dir = get(url("/ls"));
    assertTrue(dir.indexOf("href='page.html'") != -1 && dir.indexOf("<script") == -1, dir);
    assertTrue(get("http://tree/").indexOf("img/18.gif") != -1);
    assertTrue(get(url("/tree")).indexOf("page.html") != -1);
    // Listing paths under a cached host are answered by the proxy and never reach the origin.
    assertEquals(0, requests("GET /ls"));
    settings.ieSearchWindow = true;
    String explorer = get("http://treeie/");
    assertTrue(status(explorer) == 200 && explorer.indexOf("target='_main'") != -1, explorer);
    // With javaScript on, the same listing is written as a script that holds the file names.
    settings.javaScript = true;
    String script = get(url("/ls"));
    assertTrue(script.indexOf("<script") != -1 && script.indexOf("'page.html'") != -1, script);
    assertTrue(get("http://treeie/").indexOf("<script") != -1);
  }

  @Test
  void ownImagesStyleSheetAndValidator() throws Exception {
    start();
    String gif = get("http://www.assets.example/WebAssistant/img/14.gif");
    // The proxy's own images come from ImageResources.images, served as image/gif without any
    // network fetch.
    assertTrue("image/gif".equals(header(gif, "content-type")) && body(gif).equals(new String(ImageResources.images[14], "ISO-8859-1")));
    assertEquals(HtmlResources.getString(20), body(get("http://www.vendor.example/WebAssistant/error.css")));
    get(url("/page.html"));
    // The url parameter is accepted percent-encoded, and unencoded in the next request.
    String check = get("http://www.vendor.example/WebAssistant/htmlValidator.html?url=" + url("/page.html").replace(":", "%3A").replace("/", "%2F"));
    assertTrue(status(check) == 200 && check.indexOf("&lt;") != -1 && check.indexOf("Hello") != -1, check);
    String none = get("http://www.vendor.example/WebAssistant/htmlValidator.html?url=" + url("/none.html"));
    assertTrue(none.indexOf(TextResources.lookupDefault(399)) != -1, none);
    // An attribute name holding '<' is shown as text.
    varBody = "<p a<b>x</p>";
    varModified = LM;
    get(url("/var-check.html"));
    check = get("http://www.vendor.example/WebAssistant/htmlValidator.html?url=" + url("/var-check.html"));
    assertTrue(check.indexOf("'>a&lt;b</font>") != -1, check);
    // An include of no known template stays as it stands.
    assertEquals("\fx\f \f99\f", HtmlResources.expand("\fx\f \f99\f", null));
  }

  @Test
  void historyLogsAreAppendedShownAndDeleted() throws Exception {
    start();
    // The three log files are created first, because each awaitText below reads its file back.
    settings.logWww = settings.logLocal = settings.logErr = true;
    settings.historyLog.ensureLogFile("HistoryWWW");
    settings.historyLog.ensureLogFile("HistoryLocal");
    settings.historyLog.ensureLogFile("HistoryErr");
    get(url("/page.html"));
    // The WWW log record holds the URL after 'u', then the title T with link counts after 't'.
    awaitText(log("HistoryWWW"), "u" + url("/page.html") + "\ntT (0 links, 0 local)\n");
    String dead = "http://127.0.0.1:" + ProgramFixture.freePort() + "/x'.html";
    send(proxy, "GET", dead, "X-Note: <b>\r\n");
    // The failed request is logged with its quote and its header value escaped for HTML.
    awaitText(log("HistoryErr"), "u" + dead + "\nbGET /x&#39;.html HTTP/1.1<br>x-note: &lt;b&gt;<br>");
    settings.online = false;
    get(url("/gone.html"));
    // An offline miss goes to the local log instead.
    awaitText(log("HistoryLocal"), "u" + url("/gone.html") + "\n");

    String base = "http://www.vendor-de.example/WebAssistant/logFile/";
    assertTrue(get(base + "HistoryWWW.html").indexOf("<a href='" + url("/page.html") + "'>") != -1);
    assertTrue(get(base + "HistoryLocal.html").indexOf("<a href='" + url("/gone.html") + "'>") != -1);
    assertTrue(get(base + "HistoryErr.html").indexOf("<a href='" + dead.replace("'", "&#39;") + "'>") != -1);
    // The DEL suffix clears that log and redirects to its view page. Afterwards the file starts
    // with 'd' and no longer holds the page.
    String deleted = get(base + "HistoryWWWDEL.html");
    assertEquals(302, status(deleted));
    assertEquals("http://www.vendor.example/WebAssistant/logFile/HistoryWWW.html", header(deleted, "location"));
    String left = new String(Files.readAllBytes(log("HistoryWWW").toPath()), "ISO-8859-1");
    assertTrue(left.startsWith("d") && left.indexOf("page.html") == -1, left);
  }

  @Test
  void mainWindowLogsAndCountersShowTheTraffic() throws Exception {
    start();
    settings.logEnabled = true;
    MainFrame frame = Settings.listener;
    // The byte total before this test's traffic, so the check at the end counts only these two
    // fetches.
    int total = TaskRegistry.totalSize;
    get(url("/page.html"));
    awaitText(frame.inLogArea, "www " + url("/page.html") + " " + PAGE.length());
    get(url("/page.html"));
    // The second fetch, served from cache, logs under resource text 44 instead of 'www'.
    awaitText(frame.inLogArea, TextResources.lookupDefault(44) + url("/page.html"));
    send(proxy, "FOO", url("/x.html"), "");
    awaitText(frame.inLogArea, TextResources.lookupDefault(23) + TextResources.lookupDefault(24) + "FOO");
    get("http://127.0.0.1:" + ProgramFixture.freePort() + "/x.html");
    awaitText(frame.errLogArea, "Browser: " + TextResources.lookupDefault(409));
    // Each of the two page fetches added at least PAGE's length to the total.
    assertTrue(TaskRegistry.totalSize >= total + 2 * PAGE.length(), TaskRegistry.totalSize + " " + total);
    // An embedded image of a fetched page is prefetched: the out log.
    varBody = "<html><body><img src=\"/img-pre.gif\"></body></html>";
    varModified = LM;
    get(url("/var-pre.html"));
    awaitText(frame.outLogArea, url("/img-pre.gif"));
  }

  @Test
  void evaluationModeRedirectsNetworkPagesButServesCachedAndOwnPages() throws Exception {
    start();
    get(url("/page.html"));
    // A second server is started on another free port while the licence state is 0. The network
    // page is redirected to the evaluation page with an empty body, but cached and own pages are
    // still served.
    settings.proxyPort = ProgramFixture.freePort();
    ProxyServer server = new ProxyServer(settings);
    server.start();
    assertEquals(0, LicenseManager.state);
    String redirected = send(settings.proxyPort, "GET", url("/eval.html"), "");
    assertEquals(302, status(redirected), redirected);
    assertEquals(Settings.buildUrl("evaluation.html"), header(redirected, "location"));
    assertEquals("0", header(redirected, "content-length"));
    assertEquals(PAGE, body(send(settings.proxyPort, "GET", url("/page.html"), "")));
    assertEquals(200, status(send(settings.proxyPort, "GET", "http://ls/", "")));
    // Closing the server (as the main window does) ends its accept loop.
    ProxyServer.closeServer();
    server.join(5000);
    // join waits up to 5 s for the accept loop to end after closeServer.
    assertFalse(server.isAlive());
  }

  // ---- rules ----

  @Test
  void reloadTimeFollowsTheContentType() throws Exception {
    start();
    get(url("/age.html"));
    get(url("/img-age.gif"));
    // The files are backdated to halfway between cacheTimeLimit and maxCacheAge; with 60000 and
    // 600000 ms the age would be 330000 ms. The HTML page is revalidated at that age, while the
    // image is served from disk.
    long age = System.currentTimeMillis() - (settings.cacheTimeLimit + settings.maxCacheAge) / 2;
    cached("/age.html").setLastModified(age);
    cached("/img-age.gif").setLastModified(age);
    int pages = requests("GET /age.html"), images = requests("GET /img-age.gif");
    get(url("/age.html"));
    assertEquals(new String(IMAGE, "ISO-8859-1"), body(get(url("/img-age.gif"))));
    assertEquals(pages + 1, requests("GET /age.html"));
    assertEquals(images, requests("GET /img-age.gif"));
  }

  @Test
  void notFoundModes() throws Exception {
    start();
    settings.online = false;
    // Mode 2 redirects offline misses to the host's listing. Both pipelined misses are answered,
    // so the first 302 keeps the connection open.
    settings.notFoundMode = 2;
    Socket socket = open("127.0.0.1", proxy);
    socket.getOutputStream().write(("GET " + url("/dir/a.html") + " HTTP/1.1\r\nHost: x\r\nProxy-Connection: keep-alive\r\n\r\n"
        + "GET " + url("/dir/b.html") + " HTTP/1.1\r\nHost: x\r\nProxy-Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
    InputStream in = socket.getInputStream();
    String first = ProgramFixture.read(in, true), second = ProgramFixture.read(in, true);
    socket.close();
    assertTrue(status(first) == 302 && url("/ls").equals(header(first, "location")), first);
    assertEquals(302, status(second), second);
    settings.notFoundMode = 0;
    // Mode 0 answers a miss with no bytes at all.
    assertEquals("", get(url("/dir/a.html")));
  }

  @Test
  void accessRanges() throws Exception {
    start();
    settings.accessMode = 2;
    settings.accessIpFrom = new int[] {127, 0, 0, 1};
    settings.accessIpTo = new int[] {127, 0, 0, 1};
    assertEquals(200, status(get("http://ls/")));
    settings.accessIpFrom = new int[] {127, 0, 0, 2};
    settings.accessIpTo = new int[] {127, 0, 0, 9};
    assertEquals(403, status(get("http://ls/")));
    settings.accessMode = 1;
    assertEquals(200, status(get("http://ls/")));
    // Mode 0 takes this machine's own clients, also over IPv6 where the machine has it.
    settings.accessMode = 0;
    assertEquals(200, status(get("http://ls/")));
    Socket socket;
    try {
      // Without IPv6 loopback the connect fails and the test ends early.
      socket = open("::1", proxy);
    }
    catch (Exception e) {
      return;
    }
    socket.getOutputStream().write("GET http://ls/ HTTP/1.1\r\nHost: ls\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
    assertEquals(200, status(ProgramFixture.read(socket.getInputStream(), true)));
    socket.close();
  }

  @Test
  void filterListsMatchEachPartAndBlockRedirectTargets() throws Exception {
    start();
    settings.options.filterEnabled = true;
    settings.blockedPageMode = 1;
    // An entry in slot 0 matches the host and an entry in slot 2 matches the directory; /news/
    // matches neither, so it passes with 200.
    settings.options.slots[0] = new String[] {"127.0.0"};
    assertTrue(get(url("/a.html")).indexOf(TextResources.lookupDefault(262) + ": 127.0.0") != -1);
    settings.options.slots[0] = new String[0];
    settings.options.slots[2] = new String[] {"/ads/"};
    assertTrue(get(url("/ads/a.html")).indexOf(TextResources.lookupDefault(265) + ": /ads/") != -1);
    assertEquals(200, status(get(url("/news/a.html"))));
    // A redirect to a blocked page gets the blocked page with the target's filter entry.
    settings.options.slots[2] = new String[0];
    // /moved.html itself matches nothing, but its redirect target /page.html contains 'page', so
    // the answer is the blocked page naming that entry.
    settings.options.slots[3] = new String[] {"page"};
    String blocked = get(url("/moved.html"));
    assertTrue(status(blocked) == 404 && blocked.indexOf(TextResources.lookupDefault(266) + ": page") != -1, blocked);
  }

  @Test
  void linkRewriting() throws Exception {
    start();
    // LINKS.substring(12) drops the 12 characters of '<html><body>', so the https link comes first
    // inside the same body.
    varBody = "<html><body><a href=\"https://127.0.0.1:9/x#top\">s</a> " + LINKS.substring(12);
    varModified = LM;
    get(url("/img.gif"));
    // Mode 1 marks local links only offline; then https links are pointed at the proxy too.
    assertEquals(varBody, body(get(url("/var-links.html"))));
    settings.online = false;
    settings.updateLocalLinkFlag();
    String offline = body(get(url("/var-links.html")));
    assertTrue(offline.startsWith("<html><body><a href=\"http://assistant.example.127.0.0.1:9/x#top\">s</a> <a style=\""
        + settings.activeLocalLinkStyle + "\" href=\"/img.gif\">i</a>") && offline.endsWith(" <img src=\"/img.gif\"></body></html>"), offline);
  }

  @Test
  void originRedirectsKeepTheConnection() throws Exception {
    start();
    Socket socket = open("127.0.0.1", proxy);
    // The 302 is sent with Content-Length 0, so the page request that follows it is answered on
    // the same connection.
    socket.getOutputStream().write(("GET " + url("/moved.html") + " HTTP/1.1\r\nHost: x\r\nProxy-Connection: keep-alive\r\n\r\n"
        + "GET " + url("/page.html") + " HTTP/1.1\r\nHost: x\r\nProxy-Connection: close\r\n\r\n").getBytes("ISO-8859-1"));
    InputStream in = socket.getInputStream();
    String moved = ProgramFixture.read(in, true), page = ProgramFixture.read(in, true);
    socket.close();
    assertTrue(status(moved) == 302 && "/page.html".equals(header(moved, "location")) && "0".equals(header(moved, "content-length")), moved);
    assertEquals(PAGE, body(page));
  }
}
