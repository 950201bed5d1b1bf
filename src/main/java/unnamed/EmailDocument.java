/*
 * Plain text document that passes every insert through filterEmail. When nothing survives the
 * filter, no text is inserted.
 */
package unnamed;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class EmailDocument extends PlainDocument {

  public final void insertString( int offset, String str, AttributeSet attSet ) throws BadLocationException {
    str = EmailDocument.filterEmail( str );
    if ( str != null )
      super.insertString( offset, str, attSet );
  }

  /**
   * Keeps lowercase letters, digits and the characters @.-_+, lowercases A to Z, and drops
   * everything else. For example, "Ab C@x" becomes "abc@x". Returns null for null input or when no
   * character survives.
   */
  public static String filterEmail( String str ) {
    if ( str != null ) {
      int length = str.length();
      StringBuffer buffer = new StringBuffer( length );
      for ( int i = 0; i < length; i++ ) {
        char symbol;
        if (
            ( ( symbol = str.charAt( i ) ) >= 'a' ) && ( symbol <= 'z' )
            || ( symbol <= '9' ) && ( symbol >= '0' ) || ( "@.-_+".indexOf( symbol ) != -1 )
          )
          buffer.append( symbol );
        else if ( ( symbol >= 'A' ) && ( symbol <= 'Z' ) )
          buffer.append( (char)( 'a' + ( symbol - 'A' ) ) );
      }
      if ( buffer.length() > 0 )
        return buffer.toString();
    }
    return null;
  }
}
