/*
 * Background loop that every five seconds increments the owner's tickCount and, while the owner is
 * displayable, queues a RepaintTask on the Swing event thread; an interrupt resets the count to 1
 * before that increment.
 */
package unnamed;

import javax.swing.SwingUtilities;

public class RefreshThread extends Thread
{
	public final SpeedPanel owner;

	public RefreshThread(SpeedPanel owner)
	{
		super("");
		this.owner = owner;
		setPriority(Thread.MIN_PRIORITY);
	}

	public final void run()
	{
		while (true)
		{
			try
			{
				Thread.sleep(5000L);
			}
			catch (InterruptedException e)
			{
				owner.tickCount = 1;
			}
			owner.tickCount++;
			if (owner.isDisplayable())
			{
				SwingUtilities.invokeLater(new RepaintTask(this));
			}
		}
	}
}
