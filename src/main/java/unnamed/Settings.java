/*
 * Holds one shared configuration object whose public fields are read directly by the proxy, crawl
 * and log classes, plus static language, locale and date-format state. Some fields are derived
 * from others: timeout, markLocalLinks, activeLocalLinkStyle and spanTag are recomputed by the
 * update methods, which initialize and normalizeHostList call after raw values change. The
 * language setter replaces the static formats, sets the JVM default locale and asks the frame to
 * refresh.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Settings
        implements ConfigValues {

    /**
     * Root for all data folders and the entry that every normalized host list contains.
     */
    public static String baseDirectory;

    public HtmlResources htmlResources;
    public LicenseManager licenseManager;
    public CacheManager linkQueue;
    public TaskRegistry taskRegistry;
    public HistoryLog historyLog;

    public static MainFrame listener = null;

    /**
     * Cleared by EvaluationConnection, which shares this object across proxy connections.
     */
    public boolean evaluationCheck = false;
    public SecureServer secureServer;

    public boolean checkUpdates = true;

    public String proxyHost = null;

    public boolean online = false;

    /**
     * Values are in milliseconds: 6 hours is 21,600,000 for HTML pages, and 12 hours 5 minutes is
     * 43,500,000 for other types. timeout holds the smaller of the two and is set by
     * updateTimeout.
     */
    public long cacheTimeLimit = 6 * 60 * 60 * 1000,
            maxCacheAge = 12 * 60 * 60 * 1000 + 5 * 60 * 1000,
            timeout;

    public boolean mirrorIndex = true;

    public boolean logEnabled = false;
    public boolean bottomEnabled = false;
    public boolean showInLog = true,
            showOutLog = true,
            showErrLog = true;

    public boolean verbose = false;

    public boolean followLinks = true;

    public boolean sendReferer = true;
    public boolean closeOnExit = true;

    public static int language = 0;
    public static Locale locale = Locale.ENGLISH;
    /**
     * Replaced with locale-specific instances by setLanguage.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MMM dd"),
            timeFormat = new SimpleDateFormat("HH:mm");
    public int lsPageType = 0;
    public boolean javaScript = false;

    public boolean debugEnabled = false;
    public static int fontSize = 12;

    public boolean ieSearchWindow = false;
    public String searchUrl = "http://ie.search.msn.com/de/srchasst/srchasst.htm";

    public boolean useProxy = false;
    public int proxyPort = 8080;

    public boolean logRequests = false;
    public int toolTipInitialDelay = 750,
            toolTipDismissDelay = 300000,
            toolTipReshowsDelay = 750;

    public boolean startAsIcon = false;
    public String userName = "";

    public int httpPort = 80,
            httpVersion = 1,
            logLevel = 0,
            userAgentMode = 2,
            referer = 0;
    public boolean appendAgentName = true;
    public String userAgentName = "MM3-WebAssistant";
    public boolean showStatus = true,
            honourReload = true,
            sendCookies = false;
    public boolean cookToServer = true,
            cookFromServer = true;
    public String password = "";

    public boolean useHttpsProxy = false;
    public String proxyHttpsHost = null;

    public int proxyHttpsPort = 443;
    public boolean httpsTransform = true,
            sslServerEnabled = true;

    public int sslServerPort = 8888;
    public boolean useFtpProxy = false;

    public String proxyFtpHost = null;
    public String ftpPassword = "";
    public int ftpPort = 21;

    public int ftpPasswordMode = 0;
    public String fontName = "";
    public int localLinkMode = 1,
            localLinkStyleMode = 0;

    public String localLinkStyle = "cursor:crosshair;background-color:#99cc66;",
            activeLocalLinkStyle;
    public boolean markLocalLinks;
    public int changeText = 1;
    public int blockedPageMode = 1,
            spanStyleMode = 0;

    public String spanStyle = "background-color:#99ccee;",
            spanTag;
    public int prefetchMax = 9,
            recursionDepth = 1,
            followScope = 0;
    public boolean allowAll = false,
            allowImages = false,
            allowPdf = false,
            allowZip = false,
            keepQueries = true;

    public int ignoreErrors = 0;
    /**
     * Arrays of names; normalizeHostList ensures hostList holds baseDirectory exactly once.
     */
    public String hostList[],
            excludeList[];
    public int maxRequests = 20;
    public boolean followRedirects = true,
            isRunning = false,
            zip = false;

    public ResourceSlots options = new ResourceSlots();

    public int notFoundMode = 1,
            maxDepth = 1;
    public boolean logWww = false,
            logLocal = false,
            logErr = false,
            cacheResults = true;
    public int autoUpdateMode = 0;

    public int mirrorFileNameMode = 0,
            fileCount = 0;

    public int accessIpFrom[] = null,
            accessIpTo[] = null;

    public static String browserPath = null;
    public boolean checkTime = true,
            browserStart = true;
    public String localUrl = "http://ls";

    public int pageCount = 0,
            pageLimit = 0,
            windowX = 0,
            windowY = 0,
            windowWidth = 70,
            windowHeight = 10,
            accessMode = 0;

    public String highlightStyle = "background-color:#FFFF99;";

    public boolean useSubfolder = false,
            sameHostOnly = false;
    /** The URL the tree applet listed last (null for the site list); browser.html starts the applet there. */
    public String url;


    /**
     * The timeout is derived before anything reads it, and the host list is reset to the base
     * directory alone.
     */
    public final void initialize() {
        updateTimeout();

        hostList = new String[1];
        hostList[0] = baseDirectory;

        updateLocalLinkFlag();
        updateLocalLinkStyle();
        updateSpanStyle();

        applySettings();

        options.filterEnabled = false;
        options.sessionCleanup = true;
    }


    public static String getFontSize() {
        return Integer.toString(fontSize);
    }


    /**
     * Example: buildUrl("evaluation.html") yields the site prefix followed by 'de/evaluation.html'
     * when language is 1 and 'en/evaluation.html' for any other value.
     */
    public static String buildUrl(String page_) {
        return (new StringBuffer(60)).append("http://www.vendor.example/WebAssistant/")
                .append(language == 1 ? "de" : "en")
                .append('/').append(page_).toString();
    }


    /**
     * Indexes the blankPair array by language; any exception, such as an index beyond its end,
     * yields en.
     */
    public static String getLanguageCode() {
        try {
            return blankPair[language];
        } catch (Exception e) {
            return "en";
        }
    }


    public final int getLanguage() {
        return language;
    }


    public static String formatDate(long date_) {
        return dateFormat.format(new Date(date_));
    }


    /**
     * Formats message 42 with the current date and time, both taken from one Date so they always
     * describe the same instant.
     */
    public static String currentDateStamp() {
        Date date;

        return TextResources.formatArgs(42, new String[]{
            dateFormat.format(date = new Date()),
            timeFormat.format(date),});
    }


    /**
     * Parsed as (!online && mode 1) || mode 2: mode 1 marks links only when offline, mode 2 always
     * marks them, and any other mode never does.
     */
    public final void updateLocalLinkFlag() {
        markLocalLinks = !online && localLinkMode == 1 || localLinkMode == 2;
    }


    public final void updateLocalLinkStyle() {
        activeLocalLinkStyle = localLinkStyleMode == 0
                ? "cursor:crosshair;background-color:#99cc66;"
                : localLinkStyle;
    }


    /**
     * Picks the smaller of the two ages; with the defaults that is 21,600,000.
     */
    public final void updateTimeout() {
        timeout = cacheTimeLimit < maxCacheAge
                ? cacheTimeLimit : maxCacheAge;
    }


    /**
     * With spanStyleMode 0 the result is <span style="background-color:#99ccee;">; other modes use
     * spanStyle as given.
     */
    public final void updateSpanStyle() {
        spanTag = (new StringBuffer(50)).append("<span style=\"")
                .append(spanStyleMode == 0 ? "background-color:#99ccee;" : spanStyle)
                .append("\">").toString();
    }


    public final void applySettings() {
        switch (accessMode) {
        }
    }


    /**
     * Only 1 is kept as is; any other new value is stored as 0 with English. A call with the
     * current value does nothing. Locale.setDefault changes the default for the whole JVM, and the
     * frame is refreshed only if a listener is set.
     */
    public static void setLanguage(final int language_) {
        if (language_ != language) {
            language = language_;

            switch (language) {
                case 1:
                    locale = Locale.GERMAN;
                    break;

                default:
                    language = 0;
                    locale = Locale.ENGLISH;
                    break;
            }

            Locale.setDefault(locale);
            dateFormat = new SimpleDateFormat("yyyy MMM dd", locale);
            timeFormat = new SimpleDateFormat("HH:mm", locale);

            try {
                if (listener == null) {
                    return;
                }

                listener.refreshLater();
            } catch (Exception e) {
            }
        }
    }


    /**
     * Trims the code; null or empty gives 0. de, it, fr, sp and pt map to 1, 2, 3, 4 and 5, and
     * anything else to 0; setLanguage keeps only 1.
     */
    public static int parseLanguage(final String code_) {
        String code = (code_ == null || (code = code_.trim()).length() <= 0)
                ? null : code;

        return "de".equals(code) ? 1
                : "fr".equals(code) ? 3
                : "it".equals(code) ? 2
                : "sp".equals(code) ? 4
                : "pt".equals(code) ? 5 : 0;
    }


    /**
     * Trims entries, drops null or empty ones, and folds every '.' or base-directory entry into
     * one baseDirectory at the first such position, appending it if none occur. Example: [" a.com
     * ", ".", "", base] becomes [a.com, base]. Other duplicates are kept. The derived values are
     * refreshed afterwards.
     */
    public final void normalizeHostList() {
        if (hostList != null && hostList.length != 0) {
            List<String> hosts = new ArrayList<String>(hostList.length);
            boolean baseFound = false;
            String entry;

            for (int idx = 0; idx < hostList.length; idx++) {
                if ((entry = hostList[idx]) != null && (entry = entry.trim()).length() > 0) {
                    // "." stands for the base directory, which is listed only once
                    if (!baseDirectory.equals(entry) && !".".equals(entry)) {
                        hosts.add(entry);
                    } else if (!baseFound) {
                        baseFound = true;
                        hosts.add(baseDirectory);
                    }
                }
            }

            if (!baseFound) {
                hosts.add(baseDirectory);
            }

            hostList = new String[hosts.size()];
            hosts.toArray(hostList);
        } else {
            hostList = new String[1];
            hostList[0] = baseDirectory;
        }

        updateTimeout();
        updateLocalLinkFlag();
        updateLocalLinkStyle();
        updateSpanStyle();
        applySettings();
    }


    public final String toString() {
        return "";
    }


    public static boolean isLanguage(int req) {
        return language == req;
    }

}
