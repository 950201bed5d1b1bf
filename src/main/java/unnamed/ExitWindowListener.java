package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** listener to catch window closing events of Window components. */
public class ExitWindowListener extends WindowAdapter {
    public final LanguageDialog diag;

    /** creates a listener that exits with the exit code of the given dialog */
    public ExitWindowListener( LanguageDialog diag ) {
        this.diag = diag;
    }
                
    /** Invoked when a window is in the process of being closed */
    public final void windowClosing( final WindowEvent e ) {
        // The dialog's exitCode field becomes the process exit code when its window is closed.
        System.exit( diag.exitCode );
    }

}
