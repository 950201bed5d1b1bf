package unnamed;

abstract public class TreeBuilderBase {

    public ProxyConnection context;

    public Settings settings;

    public PageRequest request;

    public TreeBuilderBase( final ProxyConnection context ) {
        this.context = context;
        settings = context.settings;
        request = context.currentUrl;
    }

    /**
     * Whether a host folder holds only ports (as RequestBase writes it for an address, or a host
     * without a dot) rather than [sub.]tld[%3aport] entries; entry is one sub-folder, prefix removed.
     */
    public static final boolean holdsPorts( final String host, final String entry ) {
        return host.indexOf('.') != -1 || entry.matches("[0-9]+");
    }

    /**
     * Determine file type by extension
     * 
     * @param sUrl
     *            file name or URL
     * @return number of the visual type for the file extension
     */
    public final int getFileType( String sUrl ) {
        int idx;
        // Drop the query first, so "page.htm?img=x.gif" is typed by ".htm", not ".gif".
        if( ( idx = sUrl.indexOf('?') ) != -1 ) {
            // Remove request URL options
            sUrl = sUrl.substring(0, idx);
        }
        // The first matching test wins. Substring tests such as "jp" or "htm" also match "jpeg" or
        // "shtml". A name without a dot gives 0.
        if( ( idx = sUrl.lastIndexOf('.') ) != -1 ) {
            String ext = sUrl.substring(idx + 1).toLowerCase();
            if( "gif".equals(ext) || ext.indexOf("jp") != -1 || "bmp".equals(ext) ) return 2;
            if( ext.indexOf("htm") != -1 ) return 1;
            if( "js".equals(ext) || "css".equals(ext) ) return 11;
            if( "pl".equals(ext) ) return 4;
            if( "exe".equals(ext) || "bin".equals(ext) || "bat".equals(ext) ) return 3;
            if( "zip".equals(ext) || "gz".equals(ext) || "tar".equals(ext) ) return 7;
            if( "pdf".equals(ext) || "ps".equals(ext) ) return 9;
            if( "java".equals(ext) || "class".equals(ext) || "jar".equals(ext) ) return 8;
            if( "wav".equals(ext) || "au".equals(ext) || "snd".equals(ext) ) return 10; // Speaker
            if( ext.indexOf("aif") != -1 ) return 10;
            if( "mid".equals(ext) || "rmi".equals(ext) ) return 5; // Music
            if( "ra".equals(ext) || "ram".equals(ext) || "rm".equals(ext) ) return 12;
            if( "qt".equals(ext) || "mov".equals(ext) || "avi".equals(ext) || ext.startsWith("mp") ) return 6; // Mpeg
        }
        // Empty file extension or not file, directory
        return 0;
    }

    /**
     * Decode the %hh sequences of the URL specified
     * 
     * @param sUrl
     *            URL to decode
     * @return encoding-free URL string
     */
    public final String decodeUrl( final String sUrl ) {
        final StringBuffer sb = new StringBuffer(sUrl.length());
        int nEnd = 0;
        int idx = 0;
        int nStart = 0;
        int n;
        // Needs '%' plus two more characters; a trailing "%" or "%4" is left as is. Example:
        // "a%41b" gives "aAb".
        while( ( nStart = sUrl.indexOf('%', idx) ) != -1 && nStart + 3 <= sUrl.length() ) {
            try {
                // HEX
                n = Integer.valueOf(sUrl.substring(nStart + 1, nStart + 3), 16);
                sb.append(sUrl.substring(nEnd, nStart));
                switch( n ) {
                // Line feed and carriage return stay encoded as %0a and %0d, so a decoded name
                // never holds a line break.
                case 10: // 0x0a:
                    sb.append("%0a");
                    break;
                case 13: // 0x0d:
                    sb.append("%0d");
                    break;
                default:
                    sb.append( (char) n);
                }
                idx = nEnd = nStart + 3;
            } catch( final Exception ex ) {
                // On bad hex, skip only the '%'. nEnd does not move, so the raw text is copied
                // through later.
                idx = nStart + 1;
            }
        }
        sb.append(sUrl.substring(nEnd));
        return sb.toString();
    }
}
