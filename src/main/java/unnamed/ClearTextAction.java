/*
 * Clears a task's log document up to its insert offset and resets the offset, holding the task's
 * lock.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.text.BadLocationException;

public class ClearTextAction implements ActionListener {
  public final MirrorTask owner;

  public ClearTextAction(MirrorTask task) {
    owner = task;
  }

  public final void actionPerformed(ActionEvent event) {
    synchronized (owner) { // MirrorTask.log inserts at insertOffset under the same lock
      try {
        // If remove throws, the offset is not reset and the text stays.
        owner.document.remove(0, owner.insertOffset);
        owner.insertOffset = 0;
      }
      catch (BadLocationException exception) {
        // ignore exception
      }
    }
  }
}
