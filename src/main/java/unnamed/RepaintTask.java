/*
 * Repaints the refresh thread's owner component, reading that field each time it runs.
 */
package unnamed;

public class RepaintTask implements Runnable {
	public final RefreshThread refreshThread;

	public RepaintTask(RefreshThread refreshThread) {
		this.refreshThread = refreshThread;
	}

	public final void run() {
		refreshThread.owner.repaint();
	}
}
