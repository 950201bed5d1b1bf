/*
 * Plain text document that accepts only the ASCII digits 0 to 9, dropping every other inserted
 * character. parseIntOr reads the content back as an int.
 */
package unnamed;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class DigitsDocument extends PlainDocument {

  public  DigitsDocument() {
  }

  public  DigitsDocument( int number ) {
    try {
      // A negative number loses its sign because insertString drops '-', so -42 is stored as 42.
      // Failures are ignored.
      insertString( 0, Integer.toString( number ), null );
    }
    catch ( Exception e ) {
    }
  }

  /**
   * Returns def when the text is empty or too long for an int.
   */
  public final int parseIntOr( int def ) {
    try {
      return Integer.parseInt( getText( 0, getLength() ).trim() );
    }
    catch ( Exception e ) {
      return def;
    }
  }

  public final void insertString( int offset, String str, AttributeSet attSet ) throws BadLocationException {
    if ( str != null ) {
      int length = str.length();
      StringBuffer buffer = new StringBuffer( length );
      for ( int i = 0; i < length; i++ ) {
        char symbol;
        if ( ( ( symbol = str.charAt( i ) ) <= '9' ) && ( symbol >= '0' ) )
          buffer.append( symbol );
      }
      // An insert containing no digits at all changes nothing.
      if ( buffer.length() > 0 )
        super.insertString( offset, buffer.toString(), attSet );
    }
  }
}
