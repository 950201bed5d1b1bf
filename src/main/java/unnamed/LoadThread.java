/*
 * Thread that downloads the archive through the owner's shared task, which a check thread must
 * have created first. It sizes the progress panel from the stored length, defaulting to 425000. On
 * success it shows message 315 and enables checkUpdateButton. On any exception it shows 314 in red
 * and disables that button. The maximum is reset to 0 either way.
 */
package unnamed;

import java.awt.Color;

public class LoadThread extends Thread {

  public final SettingsDialog owner;


  public LoadThread( SettingsDialog dialog, String name ) {
    super( name );
    owner = dialog;
  }

  public final void run() {
    try {
      SettingsDialog.statusLabelOf( owner ).setForeground( Color.black );
      SettingsDialog.statusLabelOf( owner ).setText( TextResources.lookupDefault( 313 ) );
      owner.progressPanel.setMaximum( WebAssistantUpdater.store.getInt( "length", 425000 ) );
      owner.task.downloadArchive();
      SettingsDialog.statusLabelOf( owner ).setText( SettingsDialog.toHtmlOf( owner, TextResources.lookupDefault( 315 ) ) );
      owner.checkUpdateButton.setEnabled( true );
    }
    catch ( Exception ex ) {
      SettingsDialog.statusLabelOf( owner ).setForeground( Color.red );
      SettingsDialog.statusLabelOf( owner ).setText( TextResources.lookupDefault( 314 ) );
      owner.checkUpdateButton.setEnabled( false );
    }
    owner.progressPanel.setMaximum( 0 );
  }
}
