/*
 * An Entry that maps a name to a target: getName gives the target, toString shows both with an
 * arrow.
 */
package unnamed;

public class Redirect extends Entry {
  public String target;

  public Redirect(String orig, String dest) {
    super(orig);
    target = dest;
  }

  public final String getName() {
    return target;
  }

  public final String toString() {
    return new StringBuffer().append(name).append(" -> ").append(target).toString();
  }
}
