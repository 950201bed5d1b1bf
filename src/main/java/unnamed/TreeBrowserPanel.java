/*
 * Shows a server-supplied directory tree in a list: a root list of sections and entries, and
 * listings for each directory. navigateTo is the hub. It splits the path text into basePath and
 * relativePath and picks the root or directory view. It loads entries through fetchPage, which may
 * serve them from pageCache, then hands them to the list model and selects the first entry whose
 * icon index is not -1. actionPerformed, selectIndex and openSelected work from the shared state
 * that navigateTo leaves behind: basePath, relativePath, entries, entryCount and rootView. Opening
 * a document goes through the applet context into the target frame.
 */
package unnamed;

import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

public class TreeBrowserPanel extends JPanel implements ActionListener {

   // When set, selected entries are not opened in the browser
   public static boolean navigationDisabled = false;
   public Font font;
   public FontMetrics fontMetrics;
   public boolean rootView = true;
   public AppletContext appletContext;
   public boolean germanLocale;
   public TypeAheadTimer typeAheadTimer = null;
   public ArrayList entries;
   public ItemListModel treeModel;
   public JList list;
   public ItemRenderer treeRenderer;

   // Cache of directory listings
   public Hashtable pageCache = new Hashtable();

   // Number of items in the list
   public int entryCount = 0;

   public String target;
   public JTextArea pathArea;
   public String basePath = "";
   public String relativePath = "";
   public JButton upButton, rootButton, indexButton, nextButton, backButton, reloadButton;
   /**
    * Static and refilled by every construction, so all panels share the most recently loaded set.
    */
   public static Icon[] icons;

   /**
    * buildUi must come first, because navigateTo writes to pathArea, the buttons and the list.
    * Only the exact string "de" selects German tooltips, and a null target becomes "".
    */
   public TreeBrowserPanel(AppletContext appletContext, String target,
         String urlString, String language) {
      this.appletContext = appletContext;
      this.germanLocale = "de".equals(language);
      this.target = target == null ? "" : target;
      this.buildUi();
      this.navigateTo(urlString);
   }

   public final void actionPerformed(ActionEvent event) {
      Object source = event.getSource();
      // Up walks one segment back in relativePath. For "a/b/", lastSlash is 3 and the previous
      // slash is 1, so it goes to basePath + "a/". For "a/" there is no earlier slash, so it goes
      // to basePath alone. An empty relativePath leads to the root list.
      if (upButton == source) {
         String path = this.relativePath;
         int lastSlash = path.lastIndexOf('/');
         if (lastSlash != -1) {
            int parentSlash = path.lastIndexOf('/', lastSlash - 1);
            if (parentSlash != -1) {
               String parent = path.substring(0, parentSlash + 1);
               this.navigateTo(this.basePath + parent);
               return;
            }
            this.navigateTo(this.basePath);
            return;
         }
         this.navigateTo(null);
         return;
      }
      if (rootButton == source) {
         this.navigateTo(null);
         return;
      }
      // Reload removes the cached page under the same key fetchPage used, so the next load
      // refetches it.
      if (reloadButton == source) {
         if (this.basePath.length() == 0) {
            pageCache.remove("root");
            this.navigateTo(null);
            return;
         }
         pageCache.remove(this.basePath + this.relativePath);
         this.navigateTo(this.basePath + this.relativePath);
         return;
      }
      // Moving the selection also opens it: files go to the browser and directories are entered in
      // the list.
      if (nextButton == source) {
         this.selectNext();
         this.openSelected(false);
         return;
      }
      if (backButton == source) {
         this.selectPrevious();
         this.openSelected(false);
         return;
      }
      if (indexButton == source) {
         this.openUrl(this.basePath + this.relativePath);
      }
   }

