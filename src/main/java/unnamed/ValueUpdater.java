package unnamed;

/**
 * Updates the value of the progress bar in the event dispatching thread.
 */
public class ValueUpdater
  implements Runnable
{
  public final ProgressPanel owner;


  public ValueUpdater(final ProgressPanel owner)
  {
    super();
    this.owner = owner;
  } // ValueUpdater()


  /**
   * Reads owner.value when it runs, so queued updates all show the latest value.
   */
  public final void run()
  {
    owner.progressBar.setValue(owner.value);
  } // run()

} // ValueUpdater
