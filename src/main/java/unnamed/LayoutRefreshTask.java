/*
 * Runs MainFrame.rebuildLayout on the event thread; refreshLater queues it.
 */
package unnamed;

public class LayoutRefreshTask implements Runnable {
	public final MainFrame owner;

	public LayoutRefreshTask(MainFrame owner) {
		this.owner = owner;
	}

	public final void run() {
		MainFrame.rebuildLayout(owner);
	}

}
