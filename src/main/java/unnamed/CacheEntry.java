package unnamed;

/** Queued page request with its parent, depth and permission flag. */
public class CacheEntry {
    public String name;
    /** Request, its id is the key of the queue. */
    public PageRequest key;
    public boolean allowed;
    public int priority;

    public CacheEntry( PageRequest k, String n, int p, boolean a ) {
        key = k;
        name = n;
        priority = p;
        allowed = a;
    }
    
    public final boolean isAllowed() {
    	return allowed;
    }

    /**
     * Equality and hash depend only on the request, so name, priority and the allowed flag play no
     * part in comparisons.
     */
    public final boolean equals( Object o ) {
        return ( o instanceof CacheEntry && key.equals( ( (CacheEntry)o ).getKey() ) );
    }
    
    /** getter for attribute */
    public final String getName() {
        return name;
    }
    
    /** getter for attribute */
    public final int getPriority() {
        return priority;
    }
    
    /** getter for attribute */
    public final PageRequest getKey() {
        return key;
    }

    public final int hashCode() {
        return key.hashCode();
    }

    /**
     * Prints the request id, which is also the key this entry has in CacheManager.
     */
    public final String toString() {
        return key.getSpec();
    }

}
