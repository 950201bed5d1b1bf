package unnamed;

/**
 * Updates the maximum of the progress bar in the event dispatching thread.
 */
public class MaximumUpdater
  implements Runnable
{
  public final ProgressPanel owner;


  public MaximumUpdater(final ProgressPanel owner)
  {
    super();
    this.owner = owner;
  } // MaximumUpdater()


  /**
   * Reads owner.maximum when it runs on the event thread, not when queued.
   */
  public final void run()
  {
    owner.progressBar.setMaximum(owner.maximum);
  } // run()

} // MaximumUpdater
