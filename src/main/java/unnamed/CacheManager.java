package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Synchronized queue of page requests, started as page loaders up to a limit. */
public class CacheManager {
    /**
     * Maps request id to CacheEntry. HashMap order is unspecified, so entries are not started or
     * polled in insertion order.
     */
    public HashMap entries = new HashMap();
    public Settings setup;
    public int active = 0;
    /**
        Creates an empty queue for the given settings.<br><br>
        @see PageLoader
     */
    public CacheManager( Settings s ) {
        setup = s;
    }

    /** Queues the requests of the list whose id is not queued yet.<br><br>
        @see CacheEntry
     */
    public final synchronized void addEntries( List list, String parent, int depth, boolean allowed ) {
        PageRequest key;
        Iterator iterator = list.iterator();
        while ( iterator.hasNext() ) {
    		key = (PageRequest)iterator.next();
            Object id = key.getSpec();
            // For a duplicate id the first entry is kept, along with its parent and depth.
            if( !entries.containsKey( id ) ) {
                entries.put( id, new CacheEntry( key, parent, depth, allowed ) );
            }
        }
    }

    /** Synchronized entry remover. */
    public final synchronized void removeEntry( String url ) {
        entries.remove( url );
    }

    /** Nondestructive entry counter. */
    public final int getCount() {
        return entries.size();
    }

    /** Resets the internal entries cache. */
    public final synchronized void clearEntries() {
        entries.clear();
        active = 0;
    }

    /**
        Adds count to the active loaders and starts loaders for queued entries
        until the configured limit is reached; a counter left below 0 (by
        clearEntries while loaders ran) is set back to 0 when the queue runs empty.
     */
    public final synchronized void startFetches( int count ) {
        active += count;
        CacheEntry entry;
        Iterator iterator = entries.entrySet().iterator();
        while ( true ) {
            // The limit is setup.prefetchMax, and it is checked before each start, including the first.
            if( active >= setup.prefetchMax )
                return;
            if( !iterator.hasNext() )
                break;
            try {
                entry = (CacheEntry)( (Map.Entry)iterator.next() ).getValue();
                // The entry is removed before its loader starts, so it can never be started twice.
                iterator.remove();
                active++;
                new PageLoader( setup, entry ).start();
            } catch( Exception ex ) {
                // ignore
            }
        }
        // Reached only when the queue empties below the limit. For example, with limit 5, active 2
        // and one queued entry, active goes to 3 and stays there while those loaders run.
        if( active < 0 )
            active = 0;
    }

    /** Synchronized entry removing fetcher. */
    public final synchronized CacheEntry pollEntry() {
        CacheEntry entry = null;
        Iterator iterator = entries.entrySet().iterator();
        if ( iterator.hasNext() ) {
            try {
                entry = (CacheEntry)( (Map.Entry)iterator.next() ).getValue();
                iterator.remove();
            } catch( Exception ex ) {
                // ignore
            }
        }
        return entry;
    }

}
