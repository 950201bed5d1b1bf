/*
 * Window listener that calls WebAssistantDialog.close on its dialog when the user tries to close
 * the window.
 */
package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class WindowCloseAdapter extends WindowAdapter {

    public final WebAssistantDialog owner;


  public  WindowCloseAdapter( WebAssistantDialog dialog ) {
    owner = dialog;
  }

  public final void windowClosing( WindowEvent e ) {
    WebAssistantDialog.close( owner );
  }
}
