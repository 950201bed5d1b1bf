package unnamed;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Table of key=value options: the command line (flags such as -version and key=value settings),
 * the key and update files, and the query options of the program's own pages.
 */
public class Config {
  private final Hashtable values = new Hashtable();

  public Config() {
  }

  /**
   * Each argument is a flag ("-version", "-h") or a setting ("port=8081"); a leading '-' is not part
   * of the key. "path" defaults to "", which matches no program folder, so that Launcher takes the
   * base directory from the location of the program's jar.
   */
  public Config(String[] args) {
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];
      if (arg.startsWith("-"))
        arg = arg.substring(1);
      parseLine(arg, '=');
    }
    if (!values.containsKey("path"))
      values.put("path", "");
  }

  /**
   * Splits the line at the first separator; a line without one is a flag with an empty value.
   */
  public void parseLine(String line, char separator) {
    String key;
    String value;
    int index;
    if ((index = line.indexOf(separator)) != -1) {
      key = line.substring(0, index).trim();
      value = line.substring(index + 1).trim();
    }
    else {
      key = line.trim();
      value = "";
    }
    if (key.length() > 0)
      values.put(key, value);
  }

  public void parseAll(String text, char separator) {
    int start = 0;
    int end;
    while ((end = text.indexOf(separator, start)) != -1) {
      parseLine(text.substring(start, end), '=');
      start = end + 1;
    }
    parseLine(text.substring(start), '=');
  }

  public boolean hasKey(String key) {
    return values.containsKey(key);
  }

  public String get(String key) {
    return (String) values.get(key);
  }

  public String get(String key, String def) {
    String value;
    return (value = (String) values.get(key)) != null ? value : def;
  }

  public void remove(String key) {
    values.remove(key);
  }

  /**
   * @return the options as Map.Entry elements with String key and value
   */
  public Iterator entries() {
    return values.entrySet().iterator();
  }

  public long getLong(String key, long def) {
    try {
      return Long.parseLong((String) values.get(key));
    }
    catch (Exception exception) {
      return def;
    }
  }

  public int getInt(String key, int def) {
    try {
      return Integer.parseInt((String) values.get(key));
    }
    catch (Exception exception) {
      return def;
    }
  }

  public void putLong(String key, long value) {
    values.put(key, Long.toString(value));
  }

  public void putInt(String key, int value) {
    values.put(key, Integer.toString(value));
  }
}
