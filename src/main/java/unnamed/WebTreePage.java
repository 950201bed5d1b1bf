/*
 * Builds an HTML page that lists either the folders mirrored under each configured root or the
 * entries at the requested path, in three page variants chosen by buildPage's argument. buildPage
 * recreates three shared buffers and dispatches to a page writer. That writer sets the title,
 * fills the script and links buffers, and calls a header writer followed by either the
 * folder-entry writer or the directory writer. buildPage then assembles head and body from those
 * buffers. Row writers append to bodyBuffer and, when scripting is on, to linksBuffer, so that a
 * row's index matches its slot in the generated links array. The buffers, title and rowStyle are
 * shared instance state, so one instance builds one page at a time.
 */
package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;

/**
 * Uses the request, settings and context fields and the decodeUrl and getFileType helpers from
 * TreeBuilderBase. settings.hostList supplies the roots, and settings.javaScript switches between
 * scripted and plain output.
 */
public class WebTreePage extends TreeBuilderBase {
    // alternating row style ('w' or 'g')
    public char rowStyle = 'w';

    /**
     * Script text chosen by the page writer; written into the head only when settings.javaScript
     * is set.
     */
    public StringBuffer jsBuffer;
    /**
     * Holds the body of the JavaScript links array literal. Element 0 is the page's own path, or
     * empty at a root view. Each row then adds "',\n'" plus its link, so the row with index n
     * reads links[n].
     */
    public StringBuffer linksBuffer;
    /**
     * HTML placed after the body tag; every header and row writer appends here.
     */
    public StringBuffer bodyBuffer;
    /**
     * Set by each page writer; buildPage with a page number outside 1 to 3 keeps the previous
     * value, which is null on a fresh instance.
     */
    public String title;

    public WebTreePage(ProxyConnection context) {
        super(context);
    }

    /**
     *  replaces every occurrence of c in s with replacement
     */
    private final String replaceChars(String s, // orginal string
            char c, // character to be replaced
            String replacement // sting that is going to replace c
            ) {
        int pos;

        // Returns s itself when c is absent; otherwise copies each run before a c, then the
        // replacement. Example: s "a'b" with c '\'' and replacement "\\'" gives a\'b. A trailing c
        // still gets its replacement, since the tail after it is the empty substring.
        if (-1 == (pos = s.indexOf(c, 0)))
            return s;

        StringBuffer sb = new StringBuffer(s.length() + 10);
        int prev = 0;
        do {
            sb.append(s.substring(prev, pos)).append(replacement);
            pos++;
            prev = pos;
        } while (-1 != (pos = s.indexOf(c, pos)));

        return sb.append(s.substring(prev)).toString();
    }

    /**
     *  tells whether file lies in base or one of its subfolders
     */
    private static boolean isInside(File base, File file) {
        // Both paths are made absolute and normalized, so "." and ".." segments are resolved
        // before the test. Path.startsWith compares whole name elements, so a base ending in "b"
        // does not match a sibling folder named "bc".
        Path basePath = base.toPath().toAbsolutePath().normalize();
        Path path = file.toPath().toAbsolutePath().normalize();
        return path.startsWith(basePath);
    }

    /**
     *
     * append link to buffer
     */
    private final void appendLink(String link) {
        // Each link is preceded by the closing quote, comma and opening quote of the next array
        // element. Single quotes inside it get a backslash so the JavaScript string literal stays
        // whole. Callers encode '#' beforehand, and directory callers then append '/' to the same
        // element.
        linksBuffer.append("',\n'").append(replaceChars(link, '\'', "\\'"));
    }

    /**
     *  list filter: the decoded query of the request, or null
     */
    private final String getFilter() {
        // The request's query decoded with decodeUrl; null when there is no query, which the
        // listing writers treat as showing everything.
        String query = request.getQuery();
        return null == query ? null : super.decodeUrl(query);
    }

