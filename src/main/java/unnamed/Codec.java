package unnamed;

import java.util.Base64;

/**
 * Base64 text of the licence key, the public key (text 419) and encrypted registration files.
 */
public class Codec {

  public static byte[] decode(String text) {
    return Base64.getDecoder().decode(text);
  }

  /**
   * Keeps only the 64 characters of the Base64 alphabet, so line breaks, blanks and padding drop out.
   */
  public static String filter(String text) {
    int n = text.length();
    StringBuffer buffer = new StringBuffer(n);
    for (int i = 0; i < n; i++) {
      char ch = text.charAt(i);
      if (ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || ch == '+' || ch == '/')
        buffer.append(ch);
    }
    return buffer.toString();
  }
}