   /**
    * Parses the current directory listing. The tokenizer's lastChar tells which kind of record the
    * line just read is. An unknown code stops parsing and keeps what was read so far; an exception
    * appends an error row.
    */
   private final void loadEntries() {
      // List entries of the current directory
      entries = new ArrayList();
      try {
         LineTokenizer tokenizer = new LineTokenizer(this.fetchPage(this.basePath + this.relativePath));
         String s;
         while ((s = tokenizer.nextLine()) != null) {
            switch (tokenizer.lastChar) {

               case 0: { // Status String
                  ListItem item1 = new ListItem();
                  item1.setStatus(s);
                  entries.add(item1);
                  break;
               }

               case 5: { // Subdirectory
                  ListItem item1 = new ListItem();
                  // Subdirectories get icon 13, which openSelected treats as a directory.
                  item1.setDisplay(s, 13);
                  item1.sizeText = "";
                  item1.extraText = tokenizer.nextLine();
                  entries.add(item1);
                  break;
               }

               case 6: { // File with icon prefix, followed by two text lines
                  ListItem item1 = new ListItem();
                  // The first character is a digit that gives the icon, so "7readme" gives icon 7
                  // and display text "readme".
                  int icon = s.charAt(0) - 48;
                  item1.setDisplay(s.substring(1), icon);
                  item1.sizeText = tokenizer.nextLine();
                  item1.extraText = tokenizer.nextLine();
                  entries.add(item1);
                  break;
               }

               default: {
                  return;
               }
            }
         }
      } catch (Exception e) {
         this.addErrorRow(e);
      }
   }

   /**
    * Fills 41 slots from one image data stream. On any failure, including fewer images than slots,
    * every slot gets an empty ImageIcon so createButton never meets a null.
    */
   private final void loadIcons() {
      TreeBrowserPanel.icons = new Icon[41];
      try { // load all pre-cached icons
         byte[][] buf = GridPanel.readImages(new URL("http://www.tools.example/WebAssistant/img/allImage.dat").openStream());
         int i = TreeBrowserPanel.icons.length;
         while (i-- > 0)
            TreeBrowserPanel.icons[i] = new ImageIcon(buf[i]);
      } catch (Exception e) {
         int i = TreeBrowserPanel.icons.length;
         while (i-- > 0)
            TreeBrowserPanel.icons[i] = new ImageIcon();
      }
   }

   /**
    * iconindex must be below 41, the size of the icons array.
    */
   private final JButton createButton(int iconindex, String text) {
      IconButton iconbutton = new IconButton(TreeBrowserPanel.icons[iconindex]);
      iconbutton.setToolTipText(text);
      iconbutton.addActionListener(this);
      iconbutton.setBackground(Color.lightGray);
      return iconbutton;
   }

   private final void buildUi() {
      // Icons must be loaded before the buttons are created from them.
      this.loadIcons();
      treeModel = new ItemListModel(null);
      list = new JList(this.treeModel);
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      list.setAutoscrolls(true);
      list.addListSelectionListener(new SelectionListener(this));
      list.addKeyListener(new TypeAheadListener(this));
      list.addMouseListener(new IconClickListener(this));
      treeRenderer = new ItemRenderer(0);

      {
         upButton = this.createButton(29, germanLocale ? "ein Verzeichnis hoch" : "up");
         rootButton = this.createButton(33, "root");
         indexButton = this.createButton(34, "index.html");
         backButton = this.createButton(17, germanLocale ? "hoch" : "back");
         nextButton = this
               .createButton(18, germanLocale ? "runter" : "next");
         reloadButton = this.createButton(38, "reload");
         TreeBrowserPanel.this.font = new Font("Verdana", Font.PLAIN, 12);
         // Metrics come from the toolkit because the panel may not be displayed yet.
         TreeBrowserPanel.this.fontMetrics = TreeBrowserPanel.this.getToolkit().getFontMetrics(TreeBrowserPanel.this.font);
         pathArea = new BrowserTextArea(TreeBrowserPanel.this, 2, 2);
         TreeBrowserPanel.this.pathArea.addKeyListener(new EnterKeyListener(TreeBrowserPanel.this));
         TreeBrowserPanel.this.pathArea.setDocument(new UrlDocument(TreeBrowserPanel.this));
         TreeBrowserPanel.this.pathArea.setFont(TreeBrowserPanel.this.font);
         GridPanel properties = new GridPanel();
         properties.addAt(upButton, 0,0);
         properties.addAt(rootButton, 1,0);
         properties.addAt(indexButton, 2,0);
         properties.addAt(backButton, 3,0);
         properties.addAt(nextButton, 4,0);
         properties.addAt(reloadButton, 5,0);
         properties.addAt(pathArea, 0,1, -1,1);
         this.setLayout(new BorderLayout());
         this.add(properties, "North");
         this.add(new JScrollPane(this.list), "Center");
      }
   }