    /**
     * Lists the entries at dirName plus path beneath every configured root, directories first and
     * then files, each group sorted. The page value decides the row writer and is passed on to it.
     */
    private final void writeDirectories(int page) {
        String folder = request.getDirName() + request.getPath();
        int index = 1;
        // 0: detailed rows, 1: compact rows, 2: plain links
        int pageType = 2;
        // Page 3 and pages without scripting use plain link rows (type 2). Otherwise the browser
        // check picks compact rows (1) or detailed rows with mouse handlers (0).
        if (3 != page && settings.javaScript)
            pageType = context.isBrowser(1) ? 1 : 0;

        bodyBuffer.append("<div class='uri'>").append(request.getProtocol()).append("://").append(request.getHost())
                .append("<br>").append(request.getPath());

        String filter = getFilter();
        boolean prefixFilter = false;
        // A blank filter becomes no filter. With a leading '*', that star is dropped and the rest
        // must occur anywhere in a name, with prefixFilter set. Without a star, a name must start
        // with the filter. Example: "*log" matches "catalog", while "log" matches only names
        // starting with log, and "*" alone turns into no filter. The shown filter has '<' escaped.
        if (null != filter) {
            filter = filter.trim();
            if (filter.length() == 0)
                filter = null;
            else if (filter.charAt(0) == '*') {
                filter = filter.substring(1);
                if (filter.length() == 0)
                    filter = null;
                else
                    bodyBuffer.append("<br>").append(TextResources.lookupDefault(412))
                            .append(replaceChars(filter, '<', "&lt;"));
                prefixFilter = true;
            }
            else {
                bodyBuffer.append("<br>").append(TextResources.lookupDefault(412))
                        .append(replaceChars(filter, '<', "&lt;"));
                prefixFilter = false;
            }
        }

        bodyBuffer.append("</div>")
                .append("<div class='body'>");

        // index keeps counting across all roots, so each row in modes 0 and 1 gets its own links
        // slot. Mode 2 writes no links and does not advance it.
        for (int inx = 0; inx < settings.hostList.length; inx++) {
            boolean dirFirst = true;
            boolean fileFirst = true;
            String root = settings.hostList[inx];
            String rootPath = root + folder;
            File rootFolder = new File(rootPath);
            // The root and folder are joined by plain concatenation. The folder is listed only
            // when it exists, is a directory and still lies under that root after normalization,
            // so a path climbing out with ".." produces no table for that root.
            if (rootFolder.exists() && rootFolder.isDirectory() && isInside(new File(root), rootFolder)) {
                // root directory found
                bodyBuffer.append("<div class='dir' nowrap>").append(root)
                        .append("</div><table border='0' cellpadding='0' cellspacing='0'>");
                String[] list = rootFolder.list();
                int full = list.length;
                int d = 0;
                int f = 0;
                // Both arrays are sized for the worst case. Only the first d and f slots get
                // filled, which is why the sorts and loops below use those counts.
                FileItem[] dirs = new FileItem[full];
                FileItem[] files = new FileItem[full];
                for (int inx2 = 0; inx2 < full; inx2++) {
                    String dirItem = list[inx2];
                    // The decoded name is used for filtering and display, while the File is built
                    // from the raw entry name so it points at the entry on disk.
                    String item = super.decodeUrl(dirItem);

                    // evaluate filter
                    if (null == filter ||
                            (!prefixFilter && item.startsWith(filter)) ||
                            (prefixFilter && item.indexOf(filter) != -1)) {

                        // put to dirs or file
                        FileItem rfl = new FileItem(item, new File(rootPath + dirItem));
                        if (rfl.directory)
                            dirs[d++] = rfl;
                        else
                            files[f++] = rfl;
                    }
                }
                // Sorting only the filled range keeps the trailing nulls out of the comparison;
                // the order comes from FileItem's natural ordering.
                Arrays.sort(dirs, 0, d);
                Arrays.sort(files, 0, f);

                for (int inx2 = 0; inx2 < d; inx2++) {
                    FileItem fe = dirs[inx2];
                    switch (pageType) {
                        case 0:
                            // Directories pass icon number 13, and files pass whatever getFileType
                            // returns for their name. The compact row later relies on 13 to
                            // recognize a directory.
                            writeDetailedRow(page, fe, 13, index++, dirFirst);
                            break;
                        case 1:
                            writeCompactRow(fe, 13, index++);
                            break;
                        case 2:
                            writeTreeRow(page, fe, 13);
                            break;
                    }
                    // dirFirst and fileFirst mark the first row of each group within one root; the
                    // detailed row adds a spacing entity only there.
                    dirFirst = false;
                }

                for (int inx2 = 0; inx2 < f; inx2++) {
                    FileItem fe = files[inx2];
                    switch (pageType) {
                        case 0:
                            writeDetailedRow(page, fe, super.getFileType(fe.name), index++, fileFirst);
                            break;
                        case 1:
                            writeCompactRow(fe, super.getFileType(fe.name), index++);
                            break;
                        case 2:
                            writeTreeRow(page, fe, super.getFileType(fe.name));
                            break;
                    }

                    fileFirst = false;
                }
                bodyBuffer.append("</table>");
            }
        }
        bodyBuffer.append("</div>");
    }

