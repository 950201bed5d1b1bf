/*
 * Updater created by DateCheckThread that passes each progress callback to the dialog's progress
 * panel. Ticks increment the panel, byte counts become its value and entry totals become its
 * maximum.
 */
package unnamed;

public class ProgressHandler extends WebAssistantUpdater {

  public final DateCheckThread owner;


  public ProgressHandler( DateCheckThread owner, Settings settings ) {
    super( settings );
    this.owner = owner;
  }

  public final void tick() {
    owner.owner.progressPanel.increment();
  }

  public final void onBytesRead( int byte_count ) {
    owner.owner.progressPanel.setValue( byte_count );
  }

  public final void onTotalEntries( int max_count ) {
    owner.owner.progressPanel.setMaximum( max_count );
  }
}
