package unnamed;

/** Queued page request with its parent, depth and permission flag. */
public class CacheEntry {
    public String referer;
    /** Request, its id is the key of the queue. */
    public PageRequest key;
    public boolean allowed;
    public int depth;

    public CacheEntry( PageRequest key_, String referer_, int depth_, boolean allowed_ ) {
        key = key_;
        referer = referer_;
        depth = depth_;
        allowed = allowed_;
    }
    
    public final boolean isAllowed() {
    	return allowed;
    }

    /**
     * Equality and hash depend only on the request, so referer, depth and the allowed flag play no
     * part in comparisons.
     */
    public final boolean equals( Object o ) {
        return ( o instanceof CacheEntry && key.equals( ( (CacheEntry)o ).getKey() ) );
    }
    
    /** getter for attribute */
    public final String getReferer() {
        return referer;
    }
    
    /** getter for attribute */
    public final int getDepth() {
        return depth;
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