    /**
     * Registers the link, then builds cells whose click handlers call page script functions with
     * the row index. pageType actually receives the page number. On page 1 a directory's icon cell
     * calls or(index), while files and every icon on page 2 call url(index).
     */
    private final void writeDetailedRow(int pageType, // TREE or LIST
            FileItem fe, int icon, int index, boolean first) {
        String name = fe.name;
        // '#' becomes %23 so it is not read as a fragment marker when the link is followed.
        appendLink(replaceChars(name, '#', "%23"));
        // Only '<' is escaped for display; the rest of the name is inserted as is.
        String shortName = replaceChars(name, '<', "&lt;");

        bodyBuffer.append("<tr onMouseOver=over(this,").append(index).append("); onMouseOut=out(this)>");
        // A directory gets a trailing '/' on its links element and an "ls" cell calling ls(index).
        // A file gets an empty cell so the columns still line up.
        if (fe.directory) {
            linksBuffer.append('/');
            bodyBuffer.append("<td class=ls onClick=ls(").append(index).append(")>ls");
            if (first)
                bodyBuffer.append("&nbsp;");
        }
        else
            bodyBuffer.append("<td>");

        bodyBuffer.append("</td>");
        if (pageType == 1)
            bodyBuffer.append("<td onClick=").append(fe.directory ? "or" : "url").append('(').append(index)
                    .append(")>");
        else
            bodyBuffer.append("<td onClick=url(").append(index).append(")>");

        bodyBuffer.append("<img src=http://www.assets.example/WebAssistant/img/").append(icon).append(".gif>");
        if (first)
            bodyBuffer.append("&nbsp;");

        bodyBuffer.append("</td><td class=l nowrap onClick=url(").append(index).append(")>")
                .append(shortName).append("</td><td class=d nowrap onClick=url(").append(index)
                .append(")>");
        // The size appears only when positive; the date always follows after a space.
        if (fe.size > 0)
            bodyBuffer.append(fe.size);

        bodyBuffer.append(' ').append(fe.date).append("</td></tr>");
    }

    /**
     * Writes the same links element as the detailed row, but renders javaScript: anchors that
     * carry a status handler showing the name plus '/'. A directory is recognized by icon 13 here,
     * not by fe.directory.
     */
    private final void writeCompactRow(FileItem fe, int icon, int index) {
        String name = fe.name;
        appendLink(replaceChars(name, '#', "%23"));
        if (icon == 13)
            linksBuffer.append('/');

        name = replaceChars(name, '<', "&lt;");
        bodyBuffer.append("<tr>");
        // The status text uses the already '<'-escaped name, and single quotes get a backslash so
        // the handler's quoted string is not cut short.
        String status = new StringBuffer(" onMouseOver=\"status='")
                .append(replaceChars(name, '\'', "\\'"))
                .append("/'; return true;\"").toString();
        if (icon == 13)
            bodyBuffer.append("<td nowrap><a class=ls href=javaScript:ls(").append(index).append(')')
                    .append(status)
                    .append(">ls&nbsp;</a></td><td><a href=javaScript:or(").append(index).append(')').append(
                    status).append("><img src=http://www.assets.example/WebAssistant/img/").append(icon)
                    .append(".gif border=0></a></td>");
        else
            bodyBuffer.append("<td></td><td><a href=javaScript:url(").append(index).append(')').append(
                    status).append("><img src=http://www.assets.example/WebAssistant/img/").append(icon)
                    .append(".gif border=0></a></td>");

        bodyBuffer.append("<td nowrap><a href=javaScript:url(").append(index).append(')').append(status)
                .append(">&nbsp;").append(name).append("</a></td><td nowrap align=right>&nbsp;<code>");
        if (fe.size > 0)
            bodyBuffer.append(fe.size);

        bodyBuffer.append(' ').append(fe.date).append("</code></td></tr>");
    }

    /**
     * Plain row without script calls; links are relative hrefs built from the name, so they
     * resolve against the current page address. pageType receives the page number. Only page 3
     * targets the '_main' frame and sends a directory's "ls" link to treeie; other pages send it
     * to ls.
     */
    private final void writeTreeRow(int pageType, FileItem fe, int icon) {
        String name = fe.name;
        // Inside single-quoted href values, '#' becomes %23 and '\'' becomes %27, so a name can
        // neither end the attribute nor start a fragment.
        String link = replaceChars(replaceChars(name, '#', "%23"), '\'', "%27");
        String shortName = replaceChars(name, '<', "&lt;");
        bodyBuffer.append("<tr>");
        if (3 == pageType) {
            if (icon == 13)
                bodyBuffer.append("<td nowrap><a class=ls href='").append(link)
                        .append("/treeie'>ls&nbsp;</a></td>")
                        .append("<td><a href='").append(link).append("/' target='_main'>")
                        .append("<img src=http://www.assets.example/WebAssistant/img/").append(icon)
                        .append(".gif border=0></a></td><td nowrap><a href='").append(link).append(
                        "/' target='_main'>&nbsp;").append(shortName).append("</a></td>");
            else
                bodyBuffer.append("<td></td><td><a href='").append(link).append(
                        "' target='_main'><img src=http://www.assets.example/WebAssistant/img/").append(icon)
                        .append(".gif border=0></a></td><td nowrap><a href='").append(link).append(
                        "' target='_main'>&nbsp;").append(shortName).append("</a></td>");

        }
        else if (icon == 13)
            bodyBuffer.append("<td nowrap><a class=ls href='").append(link).append("/ls'>ls&nbsp;</a></td>")
                    .append("<td><a href='").append(link).append("/'>")
                    .append("<img src=http://www.assets.example/WebAssistant/img/").append(icon).append(
                    ".gif border=0></a></td><td nowrap><a href='").append(link).append("/'>&nbsp;")
                    .append(shortName)
                    .append("</a></td>");
        else
            bodyBuffer.append("<td></td><td><a href='").append(link).append(
                    "'><img src=http://www.assets.example/WebAssistant/img/").append(icon).append(
                    ".gif border=0></a></td><td nowrap><a href='").append(link).append("'>&nbsp;").append(
                    shortName).append("</a></td>");

        // The size appears only when positive, followed by two spaces and the date.
        bodyBuffer.append("<td nowrap align=right>&nbsp;<code>");
        if (fe.size > 0)
            bodyBuffer.append(fe.size);

        bodyBuffer.append("  ").append(fe.date).append("</code></td></tr>");
    }

