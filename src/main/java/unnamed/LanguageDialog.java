/*
 * Modal AWT dialog that shows one of two texts, chosen by a language index of 0 or 1, with an
 * address button above and a button below that swaps the language. The constructor builds the
 * layout, fills it through updateContent and then shows it, and because the dialog is modal that
 * call blocks while the dialog is visible. Closing the window ends the program with the exit code
 * passed to the constructor.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** shows a text in the chosen language, with a button to switch the language. */
public class LanguageDialog extends Dialog implements ActionListener {
    public int language, exitCode;
    public Button urlButton;
    public Button langButton;
    public TextArea textArea;
    public String url;
    public String texts[];

    public LanguageDialog( int i, String t[] ) {
        super( new Frame(), "MM3-WebAssistant Professional", true );
        // The index is 1 when the user.language system property is "de" and 0 otherwise, and it
        // selects from texts, so t needs at least two entries.
        language = "de".equals( System. getProperties().get( "user.language" ) ) ?
                1 :
                0;
        exitCode = i;
        texts = t;
        // The listener reads exitCode from this dialog when the window closes.
        addWindowListener( new ExitWindowListener( this ) );
        urlButton = new Button();
        urlButton.setFont( new Font( "Dialog", Font.BOLD, 20 ) );
        urlButton.addActionListener( this );
        textArea = new TextArea( 12, 62 );
        textArea.setFont( new Font( "Dialog", Font.BOLD, 16 ) );
        textArea.setBackground( Color.white );
        textArea.setForeground( Color.red );
        textArea.setEditable( false );
        langButton = new Button();
        langButton.setFont( new Font( "Dialog", Font.BOLD, 20 ) );
        langButton.addActionListener( this );
        setLayout( new BorderLayout() );
        add( BorderLayout.NORTH,  urlButton );
        add( BorderLayout.CENTER, textArea );
        add( BorderLayout.SOUTH,  langButton );
        updateContent();
        centerAndShow();
    }

    private final void updateContent() {
        url = "http://www.assistant-info." +
                (language == 1 ? "de" : "com") +
                    ".example/start";
        urlButton.setLabel( "URL: " + url );
        textArea.setText( texts[language] );
        langButton.setLabel( language == 1 ? "Englisch (English)" : "German (Deutsch)" );
        // Each refresh also passes the address and the current text to TextResources.printError.
        TextResources.printError( url + "\r\n" + texts[language] );
    }

    public final void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        if( langButton == source ) {
            language = language == 1 ?
                           0 :
                           1;
            updateContent();
            centerAndShow();
        }
        else if( urlButton == source ) {
            Launcher.openBrowser( url );
        }

    }

    /** pack, center and show dialog as modal */
    private final void centerAndShow() {
        pack();
        Dimension size = getSize();
        Dimension host = getToolkit().getScreenSize();
        // Centering works by halving: on a screen 1920 pixels wide, a dialog 600 pixels wide gets
        // x = 960 − 300 = 660.
        int w = ( ( host.width  ) >> 1 ) - ( ( size.width  ) >> 1 );
        int h = ( ( host.height ) >> 1 ) - ( ( size.height ) >> 1 );
        setLocation( w, h );
        setVisible( true );
    }

}
