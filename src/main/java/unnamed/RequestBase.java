/*
 * Splits a URL string into protocol, user info, host, port, path, file name, query and fragment,
 * and derives from them the local cache path (relativePath) that the filters and the cache use.
 * The constructor parses everything once and builds relativePath. replacePrefix and resolve
 * rebuild relativePath after path, fileName or query change, so these fields and relativePath must
 * be kept in step. The original path and file name are kept apart for the remote request.
 */
package unnamed;

import java.net.MalformedURLException;

/**
 * A request URL split into the parts that the cache, the filters and the own pages use. The local
 * folder of a host is <domain>/<[ftp,|https,]sub.tld[%3aport]>, or <host>/<[ftp,|https,]port> for an
 * address or a host name without a dot.
 */
public class RequestBase {
  public String spec;
  public String protocol;
  /**
   * 0 http, 1 ftp, 3 https, -1 any other protocol; callers treat a negative id as not requestable.
   */
  public int protocolId;
  public String hostName;
  public int port;
  public int defaultPort;
  public String user;
  public String password;
  public byte[] postBody;

  public String subDomain;
  public String domain;
  public String topLevelDomain;
  public String originalPath;
  public String originalFileName;
  public String fileExtension;
  public String path;
  public String fileName;
  public String query;
  public String fragment;
  public String pathPrefix;
  public String relativePath;

  public RequestBase(String url) throws Exception {
    spec = url;
    int start = url.indexOf("://");
    // Also rejects an empty protocol, as in "://host", where the index is 0.
    if (start <= 0)
      throw new MalformedURLException(url);
    protocol = url.substring(0, start).toLowerCase();
    if ("http".equals(protocol)) {
      protocolId = 0;
      defaultPort = 80;
    }
    else if ("ftp".equals(protocol)) {
      protocolId = 1;
      defaultPort = 21;
    }
    else if ("https".equals(protocol)) {
      protocolId = 3;
      defaultPort = 443;
    }
    else {
      protocolId = -1;
      defaultPort = 80;
    }
    start += 3;
    int end = start;
    while (end < url.length() && "/?#".indexOf(url.charAt(end)) == -1)
      end++;
    String authority = url.substring(start, end);
    String rest = url.substring(end);

    int pos;
    // The fragment is cut off first, so a '?' after '#' belongs to the fragment and not to the
    // query.
    if ((pos = rest.indexOf('#')) != -1) {
      fragment = rest.substring(pos + 1);
      rest = rest.substring(0, pos);
    }
    if ((pos = rest.indexOf('?')) != -1) {
      query = rest.substring(pos + 1);
      rest = rest.substring(0, pos);
    }
    path = rest.length() == 0 ? "/" : rest;
    pos = path.lastIndexOf('/');
    // A path ending in '/' has no file name: for "/a/" pos is 2 = length - 1, so fileName stays
    // null and path stays "/a/".
    if (pos < path.length() - 1)
      fileName = path.substring(pos + 1);
    path = path.substring(0, pos + 1);
    if (fileName != null && (pos = fileName.lastIndexOf('.')) != -1)
      fileExtension = fileName.substring(pos + 1).toLowerCase();
    // These keep the request as sent, because replacePrefix later overwrites path and fileName
    // with local names.
    originalPath = path;
    originalFileName = fileName;

    // The last '@' separates user info from the host; the password is split off at the first ':'
    // of the user info.
    if ((pos = authority.lastIndexOf('@')) != -1) {
      String userInfo = authority.substring(0, pos);
      authority = authority.substring(pos + 1);
      if ((pos = userInfo.indexOf(':')) != -1) {
        user = userInfo.substring(0, pos);
        password = userInfo.substring(pos + 1);
      }
      else
        user = userInfo;
    }
    port = defaultPort;
    if ((pos = authority.lastIndexOf(':')) != -1) {
      // "host:" keeps the default port; a port that is not a number makes parseInt throw out of
      // the constructor.
      if (pos < authority.length() - 1)
        port = Integer.parseInt(authority.substring(pos + 1));
      authority = authority.substring(0, pos);
    }
    if (authority.length() == 0)
      throw new MalformedURLException(url);
    hostName = authority.toLowerCase();

    String prefix = protocolId == 1 ? "ftp," : protocolId == 3 ? "https," : "";
    int last = hostName.lastIndexOf('.');
    if (last == -1 || Character.isDigit(hostName.charAt(hostName.length() - 1))) {
      subDomain = "";
      domain = hostName;
      topLevelDomain = "";
      pathPrefix = hostName + '/' + prefix + port;
    }
    else {
      topLevelDomain = hostName.substring(last + 1);
      int first = hostName.lastIndexOf('.', last - 1);
      domain = hostName.substring(first + 1, last);
      subDomain = first == -1 ? "" : hostName.substring(0, first);
      StringBuffer folder = new StringBuffer().append(domain).append('/').append(prefix);
      if (subDomain.length() > 0)
        folder.append(subDomain).append('.');
      folder.append(topLevelDomain);
      // The port enters the folder name only when it differs from the protocol's default.
      if (port != defaultPort)
        folder.append("%3a").append(port);
      pathPrefix = folder.toString();
    }
    buildRelativePath();
  }

