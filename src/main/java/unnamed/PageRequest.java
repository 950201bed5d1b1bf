/*
 * Maps a proxied request onto a file under one of several local base directories. resolve returns
 * false when the host, sub-domain, path or file name matches a configured filter pattern.
 * Otherwise, with session cleanup on, it strips session markers and rewrites path segments, then
 * calls the base resolve and locate. locate searches the base directories for the path, or for a
 * default index file when there is no file name, skipping candidates that resolve outside their
 * base.
 */
package unnamed;

import java.io.File;
import java.io.IOException;

public class PageRequest extends RequestBase {
  public String[] baseDirs;
  public ResourceSlots config;

  /**
   * Set by matchesPattern on a hit; after a miss they keep earlier values.
   */
  public int matchedType;
  public int matchedIndex;

  public File file;
  public boolean directory = false;
  public boolean fileFound;

  /**
   * Searched from the last entry back, so index.html is tried first; entry 0 is also the fallback
   * name.
   */
  public static final String[] defaultIndexFiles = {
    "index.MM3.html",
    "index.shtml",
    "start.html",
    "start.htm",
    "welcome.html",
    "welcome.htm",
    "home.htm",
    "home.html",
    "index.htm",
    "index.html",
  };

  public static final int defaultIndexCount = defaultIndexFiles.length;

  public PageRequest(String url, String[] baseDirs, ResourceSlots config) throws Exception {
    super(url);
    this.baseDirs = baseDirs;
    this.config = config;
  }

  /**
   * Scans one type's patterns from last to first and records the first one contained in value.
   */
  private final boolean matchesPattern(String value, int type) {
    if (value != null) {
      for (int i = config.slots[type].length; --i >= 0; ) {
        if (value.indexOf(config.slots[type][i]) != -1) {
          matchedIndex = i;
          matchedType = type;
          return true;
        }
      }
    }
    return false;
  }

  private final boolean isSpecialRequest() {
    // Only applies when config exists and its filter is on. The || short-circuits, so matchedType
    // records the first slot type that hits, in the order 1, 0, 2, 3. The sub-domain gets a trailing '.'
    // before it is tested.
    if (config != null && config.filterEnabled && (matchesPattern(new StringBuffer().append(subDomain).append('.').toString(), 1) || matchesPattern(domain, 0) || originalPath != null && matchesPattern(originalPath.toLowerCase(), 2) || originalFileName != null && matchesPattern(originalFileName.toLowerCase(), 3))) {
      return true;
    }
    return false;
  }

  /**
   * A lowercased copy (ASCII letters only) finds "session" in any case; its index fits the
   * original because lengths match. PHPSESSID, random and sid match case-sensitively. A null
   * result means nothing is left, and later steps are skipped.
   */
  private final String stripSessionParams(String querystring) {
    int length = querystring.length();
    StringBuffer buffer = new StringBuffer(length);

    for (int i = 0; i < length; i++) {
      char ch;
      if ((ch = querystring.charAt(i)) >= 'A' && ch <= 'Z')
        buffer.append((char) ('a' + ch - 'A'));
      else
        buffer.append(ch);
    }

    if ((length = buffer.indexOf("session")) != -1)
      querystring = removeSessionParam(querystring, length);
    if (querystring != null) {
      if ((length = querystring.indexOf("PHPSESSID")) != -1)
        querystring = removeParam(querystring, length, 9);
      if (querystring != null) {
        if ((length = querystring.indexOf("random")) != -1)
          querystring = removeParam(querystring, length, 6);
        if (querystring != null && (length = querystring.indexOf("sid")) != -1)
          querystring = removeParam(querystring, length, 3);
      }
    }
    return querystring;
  }

  /**
   * Drops the whole parameter around pos, from the previous '&' to the next one. Example:
   * a=1&sessionid=x&b=2 with pos 4 gives start 3, next 15, result a=1&b=2. With no earlier '&' the
   * leading text goes too.
   */
  private final String removeSessionParam(String querystring, int pos) {
    int start = pos > 0 ? querystring.lastIndexOf('&', pos) : 0;
    String value = start > 0 ? querystring.substring(0, start) : null;
    int next;
    if ((next = querystring.indexOf('&', pos)) > 0 && next < querystring.length() - 1)
      value = value == null ? querystring.substring(next + 1) : new StringBuffer().append(value).append(querystring.substring(next)).toString();
    return value;
  }

