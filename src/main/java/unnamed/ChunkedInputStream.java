package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
    Input reader supporting chunked transfer coding as defined in RFC2616,
    section 3.6.1.
 */
public class ChunkedInputStream extends InputReader {
	public boolean chunked = false;
	public int chunkRemaining = 0;
    /** creates a wrapper with given input stream. */
    public ChunkedInputStream( final InputStream input ) {
        super( input );
    }
    
    /** disables chunked mode and clears the remaining chunk size. */
	public final void reset() {
		chunked = false;
		chunkRemaining = 0;
    }
    
	/** enable chunked mode. */
	public final void enableChunked() {
		chunked = true;
	}
	
	/** true, if chunked mode is active. */
	public final boolean isChunked() {
		return chunked;
	}

	/**
	 * Fills b from offset 0 with at most n bytes. In chunked mode it reads only inside the current
	 * chunk and returns -1 at the zero-size chunk.
	 */
	public final int readChunk( final byte[] b, final int n ) throws IOException {
		if( !chunked )
			return input.read( b, 0, n );
		// A new size line is read only after the previous chunk has been fully consumed.
		if( chunkRemaining == 0 ) {
			chunkRemaining = readChunkSize();
			if( chunkRemaining == 0 )
				return -1;
		}
		// The read is capped at the chunk rest, e.g. 10 bytes left and n = 4096 read at most 10,
		// so the next size line never ends up in the data.
		final int r = input.read( b, 0, chunkRemaining > n ? n : chunkRemaining );
		chunkRemaining -= r;
		if( chunkRemaining == 0 ) {
			// These two reads skip the CR LF that follows each chunk's data.
			input.read();
			input.read();
		}
		return r;
	}
	
	/**
	 * Same as readChunk, but fills b starting at offset o.
	 */
	public final int readChunkAt( final byte[] b, final int o, final int n ) throws IOException {
		if( !chunked )
			return input.read( b, o, n );
		if( chunkRemaining == 0 ) {
			chunkRemaining = readChunkSize();
			if( chunkRemaining == 0 )
				return -1;
		}
		final int r = input.read( b, o, chunkRemaining > n ? n : chunkRemaining );
		chunkRemaining -= r;
		if( chunkRemaining == 0 ) {
			input.read();
			input.read();
		}
		return r;
	}
	
	public final void finishChunk() {
	}
	
	private static final String ISO_8859_1 = "ISO-8859-1";
	/** reads a line as ISO-8859-1 bytes; null for an empty line, exception at end of stream. */
    public final String readLine() throws Exception {
    	byte[] d = this.buffer;
    	int k = 0;
    	int m = d.length;
        int r;
        while( ( r = input.read() ) != -1 ) {
            if( r == 13 )
                continue;
            if( r == 10 )
                break;
            if( k == m ) {
                final byte[] newD = new byte[m + 100];
                System.arraycopy( d, 0, newD, 0, m );
                d = newD;
                m += 100;
                this.buffer = d;// keep the grown buffer
            }
            d[k++] = (byte)r;
        }
		if( k == 0 ) {
			if( r == -1 ) {
				throw new Exception( "" );
			} else {
				return null;
			}
		}
        return new String( d, 0, k, ISO_8859_1 );
    }
	
	/** parses the next line from an chunk payloaded stream. */
	public final int readChunkSize() throws IOException {
		// The buffer starts with room for 6 hex digits and grows by 6 when full.
		byte[] d = new byte[6]; // 8 Bit = 2 Hex => 24 Bit = 6 Hex
    	int k = 0, m = d.length;
    	int r, ext = 0;
        while( ( r = input.read() ) != -1 ) {
            if( r == 13 )
                continue;// [13, 10 = \r , \n]
            if( r == 10 )
                break;
            // Everything after ';' up to the line end is ignored as extension.
            if( r == 59 ) { // ; = end of size and beginning of chunk extension
            	ext = 1;
            	continue;
            }
            if( ext == 0 ) { // filter chunk extension which could be ASCII
	            if( r != 32 ) { // skip spaces
		            if( k == m ) {
		                final byte[] newD = new byte[m + 6];
		                System.arraycopy( d, 0, newD, 0, m );
		                d = newD;
		                m = d.length;
		            }
		            d[k++] = (byte)r;
	            }
            }
        }
        // The digits are hex, e.g. "1a" gives 26. An empty line or a value above 7fffffff throws
        // NumberFormatException.
        return Integer.parseInt( new String( d, 0, k, ISO_8859_1 ), 16 );
	}

}
