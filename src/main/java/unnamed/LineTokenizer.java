/*
 * Splits a string at control characters, meaning those below code 32 such as newlines. The
 * constructor skips everything up to the first control character. Each nextLine call then returns
 * the text from just after the current separator up to the next one.
 */
package unnamed;

public class LineTokenizer {
    public String text;
    public int length;
    public int start;
    public int position;
    public int lastChar;
    public int currentChar;

    public LineTokenizer(String text) {
        super();
        this.text = text;
        this.length = text.length();
        this.start = 0;
        this.position = 0;
        // skip ahead to the first control character
        while (this.position < this.length) {
            this.currentChar = text.charAt(this.position);
            if (this.currentChar < 32) {
                break;
            }
            ++this.position;
        }
        this.lastChar = -1;
    }

    public final String nextLine() {
        // Returns null when no further control character follows, so text before the first
        // separator and after the last one is never returned. For a, newline, b, newline, c, the
        // calls give b and then null.
        this.start = ++this.position;
        this.lastChar = this.currentChar;
        while (this.position < this.length) {
            this.currentChar = this.text.charAt(this.position);
            if (this.currentChar < 32) {
                return this.text.substring(this.start, this.position);
            } else {
                ++this.position;
            }
        }
        return null;
    }

    public final String toString() {
        return null;
    }
}