    /**
     * Writes one row per mirrored domain folder. link is the full target, scheme is the text shown
     * before the host (empty for plain http), host is shown in bold, and port carries the suffix
     * plus any port. The three renderings are scripted detailed, scripted compact (browser check
     * true) and plain links. In every one, rowStyle becomes the row's class.
     */
    private final void writeLinkRow(int page, String link, String scheme, String host, String port,
            String lastModyified, int index, boolean first) {
        if (settings.javaScript) {
            // The link plus '/' is appended without escaping as the next links element; the index
            // passed in must match this position.
            linksBuffer.append("',\n'").append(link).append("/");
            if (!context.isBrowser(1)) {
                // detailed row with mouse handlers
                bodyBuffer.append("<tr class=").append(rowStyle).append(
                        " onMouseOver=over(this,").append(
                        index).append(
                        "); onMouseOut=out(this)><td class=ls onClick=ls(").append(
                        index).append(")>ls");
                if (first)
                    bodyBuffer.append("&nbsp;");

                bodyBuffer.append("</td>");
                String onClick = new StringBuffer("onClick=url(").append(index).append(")").toString();
                // On page 2 the icon cell calls url(index), and on page 1 it calls or(index). Page
                // 3 instead wraps icon and text in anchors aimed at the '_main' frame.
                if (page == 2 || page == 1) {
                    if (page == 2)
                        bodyBuffer.append("<td ").append(onClick).append(">");
                    else if (page == 1)
                        bodyBuffer.append("<td onClick='or(").append(index).append(")'>");

                    bodyBuffer.append("<img src=http://www.assets.example/WebAssistant/img/")
                            .append(13).append(".gif>");
                    if (first)
                        bodyBuffer.append("&nbsp;");

                    bodyBuffer.append("</td>");
                    bodyBuffer.append(new StringBuffer("<td ").append(onClick).append(" class=sub>")
                            .toString()).append(
                            scheme).append(new StringBuffer("</td><td ").append(onClick).append("><b>")
                            .toString())
                            .append(host).append("</b>").append(port).append("</td>");
                }
                else {
                    bodyBuffer.append("<td onClick=or(").append(index).append(")><a href='").append(link)
                            .append("' target='_main'><img src=http://www.assets.example/WebAssistant/img/")
                            .append(
                                    13).append(".gif>");

                    if (first)
                        bodyBuffer.append("&nbsp;");

                    bodyBuffer.append("</a></td><a href='").append(link).append("' target='_main'>");

                    bodyBuffer.append("<td class=sub>").append(scheme).append("</td><td nowarp><b>")
                            .append(host).append(
                            "</b>").append(port).append("</td></a>");
                }

                bodyBuffer.append("<td class=d nowrap>").append(lastModyified).append("</td></tr>");
                return;
            }
            // Compact variant: the same status string is reused on every anchor, so hovering any
            // cell shows scheme, host and port.
            bodyBuffer.append("<tr class=").append(rowStyle).append(">");
            StringBuffer statusBuffer = new StringBuffer(100);
            statusBuffer.append(" onmouseover=\"status='").append(scheme).append(host).append(port).append(
                    "/';").append("return true;\"");
            // An empty scheme becomes a non-breaking space so its cell keeps content. The detailed
            // branch returns before this point and leaves that cell empty.
            if ("".equals(scheme))
                scheme = "&nbsp;";

            bodyBuffer.append("<td nowrap><a class=ls href=javaScript:ls(").append(index).append(')')
                    .append(statusBuffer).append(">ls&nbsp;</a>")
                    .append("<a href=javaScript:or(")
                    .append(index).append(')').append(statusBuffer).append(
                    "><img src=http://www.assets.example/WebAssistant/img/").append(13).append(
                    ".gif border=0>&nbsp;</a></td><td nowrap align=right><a href=javaScript:url(").append(
                    index).append(
                    ')').append(statusBuffer).append('>').append(scheme).append(
                    "</a></td><td nowrap><a href=javaScript:url(").append(index).append(')').append(
                    statusBuffer).append(
                    "><b>").append(host).append("</b>").append(port).append(
                    "</a></td><td nowrap align=right>&nbsp;<code>").append(lastModyified).append(
                    "</code></td></tr>");
            return;

        }
        // Without scripting, every anchor uses link directly. Page 3 targets '_main' and points
        // its "ls" link at treeie; other pages point it at ls.
        bodyBuffer.append("<tr class=").append(rowStyle).append('>');

        if ("".equals(scheme))
            scheme = "&nbsp;";

        if (page == 3)
            bodyBuffer.append("<td nowrap><a class=ls href='").append(link).append("/treeie'>ls&nbsp;</a>")
                    .append("<a href='")
                    .append(link).append("' target='_main'><img src=http://www.assets.example/WebAssistant/img/")
                    .append(
                            13).append(".gif border=0>&nbsp;</a></td><td nowrap align=right>")
                    .append("<a href='").append(
                            link).append("' target='_main'>").append(
                            scheme).append("</a></td><td nowrap><a href='").append(link)
                    .append("' target='_main'><b>").append(host).append("</b>").append(port)
                    .append("</a></td>");
        else
            bodyBuffer.append("<td nowrap><a class=ls href='").append(link).append("/ls'>ls&nbsp;</a>")
                    .append(
                            "<a href='")
                    .append(link).append("'><img src=http://www.assets.example/WebAssistant/img/").append(
                            13).append(".gif border=0>&nbsp;</a></td><td nowrap align=right>")
                    .append("<a href='").append(
                            link).append("'>").append(
                            scheme).append("</a></td><td nowrap><a href='").append(link)
                    .append("'><b>").append(host).append("</b>")
                    .append(port).append("</a></td>");

        bodyBuffer.append("<td nowrap align=right>&nbsp;<code>").append(lastModyified).append(
                "</code></td></tr>");
    }

