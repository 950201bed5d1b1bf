package unnamed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** listener that ends the program when a window is closed. */
public class ExitOnCloseListener extends WindowAdapter {

    /** creates a listener for the given dialog */
    public ExitOnCloseListener( TrialDialog diag ) {
    }
                
    /** Invoked when a window is in the process of being closed */
    public final void windowClosing( final WindowEvent e ) {
        // The exit code is always 130; the dialog passed to the constructor is not kept.
        System.exit( 130 );
    }

}
