/*
 * A named listing item ordered by name; compareTo uses the other object's toString, which for a
 * Redirect includes its target.
 */
package unnamed;

public class Entry implements Comparable {
  public String name;
  public boolean directory = false;
  public int size = -2;
  public String date = null;

  public Entry(String str) {
    name = str;
  }

  public int compareTo(Object o) {
    return name.compareTo(o.toString());
  }

  public String getName() {
    return name;
  }

  public String toString() {
    return name;
  }
}
