package unnamed;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/** tree item for a file, sorted case-insensitively by name. */
public class FileItem extends Entry implements Comparable {
	public String sortKey;
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat( "EE  yy.MM.dd HH:mm" );

    public FileItem( final String k ) {
        super( k );
		// The lowercased key makes the order ignore case, using the default locale's rules.
		sortKey = k.toLowerCase();
    }
	
    /** item with directory flag, modification date and size in blocks of 1012 bytes. */
    public FileItem( final String k, final File file ) {
        this( k );
        directory = file.isDirectory();
        // For a file that does not exist, lastModified gives 0, which formats as the epoch.
        date = dateFormat.format( new Date( file.lastModified() ) );
        if( directory ) {
            size = 0;
        } else {
            final long len = file.length();
            // Size in 1012-byte blocks: 0 gives 0, 1 gives 1, 1011 gives 1, 1012 gives 2.
            // Directories get 0.
            size = (int)( len > 0 ? ( len / 1012 ) + 1 : len );
        }
    }

	public final int compareTo( final Object o ) {
		if( o instanceof FileItem ) {
			return sortKey.compareTo( ( (FileItem)o ).sortKey );
		} else {
			// Other objects are compared by their toString, which is not lowercased, so case
			// matters on that side. A null argument throws.
			return sortKey.compareTo( o.toString() );
		}
	}
    
}
