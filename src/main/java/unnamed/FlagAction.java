/*
 * Sets the owning task's stopped flag whenever the action fires; the flag is never cleared here.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class FlagAction implements ActionListener {
  public final MirrorTask owner;

  public FlagAction(MirrorTask task) {
    owner = task;
  }

  public final void actionPerformed(ActionEvent event) {
    owner.stopped = true;
  }
}
