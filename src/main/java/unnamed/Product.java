package unnamed;

/**
 * Option with a long value, a time in milliseconds, and a text resource index for its label. The
 * long-keyed twin of IdKey.
 */
public class Product implements OptionItem {
    public long value;
    public int textIndex;

    public Product(long value, int textIndex) {
        this.value = value;
        this.textIndex = textIndex;
    }

    /**
     * Matches on value only, so a Product built with text index 0 finds the listed one.
     */
    public final boolean matches(OptionItem o) {
        if (o instanceof Product) {
            if (this.value == ((Product) o).getValue())
                return true;
        }
        return false;
    }

    public final long getValue() {return value;}

    public final String toString() {return TextResources.lookupDefault(textIndex);}
}
