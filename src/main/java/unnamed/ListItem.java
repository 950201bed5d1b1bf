/*
 * Holds what one browser list row shows and what type-ahead matches against. That covers an icon
 * index, a decoded display name, size and extra text, a status line, and host, path and query for
 * URL rows. setDisplay fills a named row, setUrl fills a URL row, and setStatus turns the row into
 * a status line with icon -1. lowerPath holds the lowercased text that prefix matching runs
 * against.
 */
package unnamed;

public class ListItem {
    public int iconIndex;
    public String displayName;
    public String sizeText;
    public String extraText;
    public String statusText;
    public String lowerPath;
    public boolean whiteBackground;
    public String host;
    public String path;
    public String query;

    public ListItem() {
        super();
        this.whiteBackground = true;
    }

    public final void setUrl(int scheme, String host, String path, String query) {
        switch (scheme) {
            case 0: {
                this.host = host;
                this.statusText = "http://" + host + path + query;
                break;
            }
            case 1: {
                this.host = "ftp://" + host;
                this.statusText = this.host + path + query;
                break;
            }
            case 3: {
                this.host = "https://" + host;
                this.statusText = this.host + path + query;
                break;
            }
            default: {
                this.host = host;
                this.statusText = host + path + query;
                break;
            }
        }
        this.path = path;
        this.query = query;
        // URL rows match on the lowercased path, so typing searches by path and not by host; path
        // must not be null.
        this.lowerPath = path.toLowerCase();
    }

    public final void setStatus(String text) {
        this.statusText = text;
        this.iconIndex = -1;
        // An empty lowerPath matches only an empty prefix, and typed text always has at least one
        // character, so type-ahead always skips status rows.
        this.lowerPath = "";
    }

    public final boolean matchesPrefix(String prefix) {
        // The prefix must already be lowercase; TypeAheadListener lowercases each key it appends.
        return this.lowerPath.startsWith(prefix);
    }

    public final void setDisplay(String displayName, int iconIndex) {
        // statusText keeps the raw encoded name, while displayName and lowerPath use the decoded
        // form.
        this.statusText = displayName;
        this.iconIndex = iconIndex;
        this.displayName = this.decodePercent(displayName);
        this.lowerPath = this.displayName.toLowerCase();
    }

    /**
     * Each '%' starts an escape. A '%' with fewer than two characters after it ends the scan, and
     * the rest, from that '%' on, is copied unchanged. A value that fails to parse keeps '%' and
     * the digits read. A first result of 37, the code of '%', makes it read two more characters
     * for a second decode; with fewer left, that '%' and the rest end the name.
     */
    private final String decodePercent(String text) {
        int lastIndex = 0;
        int next = 0;
        int charValue = 0;
        StringBuffer sb = new StringBuffer(text.length());
    Loop:
        while ((next = text.indexOf('%', lastIndex)) != -1) {
            sb.append(text.substring(lastIndex, next));
            try {
                String hexStr = String.valueOf(text.charAt(++next));
                try {
                    hexStr = hexStr + text.charAt(++next);
                    try {
                        charValue = Integer.valueOf(hexStr, 16).intValue();
                        // Example: %2541 first yields 37, so two more characters are read, and the
                        // result is A.
                        if (charValue == 37) {
                            try {
                                hexStr = String.valueOf(text.charAt(++next));
                                try {
                                    hexStr = hexStr + text.charAt(++next);
                                    try {
                                        charValue = Integer.valueOf(hexStr, 16).intValue();
                                        sb.append((char)charValue);
                                        lastIndex = next + 1;
                                        continue Loop;
                                    } catch (Exception e) {
                                        // Example: %25zz keeps %zz and resumes after it.
                                        sb.append('%').append(hexStr);
                                        lastIndex = next + 1;
                                        continue Loop;
                                    }
                                } catch (Exception e) {
                                    sb.append('%');
                                    // Example: %25X ends the name as %X, because next - 1 points
                                    // back at X.
                                    lastIndex = next - 1;
                                    break Loop;
                                }
                            } catch (Exception e) {
                                sb.append('%');
                                // Example: a name ending in %25 ends with a single %.
                                lastIndex = next;
                                break Loop;
                            }
                        } else {
                            sb.append((char)charValue);
                            lastIndex = next + 1;
                            continue Loop;
                        }
                    } catch (Exception e) {
                        // Example: %zz stays %zz, and the scan resumes after it.
                        sb.append('%').append(hexStr);
                        lastIndex = next + 1;
                        continue Loop;
                    }
                } catch (Exception e) {
                    // With only one character after '%', next is past the end, so next - 2 points
                    // at the '%' and the tail is copied unchanged.
                    lastIndex = next - 2;
                    break Loop;
                }
            } catch (Exception e) {
                // With nothing after '%', next - 1 is the '%' itself.
                lastIndex = next - 1;
                break Loop;
            }
        }
        sb.append(text.substring(lastIndex));
        return sb.toString();
    }
}
