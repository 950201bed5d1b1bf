/*
 * Thread that extracts the archive through the owner's shared task. It shows message 318 or 319
 * depending on extractArchive's result, or 320 in red on an exception. Unlike the other threads,
 * it leaves the progress panel untouched.
 */
package unnamed;

import java.awt.Color;

public class StatusCheckThread extends Thread {

  public final SettingsDialog owner;


  public StatusCheckThread( SettingsDialog dialog, String name ) {
    super( name );
    owner = dialog;
  }

  public final void run() {
    SettingsDialog.statusLabelOf( owner ).setForeground( Color.black );
    SettingsDialog.statusLabelOf( owner ).setText( TextResources.lookupDefault( 317 ) );
    // Whichever thread runs first creates the task. An existing ProgressHandler is reused here, so
    // its callbacks still reach the panel.
    if ( owner.task == null )
      owner.task = new ProgressBridge( this, owner.settings );
    try {
      SettingsDialog.statusLabelOf( owner ).setText( SettingsDialog.toHtmlOf( owner, TextResources.lookupDefault( owner.task.extractArchive() ? ( 318 ) : ( 319 ) ) ) );
    }
    catch ( Exception ex ) {
      SettingsDialog.statusLabelOf( owner ).setForeground( Color.red );
      SettingsDialog.statusLabelOf( owner ).setText( TextResources.lookupDefault( 320 ) );
    }
  }
}
