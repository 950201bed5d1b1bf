/*
 * Scrolls the in log to its end by placing the caret after the last character; appendInLog queues
 * it.
 */
package unnamed;

public class InLogScrollTask implements Runnable {
	public final MainFrame owner;

	public InLogScrollTask(MainFrame owner) {
		this.owner = owner;
	}

	public final void run() {
		owner.inLogArea.setCaretPosition(owner.inLogArea.getDocument().getLength());
	}
}
