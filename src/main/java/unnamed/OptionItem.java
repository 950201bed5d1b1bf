package unnamed;

/**
 * Item of an OptionListModel; the model finds and selects items by matches.
 */
public interface OptionItem {
    public boolean matches(OptionItem item);
}
