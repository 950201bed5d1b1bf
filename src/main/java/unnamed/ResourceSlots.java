package unnamed;

/** Holds the four lists of the blocked-page filter and the session-ID rules. */
public class ResourceSlots {

    public String[][] sessionRules = null;

    public String[][] slots = new String[4][];

    public boolean sessionCleanup = false;

    public boolean filterEnabled;

    public ResourceSlots() {
        // After construction each slot is an empty array, never null, and sessionRules has no rows.
        for( int i = slots.length; i-- > 0; )
            slots[i] = new String[0];
        sessionCleanup = true;
        sessionRules = new String[0][0];
        filterEnabled = false;
    }

}
