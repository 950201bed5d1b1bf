/*
 * Shows a modal dialog with a text label above a progress panel, centred over its SettingsDialog
 * owner. showCentered starts a HideThread before it packs and shows the dialog. That thread runs
 * Launcher.startLocalServer and then calls close, which ends the modal wait.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class CenteredDialog extends JDialog {

  public final SettingsDialog owner;


  public CenteredDialog( SettingsDialog owner ) {
    // The title gets a "Sample-" prefix unless bit 2 of BrowserLauncher.osCode is set.
    super( owner, ""+( ( ( BrowserLauncher.osCode & 2 ) == 2 ) ? ( "" ) : ( "Sample-" ) )+"WebAssistant Professional", true );
    this.owner = owner;
    // Closing from the window frame does nothing, so only close() removes the dialog.
    setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );

    ProgressPanel progressPanel = new ProgressPanel( true );

    Container contentPane = getContentPane();
    contentPane.setLayout( new BorderLayout() );
    contentPane.add( new JLabel( TextResources.lookupDefault( 50 ) ), "North" );
    contentPane.add( progressPanel, "Center" );
  }

  public final void close() {
    setVisible( false );
    dispose();
  }

  public final void showCentered() {
    ( new HideThread( this, "" ) ).start();

    // The thread must be started first, because setVisible(true) on a modal dialog blocks this
    // caller until the dialog is hidden.
    pack();

    Dimension size = getSize();
    int w = size.width, h = size.height;
    Dimension
    parentSize = owner.getSize();
    Point
    parentLoc  = owner.getLocation();
    // Centres on the owner. For an owner at x=100 and 600 wide, and a dialog 200 wide: 100 + 300 -
    // 100 = 300.
    int x = parentLoc.x + ( parentSize.width >> 1 ) - ( w >> 1 );
    int y = parentLoc.y + ( parentSize.height >> 1 ) - ( h >> 1 );

    setLocation( x, y );
    setVisible( true );
  }
}