   /**
    * A cache hit turns the reload button darker gray, which tells the user the listing came from
    * the cache; a fetch resets it to light gray.
    */
   private final String fetchPage(String string) throws Exception {
      String data = (String) pageCache.get(string);
      if (data != null) {
         reloadButton.setBackground(Color.gray);
         return data;
      }
      reloadButton.setBackground(Color.lightGray);
      URL pageUrl;
      if ("root".equals(string))
         pageUrl = new URL("http://www.tools.example/WebAssistant/tree.html");
      else
         pageUrl = new URL(
               "http://www.tools.example/WebAssistant/tree.html?"
                     + string);
      URLConnection urlConnection = pageUrl.openConnection();
      BufferedInputStream bufferedInputStream = new BufferedInputStream(
            urlConnection.getInputStream(), 32000);
      String status = urlConnection.getHeaderField(0);
      // Header field 0 is the HTTP status line. Anything not ending in "ok", ignoring case, or a
      // missing one, aborts with the status as the message.
      if (status == null || !status.toLowerCase().endsWith("ok")) {
         bufferedInputStream.close();
         throw new Exception(status);
      }
      StringBuffer stringBuffer = new StringBuffer(1000);
      byte[] buffer = new byte[32000];
      int size;
      try {
         // ISO-8859-1 is single-byte, so decoding each chunk on its own never splits a character.
         while ((size = bufferedInputStream.read(buffer, 0, buffer.length)) != -1)
            stringBuffer.append(new String(buffer, 0, size, "ISO-8859-1"));
      } finally {
         bufferedInputStream.close();
      }
      data = stringBuffer.toString();
      // Only large pages are cached
      if (data.length() > 10000)
         pageCache.put(string, data);
      return data;
   }

   /**
    * Parses the root list. A section line opens a group, and each navigation item after it reads
    * two more lines. A status row clears the section, so items after it are dropped until the next
    * section line.
    */
   private final void loadRootEntries() {
      // Get root list from server
      entries = new ArrayList();
      list.setCellRenderer(new UrlItemRenderer());
      try {
         LineTokenizer tokenizer = new LineTokenizer(this
               .fetchPage("root"));
         String section = null;
         int icon = 13;
         // Toggled on each section, so the first section gets false and later ones alternate.
         boolean bg = true;
         String s;
         while ((s = tokenizer.nextLine()) != null) {
            switch (tokenizer.lastChar) {
               case 0: { // Status String
                  ListItem newItem = new ListItem();
                  newItem.setStatus(s);
                  entries.add(newItem);
                  section = null;
                  break;
               }
               case 1: { // Section
                  section = s;
                  bg = !bg;
                  break;
               }
               case 2: { // NavigationItem
                  if (section != null) {
                     int scheme = s.charAt(0) - '0';
                     String text = s.substring(1);
                     String domain = tokenizer.nextLine();
                     String status = tokenizer.nextLine();
                     ListItem newItem = new ListItem();
                     newItem.setUrl(scheme, text, section, domain);
                     // Every root item uses icon 13, so openSelected navigates into it as a
                     // directory.
                     newItem.iconIndex = icon;
                     newItem.extraText = status;
                     newItem.whiteBackground = bg;
                     entries.add(newItem);
                  }
                  break;
               }
               default: {
                  return;
               }
            }
         }
      } catch (Exception e) {
         this.addErrorRow(e);
      }
   }

   // A failed load ends the list with a status row that names the error.
   private final void addErrorRow(Exception e) {
      ListItem item = new ListItem();
      item.setStatus(e.toString());
      entries.add(item);
   }

   /**
    * Clamps to the range 0 to entryCount. The value entryCount itself selects nothing but still
    * sets the buttons. With 5 entries, 7 becomes 5: back is enabled and next is disabled. With an
    * empty list, both are disabled.
    */
   final void selectIndex(int newIndex) {
      if (newIndex > entryCount)
         newIndex = entryCount;
      if (newIndex < 0)
         newIndex = 0;
      if (newIndex >= 0 && newIndex < entryCount)
         list.setSelectedIndex(newIndex);
      backButton.setEnabled(newIndex > 0);
      nextButton.setEnabled(newIndex < entryCount - 1);
      list.grabFocus();
   }