  /**
   * Removes the name only when it starts the string or follows '&', and is followed by '=', '&' or
   * the end; otherwise the string is returned unchanged. Only the first occurrence is examined.
   * Example: id=5&sid=9 with pos 5 yields id=5.
   */
  private final String removeParam(String querystring, int pos, int length) {
    int start;
    if (pos == 0) {
      start = 0;
    }
    else {
      if (querystring.charAt(pos - 1) != '&')
        return querystring;
      start = pos - 1;
    }
    int nextpos = pos + length;
    if (querystring.length() > nextpos) {
      char ch;
      if ((ch = querystring.charAt(nextpos)) == '=') {
        nextpos = querystring.indexOf('&', nextpos);
      }
      else if (ch != '&')
        return querystring;
    }
    String value = start > 0 ? querystring.substring(0, start) : null;
    if (nextpos > 0 && nextpos < querystring.length() - 1)
      value = value == null ? querystring.substring(nextpos + 1) : new StringBuffer().append(value).append(querystring.substring(nextpos)).toString();
    return value;
  }

  private final void parseRequestPath() {
    String value, name;
    int pos, length;
    // a path like "/dir/file.html/" names a file, not a folder
    if (fileExtension == null && (pos = path.length() - 2) > 0 && (pos = path.lastIndexOf('/', pos)) != -1 && (length = (name = path.substring(pos + 1, path.length() - 1)).lastIndexOf('.')) != -1) {
      // Example: /dir/page.html/ gives pos 4 and name page.html, so path becomes /dir/; only gif,
      // html and jpg qualify.
      if ("gif".equals(value = name.substring(length + 1).toLowerCase()) || "html".equals(value) || "jpg".equals(value)) {
        fileExtension = value;
        path = path.substring(0, pos + 1);
        fileName = name;
        return;
      }
    }
    // A ;jsessionid=, ;sid=, ;ord= or ;$sessionid$ suffix is cut off and the extension recomputed;
    // a name that is only the suffix clears both fields.
    if ((pos = fileName.indexOf(';', 0)) != -1 && ((value = fileName.substring(pos + 1)).startsWith("jsessionid=") || value.startsWith("sid=") || value.startsWith("ord=") || value.startsWith("$sessionid$"))) {
      if (pos == 0) {
        fileName = fileExtension = null;
        return;
      }
      if ((length = (fileName = fileName.substring(0, pos)).lastIndexOf('.')) != -1)
        fileExtension = fileName.substring(length + 1).toLowerCase();
      else
        fileExtension = null;
      return;
    }
  }

  // replaces a file name or folder containing the host's configured name by that name
  private final void rewritePath() {
    int pos, last;
    // The last row of sessionRules whose first entry occurs in the host wins. A row with fewer than
    // two entries changes nothing.
    for (pos = config.sessionRules.length; --pos >= 0; )
      if (domain.indexOf(config.sessionRules[pos][0]) != -1)
        break;
    if (pos < 0)
      return;
    if ((last = config.sessionRules[pos].length - 1) < 1)
      return;
    if (fileName != null && fileName.indexOf(config.sessionRules[pos][last]) != -1)
      fileName = config.sessionRules[pos][last];
    // Walks segments from last to first and replaces the first one containing the configured name.
    // Example: /a/xyzNAME1/b/ with NAME skips b, then gives /a/NAME/b/.
    int length = path.length();
    int index = path.lastIndexOf('/', length);
    int del_idx = path.lastIndexOf('/', index - 1);
    do {
      String head = path.substring(0, del_idx + 1);
      String middle = path.substring(del_idx + 1, index);
      String tail = path.substring(index);
      if (middle.indexOf(config.sessionRules[pos][last]) != -1) {
        path = new StringBuffer().append(head).append(config.sessionRules[pos][last]).append(tail).toString();
        return;
      }
      index = del_idx;
    } while ((del_idx = path.lastIndexOf('/', del_idx - 2)) != -1);
  }

