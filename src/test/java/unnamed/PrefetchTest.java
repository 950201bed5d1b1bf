/*
 * Runs the proxy's prefetching and the site mirror against a small local site, then checks which
 * files land in the cache and which paths the site saw requested. A static HttpServer serves
 * PAGES, a redirect, a page linking to a refused port, and 404 for anything else; a latch gate can
 * hold its fetches so a test can act mid-mirror. waitForLoaders polls until the CacheManager queue
 * is empty and no CrawlThread of the test's settings is alive, and only then are cache contents
 * compared. The last tests call the scope filter and LinkCollector directly.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Prefetch (CacheManager and PageLoaders after a page served by the proxy) and site mirror (MirrorTask)
 * against a small site on a local server, then the rules they rest on: scope and kind filters, depth
 * and the link lists that LinkCollector takes from HTML.
 */
public class PrefetchTest {

  /**
   * Port of the local site, and a port freed right after binding, so nothing listens there and
   * connections to it are refused.
   */
  static int port, closed;
  static String site;
  /**
   * Handler threads add to this list concurrently, hence the synchronized wrapper.
   */
  static final List requested = Collections.synchronizedList(new ArrayList());
  /** When set, every page but index.html waits for it: lets a test act while the mirror is busy. */
  static volatile CountDownLatch gate;
  /**
   * Counted down by the handler as a gated fetch arrives, telling the test that the mirror is
   * inside a fetch.
   */
  static volatile CountDownLatch waiting;

  /**
   * Rows are path, content type and body. index.html links a.html, sub/c.html, a pdf, a picture
   * and the redirect; a.html → a2.html → a3.html gives a chain for depth checks.
   */
  static final String[][] PAGES = {
    {"/index.html", "text/html", "<html><head><title>Home</title></head><body><img src=\"logo.png\">"
        + "<a href=\"a.html\">A</a><a href=\"sub/c.html\">C</a><a href=\"doc.pdf\">pdf</a>"
        + "<a href=\"pic.png\">picture</a><a href=\"redir\">moved</a></body></html>"},
    {"/a.html", "text/html", "<html><head><title>Page A</title></head><body><img src=\"a.png\"><a href=\"a2.html\">A2</a></body></html>"},
    {"/a2.html", "text/html", "<html><head><title>Page A2</title></head><body><a href=\"a3.html\">A3</a></body></html>"},
    {"/a3.html", "text/html", "<html><body>deep</body></html>"},
    {"/d.html", "text/html", "<html><head><title>Page D</title></head><body>moved here</body></html>"},
    {"/sub/c.html", "text/html", "<html><head><title>Page C</title></head><body><a href=\"../index.html\">home</a></body></html>"},
    {"/logo.png", "image/png", "logo"},
    {"/a.png", "image/png", "a"},
    {"/pic.png", "image/png", "picture"},
    {"/doc.pdf", "application/pdf", "%PDF-1.1"},
  };

