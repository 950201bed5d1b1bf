package unnamed;

import java.awt.Color;

/**
 * Background download of the archive; enables checkUpdateButton only on success.
 */
public class LoadThread extends Thread {

  public final SettingsDialog owner;


  public LoadThread( SettingsDialog dialog, String name ) {
    super( name );
    owner = dialog;
  }

  public final void run() {
    try {
      SettingsDialog.getStatusLabel( owner ).setForeground( Color.black );
      SettingsDialog.getStatusLabel( owner ).setText( TextResources.lookupDefault( 313 ) );
      // Progress maximum is the stored length, 425000 when none is stored.
      owner.progressPanel.setMaximum( WebAssistantUpdater.store.getInt( "length", 425000 ) );
      // Needs owner.task from an earlier check; if it is null the call fails and the failure
      // branch runs.
      owner.task.downloadArchive();
      SettingsDialog.getStatusLabel( owner ).setText( SettingsDialog.formatHtml( owner, TextResources.lookupDefault( 315 ) ) );
      owner.checkUpdateButton.setEnabled( true );
    }
    catch ( Exception ex ) {
      SettingsDialog.getStatusLabel( owner ).setForeground( Color.red );
      SettingsDialog.getStatusLabel( owner ).setText( TextResources.lookupDefault( 314 ) );
      // A failed download keeps checkUpdateButton disabled.
      owner.checkUpdateButton.setEnabled( false );
    }
    owner.progressPanel.setMaximum( 0 );
  }
}
