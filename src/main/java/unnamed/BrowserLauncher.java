package unnamed;

/**
 * Opens URLs in a web browser: the program set as browser path, or else the system's browser.
 */
public class BrowserLauncher {
    /**
     * Operating system from os.name: 2 Windows, 1 Mac OS, 0 any other system.
     */
    public static int osCode = osCodeOf(System.getProperty("os.name", ""));

    private static int osCodeOf(String name) {
        if (name.startsWith("Windows"))
            return 2;
        if (name.startsWith("Mac"))
            return 1;
        return 0;
    }

    /**
     * Runs browserPath with the URL as its argument when a path is set; otherwise hands the URL to
     * the system. Failures go to the error console.
     */
    public static void openBrowser(String browserPath, String url) {
        String[] command;
        if (browserPath != null && browserPath.length() > 0)
            command = new String[] {browserPath, url};
        else if ((osCode & 2) == 2)
            command = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
        else if ((osCode & 1) == 1)
            command = new String[] {"open", url};
        else
            command = new String[] {"xdg-open", url};
        try {
            Runtime.getRuntime().exec(command);
        } catch (Exception e) {
            TextResources.printError(command[0] + " " + url + "\r\n" + e);
        }
    }
}