    /**
     * List page (page 2). At the "ls" host it lists the mirrored domain folders of every root;
     * elsewhere it lists the requested path. The event is logged first, and the title, script text
     * and links element 0 are set before the body writers run.
     */
    private final void writeListPage() {
        context.logEvent(new StringBuffer(100).append("ls: ").append(request.getSpec()));
        if (request.isHost("ls")) {
            title = "ls: Root";
            jsBuffer.append(HtmlResources.getString(35));
            linksBuffer.append("");

            writeListHeader("");
            writeFolderEntries(2);
        }
        else {
            title = "ls: " + request.getProtocol()
                    + "://" + request.getHost() + request.getPath();

            jsBuffer.append(HtmlResources.getString(34));

            // For protocol 3, links element 0 is the fixed proxy prefix plus host, followed by the
            // path; for other protocols it is the path alone.
            if (request.isProtocol(3))
                linksBuffer.append("http://proxy.example.").append(request.getHost());
            linksBuffer.append(request.getPath());

            // The header's cd.. link is parent plus "ls". At path "/" that gives the root listing;
            // deeper it gives "../ls", the parent folder's listing.
            if (request.isPath("/"))
                writeListHeader("http://");
            else
                writeListHeader("../");

            writeDirectories(2);
        }
        bodyBuffer.append(HtmlResources.getString(30));
    }

    /**
     * Tree page (page 1), built like the list page but with its own script text, header and
     * footer. Links element 0 is always just the path, with no proxy prefix.
     */
    private final void writeTreePage() {
        context.logEvent(new StringBuffer(100).append("tree: ").append(request.getSpec()));
        if (request.isHost("tree")) {
            title = "tree: Root";
            jsBuffer.append(HtmlResources.getString(37));
            linksBuffer.append("");

            writeTreeHeader("");
            writeFolderEntries(1);
        }
        else {
            title = "tree: " + request.getProtocol() + "://" + request.getHost() +
                    request.getPath();

            jsBuffer.append(HtmlResources.getString(36));
            linksBuffer.append(request.getPath());
            if (request.isPath("/"))
                writeTreeHeader("http://");
            else
                writeTreeHeader("../");

            writeDirectories(1);
        }
        bodyBuffer.append(HtmlResources.getString(31));
    }