  @BeforeAll
  static void startSite() throws Exception {
    port = ProgramFixture.origin(HttpServer.create(), new HttpHandler() {
      public void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        requested.add(path);
        // && binds tighter than ||: gated are every .html except index.html, plus /redir.
        if (gate != null && (path.endsWith(".html") && !path.equals("/index.html") || path.equals("/redir"))) {
          waiting.countDown();
          try {
            gate.await(20, TimeUnit.SECONDS);
          }
          catch (InterruptedException e) {}
        }
        // respond() overwrites this type for the pages it serves.
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        if (path.equals("/refused.html")) {
          ProgramFixture.respond(exchange, 200, "text/html", ("<a href=\"http://127.0.0.1:" + closed + "/x.html\">x</a>").getBytes());
          return;
        }
        if (path.equals("/redir")) {
          // A 302 to d.html with no body (-1 length).
          exchange.getResponseHeaders().set("Location", site + "d.html");
          exchange.sendResponseHeaders(302, -1);
          exchange.close();
          return;
        }
        for (int i = 0; i < PAGES.length; i++) {
          if (PAGES[i][0].equals(path)) {
            ProgramFixture.respond(exchange, 200, PAGES[i][1], PAGES[i][2].getBytes("ISO-8859-1"));
            return;
          }
        }
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
      }
    });
    site = "http://127.0.0.1:" + port + "/";
    closed = ProgramFixture.freePort();
  }

  @BeforeEach
  void clear() {
    // Clears what the last test left: its requests, and any gate that would block handlers.
    requested.clear();
    gate = null;
  }

  /** The program behind the licence check, online, with the proxy's accept loop on a free port. */
  static int startProxy(Settings settings) throws Exception {
    // Online, so the proxy and loaders fetch from the site instead of the cache only.
    settings.online = true;
    return ProgramFixture.serve(settings, false).getLocalPort();
  }

  static String get(int proxy, String url) throws Exception {
    return ProgramFixture.send(proxy, "GET " + url + " HTTP/1.1\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n");
  }

  /** Waits until the prefetch queue is empty and no connection, page loader or mirror of these settings runs. */
  static void waitForLoaders(Settings settings) throws Exception {
    // Checks up to 200 times at 100 ms, about 20 seconds, before failing.
    for (int i = 0; i < 200; i++) {
      boolean running = settings.linkQueue.getCount() > 0;
      Iterator threads = Thread.getAllStackTraces().keySet().iterator();
      while (threads.hasNext()) {
        Object thread = threads.next();
        // Only crawl threads of this test's settings count, so threads left by other tests don't
        // delay it.
        if (thread instanceof CrawlThread && ((CrawlThread) thread).settings == settings)
          running = true;
      }
      if (!running)
        return;
      Thread.sleep(100);
    }
    fail("page loaders still running");
  }

  /** The site's files now in the cache, as paths. */
  static List cached(Settings settings) {
    List found = new ArrayList();
    for (int i = 0; i < PAGES.length; i++) {
      if (new File(settings.hostList[0], "127.0.0.1/" + port + PAGES[i][0]).isFile())
        found.add(PAGES[i][0]);
    }
    Collections.sort(found);
    return found;
  }

  @Test
  void aServedPageHasItsLinkedPagesPrefetchedWithinDepthAndScope() throws Exception {
    Settings settings = ProgramFixture.start();
    settings.recursionDepth = 1;
    settings.logEnabled = true;
    int proxy = startProxy(settings);
    assertTrue(get(proxy, site + "index.html").indexOf("<title>Home</title>") != -1);
    waitForLoaders(settings);
    // Linked pages one level deep, the page a redirect leads to, and the images the pages show;
    // the linked pdf and picture are loaded but not kept (their kinds are off), a2.html is too deep.
    assertEquals(Arrays.asList(new String[] {"/a.html", "/a.png", "/d.html", "/index.html", "/logo.png", "/sub/c.html"}), cached(settings));
    assertFalse(requested.contains("/a2.html"));
    assertTrue(Settings.listener.outLogArea.getText().indexOf(site + "sub/c.html") != -1);
  }

  @Test
  void aMirrorOfDepthTwoLeavesThePagesOfTwoLevelsAndOpensItsIndex() throws Exception {
    Settings settings = ProgramFixture.start();
    int proxy = startProxy(settings);
    File opened = new File(settings.hostList[0], "opened.txt");
    File browser = new File(settings.hostList[0], "browser.sh");
    // A fake browser that writes its first argument to opened.txt, so the test learns which URL
    // the mirror opens.
    FileWriter script = new FileWriter(browser);
    script.write("#!/bin/sh\necho \"$1\" > " + opened.getPath() + "\n");
    script.close();
    browser.setExecutable(true);
    Settings.browserPath = browser.getPath();

    // The active task count is taken before, and is compared after the mirror ends, so that no
    // task is left registered.
    int threads = settings.taskRegistry.getActiveCount();
    MirrorTask task = new MirrorTask(settings, 2, site + "index.html");
    task.start();
    task.join(20000);
    waitForLoaders(settings);
    task.frame.dispose();
    assertEquals(threads, settings.taskRegistry.getActiveCount());
    assertEquals(Arrays.asList(new String[] {"/a.html", "/a.png", "/d.html", "/index.html", "/logo.png", "/sub/c.html"}), cached(settings));
    assertFalse(requested.contains("/a2.html"));

    for (int i = 0; i < 50 && !opened.isFile(); i++)
      Thread.sleep(100);
    String index = new String(Files.readAllBytes(opened.toPath()), "ISO-8859-1").trim();
    assertEquals("http://www.proxy-tools.example/WebAssistant/mirror/index.html", index);
    // The mirror index is fetched through the proxy, which answers with a list of mirrored pages
    // by title, each targeting "_mirror".
    String page = get(proxy, index);
    assertTrue(page.startsWith("HTTP/1.0 200"), page);
    assertTrue(page.indexOf("<a href='" + site + "index.html' target='_mirror'>Home</a><br>") != -1
        && page.indexOf(site + "sub/c.html' target='_mirror'>Page C<") != -1
        && page.indexOf(site + "d.html' target='_mirror'>Page D<") != -1
        && page.indexOf(site + "a.html' target='_mirror'>Page A<") != -1, page);
  }

  @Test
  void stopEndsARunningMirror() throws Exception {
    Settings settings = ProgramFixture.start();
    // With no index to open, no browser is started.
    settings.mirrorIndex = false;
    gate = new CountDownLatch(1);
    waiting = new CountDownLatch(1);
    MirrorTask task = new MirrorTask(settings, 5, site + "index.html");
    task.start();
    // Waits until the mirror is blocked fetching a gated page, then stops it while the fetch is in
    // progress.
    assertTrue(waiting.await(20, TimeUnit.SECONDS));
    new FlagAction(task).actionPerformed(null);
    // Releases the blocked fetch so the task can reach its stop check and end.
    gate.countDown();
    task.join(20000);
    waitForLoaders(settings);
    task.frame.dispose();
    assertFalse(task.isAlive());
    // The page being loaded when Stop was pressed is the last one: one page of the second level.
    int pages = 0;
    // PAGES[1] to PAGES[5] are the HTML pages other than index.html; exactly one of them may have
    // been requested.
    for (int i = 1; i < 6; i++) {
      if (requested.contains(PAGES[i][0]))
        pages++;
    }
    assertEquals(1, pages, requested.toString());
  }

  @Test
  void aFailedPrefetchOrMirrorFetchLetsTheBrowserRequestGoOutAtOnce() throws Exception {
    Settings settings = ProgramFixture.start();
    settings.recursionDepth = 1;
    // Scope 3 keeps links to any host, so the link to the refused port is followed.
    settings.followScope = 3;
    int proxy = startProxy(settings);
    get(proxy, site + "refused.html");
    waitForLoaders(settings);
    String refused = "http://127.0.0.1:" + closed + "/x.html";
    // The earlier failed fetch must not hold this browser request back; it is answered with a 404.
    String answer = get(proxy, refused);
    assertTrue(answer.startsWith("HTTP/1.1 404"), answer);

    // /bin/true stands in for a browser, so opening the mirror index has no effect.
    Settings.browserPath = "/bin/true";
    MirrorTask task = new MirrorTask(settings, 2, site + "refused.html");
    task.start();
    task.join(20000);
    task.frame.dispose();
    answer = get(proxy, refused);
    assertTrue(answer.startsWith("HTTP/1.1 404"), answer);

    // A redirect that a loader follows leaves the claim of a browser request for its target alone.
    settings.taskRegistry.claim(site + "d.html");
    get(proxy, site + "index.html");
    waitForLoaders(settings);
    // The loader following /redir skips d.html because a browser request has claimed it.
    assertFalse(requested.contains("/d.html"));
    // The claim made above is still held, so a second claim fails.
    assertFalse(settings.taskRegistry.claim(site + "d.html"));
  }

  @Test
  void depthCountsTheLevelsOfLinksFollowed() throws Exception {
    Settings settings = ProgramFixture.start();
    // Depth 2 reaches a2.html through a.html, but a3.html would need a third level.
    settings.recursionDepth = 2;
    get(startProxy(settings), site + "index.html");
    waitForLoaders(settings);
    assertTrue(cached(settings).contains("/a2.html"));
    assertFalse(requested.contains("/a3.html"));

    requested.clear();
    settings = ProgramFixture.start();
    settings.recursionDepth = 0;
    get(startProxy(settings), site + "index.html");
    waitForLoaders(settings);
    // Depth 0 prefetches nothing, not even images: only the browser's own page is requested.
    assertEquals(Arrays.asList(new String[] {"/index.html"}), requested);
  }

  @Test
  void linkedFilesAreKeptByKindEmbeddedOnesAlways() throws Exception {
    Settings settings = ProgramFixture.start();
    // With pdf allowed, the linked pdf is kept. Embedded images are kept whatever their kind,
    // while the linked pic.png is not, since its kind is off.
    settings.allowPdf = true;
    get(startProxy(settings), site + "index.html");
    waitForLoaders(settings);
    List files = cached(settings);
    assertTrue(files.contains("/doc.pdf") && files.contains("/logo.png"), files.toString());
    assertFalse(files.contains("/pic.png"));
  }

  static PageRequest request(Settings settings, String url) throws Exception {
    PageRequest request = new PageRequest(url, settings.hostList, settings.options);
    request.resolve();
    return request;
  }

  @Test
  void scopeKeepsLinksInTheDirectoryServerDomainOrAll() throws Exception {
    Settings settings = ProgramFixture.start();
    CrawlThread crawler = new CrawlThread(settings, 2);
    crawler.currentUrl = request(settings, "http://www.shop.example:8000/dir/page.html");
    String[] links = {"http://www.shop.example:8000/dir/sub/x.html", "http://www.shop.example:8000/other.html",
        "http://img.shop.example:8000/dir/y.png", "http://www.elsewhere.example:8000/dir/z.html"};
    // The links run from narrowest to widest scope, and scope modes 0 to 3 keep one more each:
    // mode m keeps the first m+1, in order.
    for (int mode = 0; mode < 4; mode++) {
      settings.followScope = mode;
      List list = new ArrayList();
      for (int i = 0; i < links.length; i++)
        list.add(request(settings, links[i]));
      crawler.filterLinks(list, crawler.currentUrl);
      assertEquals(mode + 1, list.size(), "mode " + mode);
      for (int i = 0; i <= mode; i++)
        assertEquals(links[i], ((PageRequest) list.get(i)).getSpec());
    }
  }

  @Test
  void linksAreSortedIntoHyperlinksFramesAndEmbeddedFiles() throws Exception {
    Settings settings = ProgramFixture.start();
    String html = "<html><head><base href=\"http://h.example/base/\"><link rel=\"stylesheet\" href=\"s.css\">"
        + "<link rel=\"alternate\" href=\"feed.xml\"><script src=\"j.js\"></script></head>"
        + "<body background=\"bg.gif\"><a href=\"p.html#top\">p</a><a href=\"p.html\">again</a>"
        + "<a href=\"q.cgi?a=1&amp;b=2\">q</a><a href=\"#here\">self</a><a href=\"mailto:x@h.example\">m</a>"
        + "<area href=\"/map.html\"><frame src=\"f.html\"><iframe src=\"http://other.example/i.html\"></iframe>"
        + "<img src=\"i.png\"><input type=\"image\" src=\"b.png\"><input type=\"text\" src=\"no.png\">"
        + "<form action=\"post.cgi\"></form></body></html>";
    LinkCollector collector = new LinkCollector(settings);
    collector.parse(new EncodedString(html.getBytes("ISO-8859-1"), null), request(settings, "http://h.example/page.html"));
    // Hyperlinks take the base href, drop fragments and duplicates, and decode &amp;.
    // Self-fragments, mailto, the alternate link and the form action are left out; a root-relative
    // area ignores the base path.
    assertEquals("[http://h.example/base/p.html, http://h.example/base/q.cgi?a=1&b=2, http://h.example/map.html]",
        collector.getHyperlinks().toString());
    // Frames and iframes are deep links, and an absolute src is kept as it stands.
    assertEquals("[http://h.example/base/f.html, http://other.example/i.html]", collector.getDeepLinks().toString());
    // Embedded files are the stylesheet link, script, body background, img and image-type input; a
    // text input's src is ignored.
    assertEquals("[http://h.example/base/s.css, http://h.example/base/j.js, http://h.example/base/bg.gif, "
        + "http://h.example/base/i.png, http://h.example/base/b.png]", collector.getShallowLinks().toString());
  }
}
