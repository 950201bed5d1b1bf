/*
 * Scrolls the err log to its end by placing the caret after the last character; appendErrLog
 * queues it.
 */
package unnamed;

public class ErrLogScrollTask implements Runnable {
	public final MainFrame owner;

	public ErrLogScrollTask(MainFrame owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.errLogArea.setCaretPosition(owner.errLogArea.getDocument().getLength());
	}
}
