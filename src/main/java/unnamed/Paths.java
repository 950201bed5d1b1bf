/*
 * Builds relative folder paths that each end in the platform separator, so callers can append file
 * names directly; appFolder nests under baseFolder, and the four working folders nest under
 * appFolder.
 */
package unnamed;

import java.io.File;

public interface Paths {

    /**
     * Relative, so it resolves against the process's working directory.
     */
    public static final String baseFolder = (new StringBuffer()).append("vendor").append(File.separatorChar).append("www.de").append(File.separatorChar).toString();
    /**
     * Must stay after baseFolder, since its initializer reads that field.
     */
    public static final String appFolder = (new StringBuffer()).append(baseFolder).append("WebAssistant").append(File.separatorChar).toString();
    public static final String programFolder = (new StringBuffer()).append(appFolder).append("Program").append(File.separatorChar).toString();
    public static final String logFolder = (new StringBuffer()).append(appFolder).append("logFile").append(File.separatorChar).toString();
    public static final String updateFolder = (new StringBuffer()).append(appFolder).append("update").append(File.separatorChar).toString();
    public static final String mirrorFolder = (new StringBuffer()).append(appFolder).append("mirror").append(File.separatorChar).toString();

}