    /**
     * Frame tree page (page 3): rows and header open their targets in the '_main' frame. Away from
     * the root, the title uses the request's target URL.
     */
    private final void writeTreeIePage() {
        context.logEvent(new StringBuffer(100).append("treeIE: ").append(request.getSpec()));
        if (request.isHost("treeie")) {
            title = "tree: Root";
            jsBuffer.append(HtmlResources.getString(39));
            linksBuffer.append("");

            writeTreeIeHeader("");
            writeFolderEntries(3);
        }
        else {
            title = "treeIE: " + request.getTargetUrl();

            jsBuffer.append(HtmlResources.getString(38));
            linksBuffer.append(request.getPath());
            if (request.isPath("/"))
                writeTreeIeHeader("http://");
            else
                writeTreeIeHeader("../");

            writeDirectories(3);
        }
        bodyBuffer.append(HtmlResources.getString(31));
    }

    /**
     * Page 1 builds the tree page, 2 the list page and 3 the frame tree page; any other value
     * writes no body and keeps the old title.
     */
    public final String buildPage(int page) {
        // The buffers are recreated on every call because the writers only append; reusing them
        // would repeat earlier output.
        jsBuffer = new StringBuffer(1000);
        linksBuffer = new StringBuffer(1000);
        bodyBuffer = new StringBuffer(32000);

        switch (page) {
            case 1:
                writeTreePage();
                break;
            case 2:
                writeListPage();
                break;
            case 3:
                writeTreeIePage();
                break;
        }
        StringBuffer sb = new StringBuffer(1000).append("<html><head><title>").append(title).append(
                "</title>");

        // linksBuffer already starts with element 0, and each row added its own separator, so
        // wrapping it in "new Array('" and "');" balances the quotes. Script parts appear only
        // with scripting on, matching the row writers, which only then fill links.
        if (settings.javaScript)
            sb.append(HtmlResources.getString(33)).append(jsBuffer.toString()).append(" var links= new Array('").append(linksBuffer)
                    .append("');")
                    .append(HtmlResources.getString(40)).append(HtmlResources.getString(41));

        // A further resource string is appended in every mode before the head closes. The body is
        // taken as built, with the page writer's footer already at its end.
        sb.append(HtmlResources.getString(32))
                .append("</head><body>").append(bodyBuffer);
        return sb.toString();
    }

