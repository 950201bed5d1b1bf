/*
 * WebAssistantUpdater subclass made by StatusCheckThread that routes updater progress to the
 * owning dialog's progress panel. tick increments the panel, onBytesRead sets its value and
 * onTotalEntries sets its maximum.
 */
package unnamed;

public class ProgressBridge extends WebAssistantUpdater {

  public final StatusCheckThread owner;


  public ProgressBridge( StatusCheckThread owner, Settings settings ) {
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
