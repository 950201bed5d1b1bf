/*
 * Sets the HTTP proxy properties before anything is loaded, builds the applet from browser.jar
 * with a class loader, gives it this object as both stub and context, runs init and start, and
 * only then shows it. Parameters live in a table filled once in main; the other context methods
 * are empty or return null, empty or fixed values.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * Does the host's part for the tree applet de.mm3.Browser, as a browser's Java plug-in would for
 * browser.html: loads browser.jar through the running program (the JVM's HTTP proxy), passes the
 * parameters target, url and language, shows the applet in a frame and prints the documents it asks
 * to show.
 * Usage: java src/example/java/TreeAppletExample.java [proxy port [url [language]]]
 */
@SuppressWarnings({"removal", "unchecked"})
public class TreeAppletExample implements AppletStub, AppletContext {
    private final Hashtable parameters = new Hashtable();
    private final URL codeBase;

    private TreeAppletExample(URL codeBase) {
        this.codeBase = codeBase;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", args.length > 0 ? args[0] : "8080");
        TreeAppletExample host = new TreeAppletExample(new URL("http://www.tools.example/WebAssistant/"));
        // target is always set; url and language only when given, so getParameter returns null for
        // them otherwise.
        host.parameters.put("target", "_blank");
        if (args.length > 1)
            host.parameters.put("url", args[1]);
        if (args.length > 2)
            host.parameters.put("language", args[2]);
        ClassLoader loader = new URLClassLoader(new URL[] { new URL(host.codeBase, "browser.jar") });
        Applet applet = (Applet) loader.loadClass("de.mm3.Browser").getDeclaredConstructor().newInstance();
        // setStub must come before init, because Applet's getParameter and getCodeBase go through
        // the stub.
        applet.setStub(host);
        applet.init();
        applet.start();
        JFrame frame = new JFrame("de.mm3.Browser");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(applet);
        frame.setSize(500, 600);
        frame.setVisible(true);
    }

    public boolean isActive() { return true; }
    // Document base and code base are the same URL, so links relative to either resolve against
    // the WebAssistant folder.
    public URL getDocumentBase() { return codeBase; }
    public URL getCodeBase() { return codeBase; }
    public String getParameter(String name) { return (String) parameters.get(name); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) { }

    // Documents are printed, not opened; the one-argument form reports the target _self.
    public void showDocument(URL url) { showDocument(url, "_self"); }
    public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " " + target); }
    public void showStatus(String status) { }
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return null; }
    public Applet getApplet(String name) { return null; }
    // Empty enumerations rather than null let a caller loop over the applets without a check.
    public Enumeration getApplets() { return new Vector().elements(); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator getStreamKeys() { return new Vector().iterator(); }
}
