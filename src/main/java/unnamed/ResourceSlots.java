package unnamed;

/** Holds four empty string slots and an empty table of defaults. */
public class ResourceSlots {

    public String[][] defaults = null;

    public String[][] slots = new String[4][];

    public boolean sessionCleanup = false;

    public boolean filterEnabled;

    public ResourceSlots() {
        // After construction no slot is null, each is an empty array, and defaults has zero rows.
        for( int i = slots.length; i-- > 0; )
            slots[i] = new String[0];
        sessionCleanup = true;
        defaults = new String[0][0];
        filterEnabled = false;
    }

}
