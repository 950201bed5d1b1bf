/*
 * Scrolls the out log to its end by placing the caret after the last character; appendOutLog
 * queues it.
 */
package unnamed;

public class OutLogScrollTask implements Runnable {
	public final MainFrame owner;

	public OutLogScrollTask(MainFrame owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.outLogArea.setCaretPosition(owner.outLogArea.getDocument().getLength());
	}
}