    /**
     * Each configured root holds host folders, and each host folder holds domain entries; every
     * domain entry becomes one link row whose address is rebuilt from the names. The filter works
     * as in writeDirectories but on raw host folder names. entryIndex numbers rows across all
     * roots.
     */
    private final void writeFolderEntries(int page) {
        String filter = getFilter();
        boolean prefixFilter = false;
        if (null != filter) {
            filter = filter.trim();
            if (filter.length() == 0)
                filter = null;
            else if (filter.charAt(0) == '*') {
                filter = filter.substring(1);
                if (filter.length() == 0)
                    filter = null;
                else
                    bodyBuffer.append("<br>").append(TextResources.lookupDefault(412))
                            .append(replaceChars(filter, '<', "&lt;"));
                prefixFilter = true;
            }
            else {
                bodyBuffer.append("<br>").append(TextResources.lookupDefault(412))
                        .append(replaceChars(filter, '<', "&lt;"));
                prefixFilter = false;
            }
        }
        bodyBuffer.append("<div class='body'>");
        int entryIndex = 1;
        for (int inx = 0; inx < settings.hostList.length; inx++) {
            boolean first = true;
            String root = settings.hostList[inx];
            File rootFolder = new File(root);
            // A root that is not a directory only receives a closing table tag and is skipped.
            if (!rootFolder.isDirectory()) {
                bodyBuffer.append("</table>");
                continue;
            }

            bodyBuffer.append("<div class='dir' nowrap>").append(root)
                    .append("</div><table border='0' cellpadding='0' cellspacing='0'>");
            String[] hostEntries = rootFolder.list();
            int full = hostEntries.length;
            // Host folders are sorted by name; domain entries keep whatever order File.list
            // returns, which Java does not specify.
            Arrays.sort(hostEntries);

            for (int hostIndex = 0; hostIndex < full; hostIndex++) {
                String host = hostEntries[hostIndex];

                // evaluate filter
                if (!(null == filter || (!prefixFilter && host.startsWith(filter)) ||
                        (prefixFilter && host.indexOf(filter) != -1)))
                    continue;

                // root + host is plain concatenation, so a root needs its trailing separator for
                // this to point inside it.
                File hostFolder = new File(root + host);
                if (!hostFolder.isDirectory())
                    continue;

                // rowStyle flips once per host folder, so all rows of one host share a class and
                // neighbouring hosts alternate. The field is never reset, so the starting value
                // carries over from earlier pages built on this instance.
                rowStyle = 'w' == rowStyle ? 'g' : 'w';

                String[] domainEntries = hostFolder.list();
                int full2 = domainEntries.length;
                for (int diInx = 0; diInx < full2; diInx++) {
                    String dom = domainEntries[diInx];
                    // possible subpath
                    File domainFolder = new File(root + host + '/' + dom);
                    if (!domainFolder.isDirectory())
                        continue;
                    // found domain folder
                    final int HTTP_PORT = 80;
                    final int FTP_PORT = 21;
                    final int HTTPS_PORT = 443;
                    int defaultPort;
                    int protocolType;
                    String prot;
                    int index;
                    // An entry "proto,rest" names its protocol before the last comma. ftp uses
                    // port 21, https uses 443, and any other protocol skips the entry. Without a
                    // comma the entry is http on 80. protocolType records 1, 3 or 0 respectively.
                    if ((index = dom.lastIndexOf(',')) != -1) {
                        // protocol prefix in front of the comma
                        prot = dom.substring(0, index);
                        dom = dom.substring(index + 1);
                        if ("ftp".equals(prot)) {
                            defaultPort = FTP_PORT;
                            protocolType = 1;
                        } else if ("https".equals(prot)) {
                            defaultPort = HTTPS_PORT;
                            protocolType = 3;
                        }else
                            continue;
                    }
                    else {
                        // default: http on the standard port
                        prot = "http";
                        defaultPort = HTTP_PORT;
                        protocolType = 0;
                    }

                    String subdomain;
                    int port;
                    String portStr;
                    // When holdsPorts returns true, the whole entry is read as a port number,
                    // falling back to the default port if it does not parse. In that case nothing
                    // is shown after the host except a non-default port.
                    if (holdsPorts(host, dom)) {
                        // entry holds only the port
                        subdomain = "";
                        try {
                            port = Integer.parseInt(dom);
                        }
                        catch (Exception e) {
                            port = defaultPort;
                        }
                        portStr = "";
                    }
                    else {
                        // entry holds subdomain, domain suffix and optional port
                        final String fullDomain;
                        // Everything up to and including the last dot is the subdomain, and the
                        // rest is the suffix. Example: host folder "b" with entry "a.c:8080" gives
                        // subdomain "a." and suffix "c:8080".
                        if ((index = dom.lastIndexOf('.')) != -1) {
                            subdomain = dom.substring(0, index + 1);
                            fullDomain = dom.substring(index + 1);
                        }
                        else {
                            subdomain = "";
                            fullDomain = dom;
                        }
                        // The suffix is decoded and prefixed with '.', and a ':' splits off the
                        // port. In the example this gives portStr ".c" and port 8080. An
                        // unparsable port keeps the default and leaves the colon text inside
                        // portStr.
                        portStr = new StringBuffer(".").append(super.decodeUrl(fullDomain)).toString();
                        index = portStr.indexOf(':');
                        if (index == -1)
                            port = defaultPort;
                        else {
                            try {
                                port = Integer.parseInt(portStr.substring(index + 1));
                                portStr = portStr.substring(0, index);
                            }
                            catch (Exception e) {
                                port = defaultPort;
                            }
                        }
                    }
                    // Only a non-default port is written back. In the example, 8080 differs from
                    // 80, so portStr becomes ".c:8080" and the link is http, "://" and a.b.c:8080.
                    if (defaultPort != port)
                        portStr = new StringBuffer().append(portStr).append(":").append(port).toString();

                    String link = new StringBuffer(prot).append("://").append((subdomain + host + portStr).trim()).toString();
                    // Non-http entries show their protocol and "://" before the subdomain in the
                    // scheme column. For https, the link is rebuilt on the fixed http proxy prefix
                    // instead of the https scheme.
                    if (protocolType != 0) {
                        if (protocolType == 3)
                            link = new StringBuffer("http://proxy.example.").append((subdomain + host + portStr).trim()).toString();
                        subdomain = prot + "://" + subdomain;
                    }
                    // The date column is the domain folder's modification time in FileItem's date
                    // format; first is true only for the first row of each root.
                    writeLinkRow(page, link, subdomain, host, portStr, FileItem.dateFormat.format(new Date(domainFolder.lastModified())), entryIndex++, first);
                    first = false;
                }
            }
            bodyBuffer.append("</table>");
        }
        bodyBuffer.append("</div>");
    }

