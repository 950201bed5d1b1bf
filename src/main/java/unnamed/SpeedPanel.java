package unnamed;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Displays the counters of the status panel: two counts, the total size in kilobytes and the transfer rate in bytes per second.
 */
public class SpeedPanel extends JComponent {

	public Dimension preferredSize = new Dimension(190, 45);
	public TaskRegistry taskRegistry;
	public CacheManager linkQueue;
	/** The divisor of the transfer rate; at 24 the size is added to the total and the counter is reset. */
	public int tickCount = 1;
	/** The total size in bytes collected so far. */
	public long totalBytes = 0;

	/** Creates the panel and starts the thread that repaints it. */
	public SpeedPanel(TaskRegistry taskRegistry, CacheManager linkQueue) {
		this.taskRegistry = taskRegistry;
		this.linkQueue = linkQueue;
		// The repaint thread starts here, so the panel refreshes as soon as it is built.
		new RefreshThread(this).start();
	}

	public final Dimension getPreferredSize() {
		return preferredSize;
	}

	public final void paint(Graphics g) {
		int size = taskRegistry.getTotalSize();
		g.drawString(new StringBuffer().append(taskRegistry.getActiveCount()).append(TextResources.lookupDefault(113)).toString(), 5, 20);
		// Integer division: 3000 collected bytes with a total of 0 shows 2 K Byte.
		g.drawString(new StringBuffer().append((totalBytes + size) / 1024).append(" K Byte").toString(), 110, 20);
		g.drawString(new StringBuffer().append(linkQueue.getCount()).append(TextResources.lookupDefault(114)).toString(), 5, 40);
		// tickCount starts at 1 and resetTicks sets it back to 1; it counts 5-second ticks, so for
		// example 48000 bytes at tickCount 24 shows 400 Bytes/s.
		g.drawString(new StringBuffer().append((size / (tickCount * 5))).append(" Bytes/s").toString(), 110, 40);
		// The size is added to totalBytes before the source is reset, so the K Byte total keeps
		// it.
		if (tickCount >= 24) {
			totalBytes += size;
			resetTicks();
			taskRegistry.resetTotalSize();
		}
	}

	public final void resetTicks() {
		tickCount = 1;
	}
}
