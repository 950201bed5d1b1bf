package unnamed;

import static org.junit.jupiter.api.Assertions.*;
import static unnamed.ProgramFixture.click;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tree applet path: the proxy answers tree.html, allImage.dat, browser.jar and browser.html for
 * a cache folder made here, and TreeBrowserPanel (or de.mm3.Browser loaded from browser.jar) browses
 * it through the proxy set as the JVM's HTTP proxy, as in a browser's Java plug-in.
 */
@SuppressWarnings({"removal", "unchecked"})
public class TreeTest {

  static final String TREE = "http://www.tools.example/WebAssistant/tree.html";
  static Settings settings;
  static String root;
  static ServerSocket listener;
  static final Hashtable params = new Hashtable();
  static final List shown = new ArrayList();
  /** Applet host: parameters from params, showDocument recorded in shown. */
  static Object host;
  static TreeBrowserPanel panel;

  @BeforeAll
  static void start() throws Exception {
    settings = ProgramFixture.start();
    root = settings.hostList[0];
    write("example/www.org/index.html", 10);
    write("example/www.org/docs/manual.pdf", 5000);
    write("example/www.org/docs/page.html", 10);
    write("example/www.org/docs/readme.txt", 10);
    new File(root, "example/www.org/docs/img").mkdirs();
    write("sample/net/index.html", 10);
    write("sample/https,shop.net/100%25.html", 10);
    write("localhost/8000/lh.html", 10);
    listener = ProgramFixture.serve(settings, true);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", Integer.toString(listener.getLocalPort()));
    host = Proxy.newProxyInstance(TreeTest.class.getClassLoader(), new Class[] { AppletStub.class, AppletContext.class },
      new InvocationHandler() {
        public Object invoke(Object proxy, Method m, Object[] args) {
          if ("getParameter".equals(m.getName()))
            return params.get(args[0]);
          if ("getAppletContext".equals(m.getName()))
            return proxy;
          if ("showDocument".equals(m.getName()))
            shown.add(args[0] + " " + args[1]);
          return "isActive".equals(m.getName()) ? Boolean.TRUE : null;
        }
      });
  }

  @AfterAll
  static void stop() throws Exception {
    System.clearProperty("http.proxyHost");
    System.clearProperty("http.proxyPort");
    listener.close();
  }

  static void write(String path, int size) throws Exception {
    File file = new File(root, path);
    file.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(file);
    out.write(new byte[size]);
    out.close();
  }

  static String date(String path) {
    return FileItem.dateFormat.format(new Date(new File(root, path).lastModified()));
  }