    /**
     * Header bar of the list page; parent is "" at the root and otherwise the prefix for the cd..
     * link. Away from the root the bar also gets cd.., index and root-listing links.
     */
    private final void writeListHeader(String parent) {
        bodyBuffer
                .append("<table bgcolor='#990000' border='0' cellpadding='0' cellspacing='0' width='100%'><tr>")
                .append("<td width='100%' nowrap><div class='head'>");

        String prefix;
        if ("".equals(parent))
            prefix = "http://";
        else {
            bodyBuffer.append("<a href='").append(parent)
                    .append("ls'><img src='http://www.assets.example/WebAssistant/img/29.gif' border='0' alt='cd..'></a>&nbsp;")
                    .append("<a href='./'><img src='http://www.assets.example/WebAssistant/img/1.gif' border='0' alt='index.html'></a>&nbsp;")
                    .append("<a href='http://ls'><img src=http://www.assets.example/WebAssistant/img/33.gif border='0' alt='root'></a>&nbsp;");
            prefix = "";
        }

        if (settings.javaScript)
            bodyBuffer.append("<a href=javaScript:tree('").append(prefix)
                    .append("'); onmouseover=\"self.status='tree'; return true;\">")
                    .append(
                            "<img src='http://www.assets.example/WebAssistant/img/28.gif' border='0' alt='tree'></a>&nbsp;")
                    .append(
                            "<a href=javaScript:location.reload() onmouseover=\"window.status='Reload'; return true;\">")
                    .append("<img src='http://www.assets.example/WebAssistant/img/38.gif' border='0' alt='reload'></a>");

        // The history, local and error log links are written in every case.
        bodyBuffer.append("</div></td><td nowrap>")
                .append(
                        "<a class='s' href='http://www.assets.example/WebAssistant/logFile/HistoryWWW.html'>History</a>&nbsp;")
                .append(
                        "<a class='s' href='http://www.assets.example/WebAssistant/logFile/HistoryLocal.html'>Local</a>&nbsp;")
                .append(
                        "<a class='s' href='http://www.assets.example/WebAssistant/logFile/HistoryErr.html'>Error</a>&nbsp;&nbsp;&nbsp;</td></tr></table>");
    }

    /**
     * Header for the tree page. Away from the root, cd.. goes to parent plus "tree" and the index
     * link goes through the script's link function. The next and back buttons and the empty
     * placeholder elements are always written.
     */
    private final void writeTreeHeader(String parent) {
        bodyBuffer
                .append("<table bgcolor='#990000' border='0' cellpadding='0' cellspacing='0' width='100%'><tr><td width='100%' nowrap><div class='head'>");
        if (!"".equals(parent))
            bodyBuffer.append("<a href='").append(parent).append("tree'>")
                    .append("<img src='http://www.assets.example/WebAssistant/img/29.gif' border='0' alt='cd..'></a>&nbsp;")
                    .append("<a href=javaScript:link('./')>")
                    .append("<img src='http://www.assets.example/WebAssistant/img/1.gif' border='0' alt='index.html'></a>&nbsp;")
                    .append("<a href='http://tree'><img src=http://www.assets.example/WebAssistant/img/33.gif border='0' alt='root'></a>&nbsp;");

        if (settings.javaScript)
            bodyBuffer
                    .append("<a href=javaScript:location.reload() onmouseover=\"window.status='Reload'; return true;\">")
                    .append(
                            "<img src='http://www.assets.example/WebAssistant/img/38.gif' border='0' alt='reload'></a>");

        bodyBuffer
                .append("&nbsp;&nbsp;<a href=javascript:next()><img src='http://www.assets.example/WebAssistant/img/18.gif' border='0' alt='next'></a>")
                .append(
                        "&nbsp;&nbsp;<a href=javascript:back()><img src='http://www.assets.example/WebAssistant/img/17.gif' border='0' alt='back'></a>&nbsp;&nbsp;")
                .append("<div id='MSdatei'> <layer id='NSdatei'></layer></div></div></td></tr></table>");
    }

    /**
     * Header for the frame tree page. cd.. goes to parent plus "treeie", and the index link opens
     * in '_main'. Unlike the list header, this bar has no log links.
     */
    private final void writeTreeIeHeader(String parent) {
        bodyBuffer.append(
                "<table bgcolor='#990000' border='0' cellpadding='0' cellspacing='0' width='100%'><tr>")
                .append("<td width='100%' nowrap><div class='head'>");
        if (!"".equals(parent))
            bodyBuffer.append("<a href='").append(parent).append("treeie'>")
                    .append("<img src='http://www.assets.example/WebAssistant/img/29.gif' border='0' alt='cd..'></a>&nbsp;")
                    .append(
                            "<a href='./' target='_main'><img src='http://www.assets.example/WebAssistant/img/1.gif' border='0' alt='index.html'></a>&nbsp;")
                    .append(
                            "<a href='http://treeie'><img src=http://www.assets.example/WebAssistant/img/33.gif border='0' alt='root'></a>&nbsp;");

        if (settings.javaScript)
            bodyBuffer
                    .append("<a href=javaScript:location.reload() onmouseover=\"window.status='Reload'; return true;\">")
                    .append(
                            "<img src='http://www.assets.example/WebAssistant/img/38.gif' border='0' alt='reload'></a>");

        bodyBuffer.append("</div></td></tr></table>");
    }
}
