/*
 * Swing dialog with an address button, a scrollable editor pane for an info text and a button that
 * switches the language. Both public constructors delegate to the private one, which builds the
 * layout and ends with updateContent. Each updateContent call picks the text, refreshes the
 * labels, echoes the text through TextResources and then packs, centers and shows the dialog. The
 * language lives in Settings, so a switch here changes it for the whole program.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;

/**
    MM3-WebAssistant dialog
 */
public class WebAssistantDialog implements ActionListener {
    public JDialog dialog;
    public JButton urlButton;
    public JEditorPane editorPane;
    public JButton switchButton;
    public String url;
    public String texts[];
    public boolean exitOnClose;
    public int index;
    public String[] args;
    private static final String title = "MM3-WebAssistant Professional";

    /**
        Creates the info dialog with either the given texts (one per language)
        or the text resource at the given index, and shows it.
        If exit is set, the dialog is modal and disposing it ends the program.
     */
    private WebAssistantDialog( Window parent, boolean exit, String[] t, int i, String[] a ) {
        exitOnClose = exit;
        texts = t;
        index = i;
        args = a;
        if( parent == null )
            parent = Launcher.createFrame();
        // Any parent that is not a Frame is cast to Dialog, so other Window types throw
        // ClassCastException, and the third argument makes the dialog modal exactly when exit is
        // set.
        if( parent instanceof Frame )
            dialog = new JDialog( (Frame)parent, title, exit );
        else
            dialog = new JDialog( (Dialog)parent, title, exit );
        dialog.addWindowListener( new WindowCloseAdapter( this ) );
        urlButton = new JButton();
        urlButton.setFont( new Font( "Dialog", Font.BOLD, 20 ) );
        urlButton.addActionListener( this );
        editorPane = new JEditorPane();
        editorPane.setFont( new Font( "Dialog", Font.PLAIN, 14 ) );
        editorPane.setForeground( Color.red );
        editorPane.setEditable( false );
        switchButton = new JButton();
        switchButton.setFont( new Font( "Dialog", Font.BOLD, 14 ) );
        switchButton.addActionListener( this );
        GridPanel panel = new GridPanel();
        panel.setInsets( 10 );
        panel.setWeight( 0 );
        panel.addAt( urlButton, 0, 0, -1, 1 );
        JComponent sp = new JScrollPane( editorPane );
        editorPane.setBorder( BorderFactory.createEmptyBorder() );
        sp.setBorder( BorderFactory.createEmptyBorder() );
        // The editor pane and its scroll pane take the panel's background and have no borders, so
        // the text sits directly on the panel's color.
        editorPane.setBackground( panel.getBackground() );
        sp.setBackground( panel.getBackground() );
        // Only the scroll pane is added with weight 1, while both buttons are added with weight 0.
        panel.setWeight( 1 );
        panel.addAt( sp, 0, 1, -1, 1 );
        panel.setWeight( 0 );
        panel.addAt( switchButton, 0, 2, -1, 1 );

        Container content = dialog.getContentPane();
        content.setLayout( new BorderLayout() );
        content.add( BorderLayout.CENTER, panel );

        // updateContent ends by showing the dialog, so a modal dialog keeps this constructor from
        // returning while it stays visible.
        updateContent();
    }

    public WebAssistantDialog( Window w, String t[] ) {
        // The text-array form is always modal and exits on close, and index -1 selects the texts
        // over the resources.
        this( w, true, t, -1, null );
    }

    public WebAssistantDialog(  Window w, int i, String[] a, boolean exit ) {
        this( w, exit, null, i, a );
    }

    /**
        Fills the dialog with the text of the current language and shows it.
     */
    private final void updateContent() {
        url = "http://www.assistant-info." +
            (Settings.isLanguage( 1 ) ? "de" : "com") +
                ".example/start";
        urlButton.setText( "URL: " + url );
        String text = "";
        // An index of -1 means the given texts are used; otherwise the resource at index is used,
        // formatted with args when args is not null.
        if( index != -1 ) {
        	if( args == null )
        		text = TextResources.lookupDefault( index );
        	else
        		text = TextResources.formatArgs( index, args );
        }
        else {
        	// Settings.language must be a valid index into texts.
        	text = texts[Settings.language];
        }
        text = text.trim();
        try {
            // The text counts as HTML only when, after trimming, it starts with lowercase
            // "<html>"; any exception from setting the type is ignored, and the text is set
            // anyway.
            editorPane.setContentType( text.startsWith( "<html>" ) ? "text/html" : "text/plain" );
        } catch( Exception ex ) {
            // ignore
        }
        editorPane.setForeground( Color.red );
        editorPane.setText( text );
        switchButton.setText(
            TextResources.lookupDefault( Settings.isLanguage( 1 ) ?
                                             126 :
                                             125 ) );
        // Moves the caret to the start so the pane opens at the top of the text.
        editorPane.setCaretPosition( 0 );
        TextResources.printError( url + "\r\n");
        // For HTML, the document's plain text without tags is printed instead of the raw markup.
        if( editorPane.getDocument() instanceof HTMLDocument ) {
            HTMLDocument document = (HTMLDocument)editorPane.getDocument();
            try {
                TextResources.print( document.getText( 0, document.getLength() ) );
            } catch( BadLocationException ble ) {
                // ignore
            }
        } else {
            TextResources.print( text );
        }
        centerAndShow();
    }

    public final void actionPerformed( ActionEvent e ) {
        Object source = e.getSource();
        if( switchButton == source ) {
            // If Settings.isLanguage(1) holds, the language becomes 0, otherwise it becomes 1; the
            // dialog is then refilled and shown again.
            Settings.setLanguage( Settings.isLanguage( 1 ) ?
                                      0 :
                                      1 );
            updateContent();
        }
        else if( urlButton == source ) {
            Launcher.openBrowser( url );
        }
    }

    private final void dispose() {
        dialog.dispose();
        if( exitOnClose )
        	System.exit( 130 );
    }

    /** pack, center and show the dialog */
    private final void centerAndShow() {
        dialog.pack();
        Dimension size = dialog.getSize();
        Dimension host = dialog.getToolkit().getScreenSize();
        int w = ( ( host.width  ) >> 1 ) - ( ( size.width  ) >> 1 );
        int h = ( ( host.height ) >> 1 ) - ( ( size.height ) >> 1 );
        dialog.setLocation( w, h );
        dialog.setVisible( true );
    }

    /**
     * Static entry to the private dispose, which disposes the dialog and, when exitOnClose is set,
     * exits with status 130.
     */
    public final static void close( WebAssistantDialog assistant ) {
    	assistant.dispose();
    }

}
