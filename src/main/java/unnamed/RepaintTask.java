package unnamed;

public class RepaintTask implements Runnable {
	public final RefreshThread panel;

	public RepaintTask(RefreshThread panel) {
		this.panel = panel;
	}

	/**
	 * Repaints the owner of the refresh thread that created this task.
	 */
	public final void run() {
		panel.owner.repaint();
	}
}