  /**
   * On a filter match nothing is resolved or located, and matchedType and matchedIndex show which
   * pattern hit. fileFound is cleared before locate so an earlier result cannot carry over.
   */
  public final boolean resolve() {
    if (isSpecialRequest()) {
      return false;
    }
    else if (config != null && config.sessionCleanup) {
      if (fileName != null)
        parseRequestPath();
      if (query != null)
        query = stripSessionParams(query);
      if (fragment != null)
        fragment = stripSessionParams(fragment);
      rewritePath();
    }
    super.resolve();
    fileFound = false;
    locate();
    return true;
  }

  public final void locate() {
    if (fileName == null)
      findDefaultIndex();
    else
      findInBaseDirs();
  }

  public final File getFile() {
    return file;
  }

  /**
   * Drops the first eight characters of the base spec and prefixes the fixed host text.
   */
  public final String getUrl() {
    return new StringBuffer().append("http://assistant.example.").append(super.getSpec().substring(8)).toString();
  }

  public final boolean getDirectory() {
    return directory;
  }

  /** A folder in the cache that was asked for without its closing slash. */
  public final boolean needsTrailingSlash() {
    return directory && fileName != null;
  }

  public final boolean isMm3Tools() {
    return "mm3tools".equals(domain) && "de".equals(topLevelDomain);
  }

  public final boolean getFileFound() {
    return fileFound;
  }

  /**
   * The first existing file or directory, by base order, ends the search. A directory counts as
   * found only when it holds ORDNER_DATEI, which becomes the file; otherwise directory is true and
   * fileFound false. With no match, file stays the last candidate.
   */
  private final void findInBaseDirs() {
    for (int i = 0, length = baseDirs.length; i < length; i++) {
      String localpath = new StringBuffer().append(baseDirs[i]).append(relativePath).toString();
      file = new File(localpath);
      if (!isInsideBase(baseDirs[i], file))
        continue;
      if (file.isDirectory()) {
        File virtual_file;
        if ((virtual_file = new File(new StringBuffer().append(localpath).append(File.separatorChar).append("ORDNER_DATEI").toString())).isFile()) {
          directory = false;
          fileFound = true;
          file = virtual_file;
          return;
        }
        else {
          directory = true;
          fileFound = false;
          return;
        }
      }
      else if (file.isFile()) {
        directory = false;
        fileFound = true;
        return;
      }
    }
  }

  /**
   * Uses pathPrefix and path, not relativePath. The first base folder holding a default name wins
   * and that name is appended to relativePath; if none does, entry 0 is appended and fileFound
   * stays false.
   */
  private final void findDefaultIndex() {
    String localpath;
    for (int i = 0, length = baseDirs.length; i < length; i++) {
      localpath = new StringBuffer().append(baseDirs[i]).append(pathPrefix).append(path).toString();
      file = new File(localpath);
      if (!isInsideBase(baseDirs[i], file))
        continue;
      if (file.isDirectory()) {
        for (int j = defaultIndexCount; --j >= 0; ) {
          fileName = defaultIndexFiles[j];
          file = new File(new StringBuffer().append(localpath).append(fileName).toString());
          if (file.isFile()) {
            fileFound = true;
            relativePath = new StringBuffer().append(relativePath).append(fileName).toString();
            return;
          }
        }
      }
    }
    fileName = defaultIndexFiles[0];
    relativePath = new StringBuffer().append(relativePath).append(fileName).toString();
  }

  public final void setFile(File file) {
    this.file = file;
  }

  /**
   * Compares canonical paths, so .. and links are resolved first; the trailing separator keeps
   * /base2/x from passing as inside /base. An IOException counts as outside.
   */
  private static boolean isInsideBase(String base, File target) {
    try {
      String root = new File(base).getCanonicalPath();
      String path = target.getCanonicalPath();
      String prefix = root.endsWith(File.separator) ? root : root + File.separator;
      return path.equals(root) || path.startsWith(prefix);
    }
    catch (IOException exception) {
      return false;
    }
  }

  public final void setFileFound(boolean flag) {
    fileFound = flag;
  }
}
