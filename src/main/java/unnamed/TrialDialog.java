/*
 * Modal dialog that builds its components, fills in their texts, centres itself on the screen and
 * shows itself, all from the constructor. The constructor therefore returns only after the dialog
 * is closed. The exit button ends the JVM with status 130. The toggle button switches the language
 * and refreshes the texts and size. The ok button, or any other source, just closes the dialog.
 * Closing the window frame is handled by ExitOnCloseListener.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

public class TrialDialog extends JDialog implements ActionListener {

  public JTextArea textArea;
  public JLabel statusLabel;
  public JButton okButton;
  public JButton exitButton;
  public JButton toggleButton;


  public TrialDialog( Frame parent ) {
    super( parent, ""+( ( ( BrowserLauncher.osCode & 2 ) == 2 ) ? ( "" ) : ( "Sample-" ) )+"WebAssistant Professional", true );
    addWindowListener( new ExitOnCloseListener( this ) );
    // The order matters: the components must exist before updateTexts sets their text, and pack
    // runs after that so the size fits the texts.
    buildComponents();
    updateTexts();
    positionWindow();
    setVisible( true );
  }

  public final void actionPerformed( ActionEvent e ) {
    Object o = e.getSource();
    if ( exitButton == o ) {
      setVisible( false );
      dispose();
      System.exit( 130 );
    }
    else if ( toggleButton == o ) {
      // Language 1 switches to 0, and any other language switches to 1.
      Settings.setLanguage( ( Settings.isLanguage( 0x1 ) ) ? ( 0x0 ) : ( 0x1 ) );
      updateTexts();
      // Texts differ in length between languages, so the window is packed and centred again.
      positionWindow();
    }
    else {
      setVisible( false );
      dispose();
    }
  }

  private final void positionWindow() {
    pack();
    Dimension self = getSize();
    int w = self.width;
    int h = self.height;
      // Enforces a minimum width of 450. For example, a packed size of 380x300 is widened to
      // 450x300.
      if ( w < 450 ) {
        w = 450;
        setSize( 450, h );
        invalidate();
        validate();
      }
    Dimension screen = getToolkit().getScreenSize();
    // Centres on the screen. On a screen 1280 wide, a 450-wide dialog is placed at 640 - 225 =
    // 415.
    int x = ( screen.width >> 1 ) - ( w >> 1 );
    int y = ( screen.height >> 1 ) - ( h >> 1 );
    setLocation( x, y );
  }

  private final void buildComponents() {
    Font tinyFont = new Font( "Dialog", Font.PLAIN, 12 );
    getFontMetrics( tinyFont );

    textArea = new JTextArea( 20, 20 );
    textArea.setEditable( false );
    textArea.setLineWrap( false );
    textArea.setWrapStyleWord( false );

    statusLabel = new JLabel();
    statusLabel.setFont( tinyFont );

    toggleButton = new JButton();
    toggleButton.addActionListener( this );
    okButton = new JButton();
    okButton.addActionListener( this );
    exitButton = new JButton();
    exitButton.addActionListener( this );

    GridPanel bottomPane = new GridPanel();

    bottomPane.setInsets( 5, 10, 10, 10 );
    bottomPane.setFill( 0 );
    bottomPane.setAnchor( 10 );
    bottomPane.addAt( statusLabel, 0, 0, -1, 1 );

    bottomPane.setInsets( 10, 10, 10, 10 );
    bottomPane.setWeight( .0d );
    bottomPane.setFill( 1 );
    bottomPane.setAnchor( 10 );
    bottomPane.addAt( toggleButton, 0, 1 );
    bottomPane.setWeight( 1d );
    bottomPane.setFill( 1 );
    bottomPane.setAnchor( 10 );
    // Spacer placed between the toggle button in column 0 and the exit and ok buttons in columns 2
    // and 3. It is the only cell added with weight 1.
    bottomPane.addAt( new JLabel( "" ), 1, 1 );
    bottomPane.setWeight( .0d );
    bottomPane.setInsets( 10 );
    bottomPane.setFill( 0 );
    bottomPane.setAnchor( 13 );
    bottomPane.addAt( exitButton, 2, 1 );
    bottomPane.addAt( okButton, 3, 1 );

    Color color = Color.lightGray;
    JScrollPane scroll = new JScrollPane( textArea );

    Border
    scrollBorder = BorderFactory.createMatteBorder( 10, 10, 10, 0, color );

    scroll.setBorder( scrollBorder );
    scroll.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );

    Container contentPane = getContentPane();
    contentPane.setLayout( new BorderLayout() );
    contentPane.add( "Center", scroll );
    contentPane.add( "South", bottomPane );

    textArea.setBackground( color );
    bottomPane.setBackground( color );
    contentPane.setBackground( color );

    okButton.requestFocus();
  }

  private final void updateTexts() {
    StringBuffer buffer = new StringBuffer();

    // Resources 421 and 0 are joined directly, with no separator between them.
    buffer.append( TextResources.lookupDefault( 421 ) );
    buffer.append( TextResources.lookupDefault( 0 ) );

      String text = buffer.toString();

    textArea.setText( text );
    // Moving the caret to 0 scrolls the view back to the start whenever the text is replaced.
    textArea.setCaretPosition( 0 );

    statusLabel.setText( TextResources.lookupDefault( 1 ) );
    // The toggle button shows text 126 while language 1 is active, and 125 otherwise.
    toggleButton.setText( TextResources.lookupDefault( ( Settings.isLanguage( 0x1 ) ) ? ( 126 ) : ( 125 ) ) );
    okButton.setText( TextResources.lookupDefault( 2 ) );
    exitButton.setText( TextResources.lookupDefault( 3 ) );
  }
}
