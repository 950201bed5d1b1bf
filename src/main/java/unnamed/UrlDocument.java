/*
 * Rebuilds the whole text on each insertion: merges the new string in at offs, clears the
 * document, strips every character at or below space, splits the result into two lines, inserts it
 * back, then moves the caret of the panel's pathArea.
 */
package unnamed;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class UrlDocument extends PlainDocument {
    public final TreeBrowserPanel panel;

    public UrlDocument(TreeBrowserPanel panel) {
        this.panel = panel;
    }

    public final void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str != null) {
            int insertedLength = str.length();
            // The caret target is just after the inserted text, taken as typed at the current dot.
            int caretPos = this.panel.pathArea.getCaret().getDot() + insertedLength;
            int dropped = 0;
            int alen = this.getLength();
            int canlen = insertedLength + alen;
            String nv = new StringBuffer(canlen).append(this.getText(0, alen)).insert(offs, str).toString();            
            super.remove(0, alen);
            StringBuffer sb = new StringBuffer(canlen);
            for (int i = 0; i < canlen; i++) {
                char ch;
                // Each dropped character before the caret pulls the caret back one.
                if ((ch = nv.charAt(i)) > ' ') {
                    sb.append(ch);
                } else if (i < caretPos) {
                    dropped++;
                }
            }
            caretPos -= dropped;
            str = sb.toString();
            int i;
            if ((i = str.indexOf("://")) != -1) {
                if ((i = str.indexOf('/', i + 3)) != -1) {
                    sb.insert(i + 1, '\n');
                    if (i < caretPos) {
                        caretPos++;
                    }
                } else {
                    sb.append("\n ");
                }
            } else {
                sb.append("\n ");
            }
            super.insertString(0, sb.toString(), a);
            // The caret stays after the inserted text, counting the dropped characters and the line
            // break put in before it, and is clamped to the new text. A null string changes nothing.
            if (caretPos > sb.length()) {
                caretPos = sb.length();
            }
            this.panel.pathArea.getCaret().setDot(caretPos);
        }
    }
}