   private final void selectPrevious() {
      // With no selection getSelectedIndex is -1, so this asks for -2, which clamps to 0.
      this.selectIndex(list.getSelectedIndex() - 1);
   }

   private final void selectFirstFile() // Skip leading entries with icon index -1
   {
      int i = 0;
      List items = treeModel.getItems();
      if (items != null) {
         Iterator iterator = items.iterator();
         // Counts leading entries with icon -1. If every entry has icon -1, the count equals
         // entryCount and nothing gets selected.
         while (iterator.hasNext() && ((ListItem) iterator.next()).iconIndex == -1)
            i++;
      }

      this.selectIndex(i);
   }

   private final void selectNext() {
      this.selectIndex(list.getSelectedIndex() + 1);
   }

   final void navigateTo(String string) {
      if (string == null)
         string = "";
      this.pathArea.setText(string);
      // Reads the text back instead of using the argument, so the split works on what the area's
      // document actually stored.
      String path = this.pathArea.getText();
      int lineBreak = path.indexOf('\n', 0);
      // The base path is everything before the first line break, the relative path everything
      // after. An empty text never reaches UrlDocument, so it has no line break: the root list.
      this.basePath = lineBreak == -1 ? "" : path.substring(0, lineBreak);
      this.relativePath = path.substring(lineBreak + 1);
      if (this.basePath.length() == 0) {
         rootView = true;
         upButton.setEnabled(false);
         indexButton.setEnabled(false);
         rootButton.setEnabled(false);
         backButton.setEnabled(false);
         nextButton.setEnabled(true);
         this.loadRootEntries();
      } else {
         String trimmed = this.basePath.trim();
         int length;
         // A trailing slash is added to the base only when its trimmed length exceeds 11
         // characters; shorter bases are kept as given.
         if ((length = trimmed.length() - 1) > 10
               && trimmed.charAt(length) != '/')
            this.basePath = trimmed + '/';
         trimmed = this.relativePath.trim();
         // A relative path that is not empty gets a trailing slash.
         if ((length = trimmed.length() - 1) >= 0
               && trimmed.charAt(length) != '/')
            this.relativePath = trimmed + '/';
         // Writes the normalized path back so the area shows the slashes just added.
         this.pathArea.setText(this.basePath + this.relativePath);
         // The tree renderer is set only when leaving the root view; loadRootEntries sets its own
         // renderer on the way back.
         if (rootView) {
            rootView = false;
            list.setCellRenderer(treeRenderer);
         }
         upButton.setEnabled(true);
         indexButton.setEnabled(true);
         rootButton.setEnabled(true);
         // Back starts disabled; selectFirstFile then recomputes both back and next from the
         // actual selection.
         backButton.setEnabled(false);
         nextButton.setEnabled(true);
         this.loadEntries();
      }
      entryCount = entries.size();
      treeModel.setItems(entries);
      this.selectFirstFile();
   }

   /**
    * Exceptions from building the URL or from showDocument are dropped, and focus returns to the
    * list either way.
    */
   private final void openUrl(String urlString) {
      if (!navigationDisabled) {
         try {
            appletContext.showDocument(new URL(urlString), target);
         } catch (Exception e) {
         }
      }
      list.grabFocus();
   }

   /**
    * Entries with icon -1 do nothing. In the root view basePath is empty, so the relative path is
    * not added. With base "B/", relative "docs/" and directory "img", the list moves to
    * "B/docs/img/". When external is true, that page is also opened in the browser.
    */
   final void openSelected(boolean external) {
      ListItem item = (ListItem) list.getSelectedValue();
      if (item.iconIndex != -1) {
         String path = this.basePath;
         if (path.length() != 0)
            path += this.relativePath;
         if (item.iconIndex == 13) { // This is a directory
            if (external)
               this.openUrl(path + item.statusText + '/');
            this.navigateTo(path + item.statusText + '/');
         } else
            this.openUrl(path + item.statusText);
      }
   }

}
