/*
 * Appends crawl history to three plain-text files under the log folder: fetched web URLs, locally
 * served URLs and failures. Each record line starts with a one-letter tag ('d' date stamp, 'u'
 * URL, 'f' file path, 'b' request, 's' response, 't' extra text). Each file is opened in append
 * mode and closed on every write. The constructor stamps each enabled file once, and clearLog
 * deletes a file and stamps it again.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * The three append methods are synchronized on this instance, so records from concurrent crawl
 * threads do not interleave; ensureLogFile and clearLog are not synchronized.
 */
public class HistoryLog {

    public Settings settings;
    public MainFrame logger;


    public HistoryLog(Settings settings_, MainFrame logger_) {
        logger = logger_;
        settings = settings_;

        ensureLogFile("HistoryWWW");
        ensureLogFile("HistoryLocal");
        ensureLogFile("HistoryErr");
    }


    /**
     * Writes a multi-line record for the thread's current URL: a 'u' line, an optional 'f' line,
     * then the request and response as HTML after 'b' and 's'. Example with no request: u<url>,
     * then 'bServer not found' and an empty 's' line. Write failures are reported to the thread's
     * log, not thrown.
     */
    public final synchronized void logError(CrawlThread thread, String filePath) {
        HttpMessage message;
        BufferedWriter fileWriter;

        if (settings.logErr) {
            try {
                StringBuffer buff = new StringBuffer(500).append('u')
                        .append(thread.currentUrl.getSpec()).append('\n');

                if (filePath != null) {
                    buff.append('f').append(filePath).append('\n');
                }

                if ((message = thread.request) != null) {
                    buff.append('b');
                    message.writeHtml(buff);
                    buff.append('\n');

                    // A response is looked at only when a request exists, so a missing request
                    // hides any response.
                    if ((message = thread.response) != null) {
                        buff.append('s');
                        message.writeHtml(buff);
                        buff.append('\n');
                    } else {
                        buff.append("sno response\n");
                    }
                } else {
                    buff.append("bServer not found\ns\n");
                }

                (fileWriter = new BufferedWriter(new FileWriter((new StringBuffer()).append(Settings.baseDirectory).append(Paths.logFolder)
                        .append("HistoryErr").toString(), true))).write(buff.toString());

                fileWriter.close();
            } catch (Exception e) {
                thread.logMessage("", TextResources.lookupDefault(19));
            }
        }
    }


    /**
     * Takes a log name with a three-character suffix, e.g. 'HistoryErr' plus three characters, and
     * strips the suffix. For one of the three known names it deletes the file and writes a fresh
     * date stamp. The page URL is returned for any name; a name shorter than three characters
     * throws.
     */
    public final String clearLog(final String logType_) {
        final String logType = logType_.substring(0, logType_.length() - 3);

        if ("HistoryWWW".equals(logType)
                || "HistoryLocal".equals(logType)
                || "HistoryErr".equals(logType)) {
            (new File((new StringBuffer()).append(Settings.baseDirectory).append(Paths.logFolder)
                    .append(logType).toString())).delete();

            // ensureLogFile writes the stamp only if that log's setting is on, so with logging off
            // the file stays absent.
            ensureLogFile(logType);
        }

        return (new StringBuffer()).append("http://www.vendor.example/WebAssistant/logFile/")
                .append(logType).append(".html").toString();
    }


    public final synchronized void logLocal(CrawlThread thread) {
        FileWriter fileWriter;

        if (settings.logLocal) {
            try {
                (fileWriter = new FileWriter((new StringBuffer()).append(Settings.baseDirectory)
                        .append(Paths.logFolder).append("HistoryLocal").toString(), true)).write(
                        (new StringBuffer()).append('u').append(thread.currentUrl.getSpec()).append('\n').toString());

                fileWriter.close();
            } catch (Exception e) {
                thread.logMessage("", TextResources.lookupDefault(18));
            }
        }
    }


    /**
     * Writes 'u<url>' then a 't' line holding log_, which may be empty but not null. Unlike the
     * other two appenders it checks no setting flag.
     */
    public final synchronized void logWww(CrawlThread thread, String log_) {
        FileWriter fileWriter;

        try {
            (fileWriter = new FileWriter((new StringBuffer()).append(Settings.baseDirectory).append(Paths.logFolder)
                    .append("HistoryWWW").toString(), true)).write(
                    (new StringBuffer()).append('u').append(thread.currentUrl.getSpec()).append("\nt").toString());

            if (log_.length() > 0) {
                fileWriter.write(log_);
            }

            fileWriter.write('\n');
            fileWriter.close();
        } catch (Exception e) {
            thread.logMessage("", TextResources.lookupDefault(17));
        }
    }


    /**
     * Creates the log folder if needed and appends a 'd' date-stamp line ending in CRLF, but only
     * for a known name whose setting is on; other names do nothing. Failures go to the frame's
     * error log.
     */
    public final void ensureLogFile(String logType) {
        String dateStamp;
        FileWriter fileWriter;

        if (("HistoryWWW".equals(logType) && settings.logWww)
                || ("HistoryLocal".equals(logType) && settings.logLocal)
                || ("HistoryErr".equals(logType) && settings.logErr)) {
            try {
                (new File((new StringBuffer()).append(Settings.baseDirectory).append(Paths.logFolder).toString())).mkdirs();
                dateStamp = (new StringBuffer()).append('d').append(Settings.currentDateStamp()).append("\r\n").toString();

                (fileWriter = new FileWriter((new StringBuffer()).append(Settings.baseDirectory).append(Paths.logFolder)
                        .append(logType).toString(), true)).write(dateStamp);

                fileWriter.close();
            } catch (Exception e) {
                logger.appendErrLog((new StringBuffer()).append(TextResources.lookupDefault(16)).append(e).append("\n").toString());
            }
        }
    }

}