  /** Builds the local path again from the parts, after a caller has cleaned them. */
  public boolean resolve() {
    buildRelativePath();
    // Always true here.
    return true;
  }

  private final void buildRelativePath() {
    // fileName is checked first because getFileName returns null when there is no file name.
    relativePath = new StringBuffer().append(pathPrefix).append(path).append(fileName != null ? getFileName() : "").toString();
  }

  public String getSpec() {
    return spec;
  }

  public String toString() {
    return spec;
  }

  public final String getProtocol() {
    return protocol;
  }

  public final int getProtocolId() {
    return protocolId;
  }

  public final boolean isProtocol(int id) {
    return protocolId == id;
  }

  public final String getHostName() {
    return hostName;
  }

  public final int getPort() {
    return port;
  }

  public final String getPortPart() {
    return port == defaultPort ? "" : ":" + port;
  }

  public final String getHost() {
    return hostName + getPortPart();
  }

  public final boolean isHost(String name) {
    return hostName.equals(name);
  }

  public final String getDomain() {
    return domain;
  }

  public final String getDirName() {
    return pathPrefix;
  }

  public final String getPath() {
    return path;
  }

  public final boolean isPath(String value) {
    return path.equals(value);
  }

  /**
   * The local file name: the last segment, with the query kept so that each query has its own copy.
   * A slash in the query would name a folder, so it is kept encoded.
   */
  public final String getFileName() {
    if (fileName == null || query == null)
      return fileName;
    StringBuffer name = new StringBuffer().append(fileName).append('?');
    for (int i = 0; i < query.length(); i++) {
      char ch = query.charAt(i);
      if (ch == '/')
        name.append("%2f");
      else
        name.append(ch);
    }
    return name.toString();
  }

  /** The query is already part of the new folder name. */
  public final void replacePrefix(String dir, String file) {
    path = dir;
    fileName = file;
    // With the query cleared, getFileName returns the bare file name, so the query is not added a
    // second time.
    query = null;
    buildRelativePath();
  }

  public final String getQuery() {
    return query;
  }

  public final String getSearchValue() {
    return fileName;
  }

  public final String getSearchTerm() {
    return query;
  }

  public final boolean isHostOrFile(String name) {
    return isHost(name) || name.equals(fileName);
  }

  public final boolean isFileOrFolder(String name) {
    // A folder name matches only as a whole path segment, between two slashes.
    return name.equals(fileName) || path.indexOf('/' + name + '/') != -1;
  }

  public final String getTargetUrl() {
    // The file name, query and fragment are left out, so this is the address of the folder holding
    // the file.
    return new StringBuffer().append(protocol).append("://").append(getHost()).append(path).toString();
  }

  /** The program's own pages stand on placeholder hosts of the top-level domain "example". */
  public final boolean isExtended() {
    return "example".equals(topLevelDomain);
  }

  public final byte[] getPostBody() {
    return postBody;
  }

  public final void setPostBody(byte[] body) {
    postBody = body;
  }

  public final String getUser() {
    return user;
  }

  public final void setUser(String name) {
    user = name;
  }

  public final String getPassword() {
    return password;
  }

  public final void setPassword(String value) {
    password = value;
  }

  public final String getFtpPath() {
    return path;
  }

  public final String getRemotePath() {
    return originalFileName;
  }
}
