/*
 * On window closing, hides and disposes the task's frame, then sets its stopped flag, the same one
 * FlagAction sets.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class WindowCloseHandler extends WindowAdapter {
  public final MirrorTask owner;

  public WindowCloseHandler(MirrorTask task) {
    owner = task;
  }

  public final void windowClosing(WindowEvent event) {
    owner.frame.setVisible(false);
    owner.frame.dispose();
    owner.stopped = true;
  }
}