  static InputStream open(String url, String agent) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    if (agent != null)
      c.setRequestProperty("User-Agent", agent);
    assertEquals(200, c.getResponseCode(), url);
    return c.getInputStream();
  }

  static String get(String url, String agent) throws Exception {
    return new String(open(url, agent).readAllBytes(), "ISO-8859-1");
  }

  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }

  @Test
  void proxyAnswersTreeHtmlForRootAndDirectory() throws Exception {
    String list = get(TREE, null);
    assertTrue(list.startsWith("\0" + root + "\u0001"), list);
    assertTrue(list.contains("\u0001example\u00020www.\u0003.org\u0003" + date("example/www.org") + "\u0001"), list);
    // a site without a subdomain: no space before the host (protoPref "")
    assertTrue(list.contains("\u0001sample\u00020\u0003.net\u0003"), list);
    assertTrue(list.contains("\u00023shop.\u0003.net\u0003"), list);
    // a host without a dot, cached under localhost/8000
    assertTrue(list.contains("\u0001localhost\u00020\u0003:8000\u0003"), list);
    assertTrue(get(TREE + "?http://localhost:8000/", null).contains("\u00061lh.html\u0003"));
    assertTrue(list.endsWith("\u0004"));
    assertEquals("\0" + root + "\u0005img\u0003" + date("example/www.org/docs/img")
                 + "\u00069manual.pdf\u00035\u0003" + date("example/www.org/docs/manual.pdf")
                 + "\u00061page.html\u00031\u0003" + date("example/www.org/docs/page.html")
                 + "\u00060readme.txt\u00031\u0003" + date("example/www.org/docs/readme.txt") + "\u0004",
                 get(TREE + "?http://www.example.org/docs/", null));
    // a folder that is not in the cache: no rows
    assertEquals("\u0004", get(TREE + "?http://www.example.org/none/", null));
  }

  @Test
  void proxyServesAppletPageImagesAndJar() throws Exception {
    String base = "http://www.tools.example/WebAssistant/";
    String lang = "value=\"" + Settings.getLanguageCode() + "\"";
    String page = get(base + "browser.html?target=_top&url=http://www.example.org/", "Mozilla/4.0 (compatible; MSIE 6.0)");
    assertTrue(page.contains("<param name=\"code\" value=\"de.mm3.Browser\">") && page.contains("value=\"_top\"")
               && page.contains("value=\"http://www.example.org/\"") && page.contains(lang), page);
    page = get(base + "browser.html", "Mozilla/4.7 [en]");
    assertTrue(page.contains("<embed ") && page.contains("archive=\"browser.jar\"") && page.contains("target=\"MM3_Browser\""), page);
    page = get(base + "browser.html?applet=jre&url=a<b", "Mozilla/4.0 (compatible; MSIE 6.0)");
    assertTrue(page.contains("<applet code=\"de.mm3.Browser\"") && page.contains("value=\"a&lt;b\""), page);

    byte[][] images = GridPanel.readImages(open(base + "img/allImage.dat", null));
    for (int i = 0; i < 41; i++)
      assertArrayEquals(ImageResources.images[i], images[i]);

    // the applet from browser.jar alone (no class path behind it), started without a url
    URLClassLoader jar = new URLClassLoader(new URL[] { new URL(base + "browser.jar") }, ClassLoader.getPlatformClassLoader());
    final Applet applet = (Applet) jar.loadClass("de.mm3.Browser").getDeclaredConstructor().newInstance();
    params.clear();
    onEdt(new Runnable() {
      public void run() {
        applet.setStub((AppletStub) host);
        applet.init();
      }
    });
    String list = get(TREE, null);
    int rows = list.split("[\u0000\u0002]").length - 1;
    assertEquals(rows, find(applet).getModel().getSize());
    jar.close();
  }

  static JList find(Component c) {
    if (c instanceof JList)
      return (JList) c;
    if (c instanceof Container)
      for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
        JList list = find(((Container) c).getComponent(i));
        if (list != null)
          return list;
      }
    return null;
  }

  /** A mouse press on row index at x, as the user's click. */
  static void press(final int index, final int x) throws Exception {
    onEdt(new Runnable() {
      public void run() {
        Rectangle r = panel.list.getCellBounds(index, index);
        panel.list.dispatchEvent(new MouseEvent(panel.list, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                                                x, r.y + 2, 1, false, MouseEvent.BUTTON1));
      }
    });
  }

  static void key(final Component c, final int code, final char ch) throws Exception {
    onEdt(new Runnable() {
      public void run() {
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, ch));
      }
    });
  }

  static int row(String name) {
    for (int i = 0; i < panel.list.getModel().getSize(); i++) {
      ListItem item = (ListItem) panel.list.getModel().getElementAt(i);
      if (name.equals(item.host != null ? item.statusText : item.displayName))
        return i;
    }
    return -1;
  }

  static ListItem selected() {
    return (ListItem) panel.list.getSelectedValue();
  }

  @Test
  void panelBrowsesTheCacheThroughTheProxy() throws Exception {
    final JFrame frame = new JFrame();
    onEdt(new Runnable() {
      public void run() {
        panel = new TreeBrowserPanel((AppletContext) host, "_blank", null, null);
        frame.getContentPane().add(panel);
        frame.setSize(500, 400);
        frame.setVisible(true);
      }
    });
    shown.clear();
    try {
      // root list: status row and the cached sites; pressing a site lists it
      assertEquals(root, ((ListItem) panel.list.getModel().getElementAt(0)).statusText);
      press(row("http://www.example.org"), 150);
      assertEquals("http://www.example.org/\n", panel.pathArea.getText());
      press(row("docs"), 150);
      assertEquals("http://www.example.org/\ndocs/", panel.pathArea.getText());
      ListItem pdf = (ListItem) panel.list.getModel().getElementAt(row("manual.pdf"));
      assertEquals("5", pdf.sizeText);
      assertEquals(date("example/www.org/docs/manual.pdf"), pdf.extraText);
      assertEquals("img", selected().displayName);

      click(panel.nextButton);
      click(panel.nextButton);
      click(panel.backButton);
      click(panel.indexButton);
      press(row("readme.txt"), 150);
      assertEquals("[http://www.example.org/docs/manual.pdf _blank, http://www.example.org/docs/page.html _blank, "
                   + "http://www.example.org/docs/manual.pdf _blank, http://www.example.org/docs/ _blank, "
                   + "http://www.example.org/docs/readme.txt _blank]", shown.toString());

      // letters select the row starting with them
      key(panel.list, KeyEvent.VK_P, 'p');
      assertEquals("page.html", selected().displayName);

      // up goes to the parent, root to the site list
      click(panel.upButton);
      assertEquals("http://www.example.org/\n", panel.pathArea.getText());
      assertEquals("index.html", ((ListItem) panel.list.getModel().getElementAt(2)).displayName);
      click(panel.rootButton);
      assertTrue(row("http://www.example.org") != -1);

      // the icon column of a site asks the host to show it and lists it
      shown.clear();
      press(row("http://sample.net"), 5);
      assertEquals("[http://sample.net/ _blank]", shown.toString());
      assertEquals("index.html", ((ListItem) panel.list.getModel().getElementAt(1)).displayName);
      // reload fetches the folder again
      write("sample/net/new.html", 10);
      click(panel.reloadButton);
      assertTrue(row("new.html") != -1);
      // names arrive decoded once (100%25.html on disk)
      click(panel.rootButton);
      press(row("https://shop.sample.net"), 150);
      assertEquals("100%.html", ((ListItem) panel.list.getModel().getElementAt(1)).displayName);

      // a URL typed into the path box, then Enter
      onEdt(new Runnable() {
        public void run() {
          panel.pathArea.selectAll();
          String url = "http://www.example.org/docs/img";
          for (int i = 0; i < url.length(); i++)
            panel.pathArea.replaceSelection(url.substring(i, i + 1));
        }
      });
      key(panel.pathArea, KeyEvent.VK_ENTER, '\n');
      assertEquals("http://www.example.org/\ndocs/img/", panel.pathArea.getText());
      assertEquals(1, panel.list.getModel().getSize());
    }
    finally {
      frame.dispose();
    }
  }

  @Test
  void htmlTreePagesListTheSameCache() throws Exception {
    settings.ieSearchWindow = true;
    String[] pages = { get("http://tree", null), get("http://treeie", null) };
    for (int i = 0; i < pages.length; i++)
      assertTrue(pages[i].contains("href='http://www.example.org'") && pages[i].contains("href='http://sample.net'")
                 && pages[i].contains("href='http://proxy.example.shop.sample.net'")
                 && pages[i].contains("href='http://localhost:8000'"), pages[i]);
  }

  @Test
  void appletPageStartsTheAppletWhereTheTreeListedLastAtFirstTheSiteList() throws Exception {
    get(TREE, null);
    settings.lsPageType = 1;
    try {
      // http://ls in applet mode redirects to browser.html?target=_top, without a url
      String page = get("http://ls", "Mozilla/4.7 [en]");
      assertTrue(page.contains("target=\"_top\"") && page.contains("url=\"\""), page);
      get(TREE + "?http://www.example.org/docs/", null);
      page = get("http://www.tools.example/WebAssistant/browser.html", "Mozilla/4.7 [en]");
      assertTrue(page.contains("url=\"http://www.example.org/docs/\""), page);
    }
    finally {
      settings.lsPageType = 0;
    }
  }
}
