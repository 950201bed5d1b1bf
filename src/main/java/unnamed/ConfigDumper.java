/*
 * Builds a help listing of configuration keys and writes it row by row through
 * TextResources.print. printHelp calls the typed helpers in a fixed order, and each helper turns
 * its default into a value string and passes key and value to printPair, which adds an empty
 * comment column for printRow. Every row has the form key, tab, space, value, tab, space, comment,
 * and a bracketed entry marks the default. printKey with an empty string yields a blank separator
 * row, and keys that start with a line break and // act as section headings.
 */
package unnamed;

/**
    Prints the configuration keys with their default values as help.
 */
public class ConfigDumper implements ConfigValues {

    /**
     * Prints a row with an empty value column, used for keys without a default and for blank or
     * heading rows.
     */
    private final static void printKey( final String k ) {
        printPair( k, "" );
    }

    /** marks the label whose value equals the default */
    private final static void printLongChoice( final String k, final long[] ll, final long ls, final String[] l ) {
        // The labels array l is read at the same index as ll, so it must be at least as long as ll
        // or an ArrayIndexOutOfBoundsException follows.
        StringBuffer value = new StringBuffer( 100 );
        for( int i = 0; i < ll.length; i++ ) {
            // Every entry equal to ls is bracketed, so duplicates in ll mark several labels, and a
            // default not found in ll marks none.
            if( ll[i] == ls )
                value.append( '[' ).append( l[i] ).append( "] " );
            else
                value.append( l[i] ).append( ' ' );
        }
        printPair( k, value.toString() );
    }

    /** marks the choice at the default index */
    private final static void printStringChoice( final String k, final String[] l, final int s ) {
        StringBuffer value = new StringBuffer( 100 );
        for( int i = 0; i < l.length; i++ ) {
            // s is an index: with labels a, b, c and s = 1 the value reads "a [b] c ", and an
            // index outside 0 to l.length - 1, such as -1, leaves all of them unbracketed.
            if( i == s )
                value.append( '[' ).append( l[i] ).append( "] " );
            else
                value.append( l[i] ).append( ' ' );
        }
        printPair( k, value.toString() );
    }

    private final static void printInt( final String k, final int v ) {
        // For example, printInt("port", 8080) gives the value "[8080]".
        printBracketed( k, Integer.toString( v ) );
    }

    private final static void printBracketed( final String k, final String v ) {
        printPair( k, new StringBuffer().append( '[' ).append( v ).append( ']' ).toString() );
    }

    private final static void printBoolean( final String k, final boolean b ) {
        // A true default gives "[yes] no" and a false one gives "yes [no]".
        printPair( k, b ? "[yes] no" : "yes [no]" );
    }

    /** marks the value equal to the default */
    private final static void printIntChoice( final String k, final int[] il, final int s ) {
        StringBuffer value = new StringBuffer( 100 );
        for( int i = 0; i < il.length; i++ ) {
            // s is compared as a value, not used as an index, so a default missing from il leaves
            // every entry unbracketed.
            if( s == il[i] )
                value.append( '[' ).append( il[i] ).append( "] " );
            else
                value.append( il[i] ).append( ' ' );
        }
        printPair( k, value.toString() );
    }

    private final static void printPair( final String s0, final String s1 ) {
        printRow( s0, s1, "" );
    }

    /**
     * Every row passes through here, and with an empty comment each row still ends with a tab and
     * a space.
     */
    private final static void printRow( final String k, final String v, final String c ) {
        TextResources.print( new StringBuffer()
            .append( k ).append( "\t " )
            .append( v ).append( "\t " )
            .append( c ).toString() );
    }

    /**
        Prints the help dump.
     */
    public static final void printHelp() {
        // The first three rows are built with printRow directly, and two of them carry a
        // description in the comment column.
        printRow( "help", "", "print this help message" );
        printRow( "version", "", "print product version" );
        printRow( "resource", "", "" );
        printKey( "" );
        printBoolean( "isOnline", false );
        // 6 × 60 × 60 × 1000 = 21600000 ms, which is six hours. The value is bracketed only if
        // reloadTimes contains it.
        printLongChoice( "htmlReloadTime", reloadTimes, 6 * 60 * 60 * 1000L, blankStrings );
        // Both reload keys share reloadTimes and blankStrings, and only the default differs.
        printLongChoice( "gifReloadTime", reloadTimes, 43500000L, blankStrings );
        printKey( "" );
        printBoolean( "isRelaod", true );
        printKey( "" );
        printBoolean( "isDisplayProtocol", false );
        printBoolean( "isDisplayStatistic", false );
        printKey( "" );
        printBoolean( "isProtocolBrowser", true );
        printBoolean( "isProtocolFrett", true );
        printBoolean( "isProtocolErr", true );
        // The line break before // puts each heading on its own line, leaving a gap before the
        // section.
        printKey( "\r\n//general" );
        printStringChoice( "language", blankPair, 0 );
        printStringChoice( "ls", pageTypes, 0 );
        printBoolean( "isJavaScript", false );
        // 12 is a value, not an index, and it is bracketed only if fontSizes contains it.
        printIntChoice( "fontSize", fontSizes, 12 );
        printBoolean( "isIESearchWindow", false );
        printBracketed( "IESearchWindowURL", "http://ie.search.msn.com/de/srchasst/srchasst.htm" );
        printBoolean( "isBrowseServerFrame", false );
        printKey( "\r\n//program start" );
        printInt( "port", 8080 );
        printBoolean( "isStartAsIcon", false );
        printInt( "toolTipInitialDelay", 750 );
        // 5 × 60 × 1000 = 300000, printed as "[300000]".
        printInt( "toolTipDismissDelay", 5 * 60 * 1000 );
        printInt( "toolTipReshowsDelay", 750 );
        printKey( "\r\n//HTTP protocol" );
        printBoolean( "isProxyHttp", false );
        printKey( "proxyHttpHost" );
        printInt( "proxyHttpPort", 80 );
        // Index 1 marks the second entry of httpVersions, so the array needs at least two entries
        // for a default to show.
        printStringChoice( "httpVersion", httpVersions, 1 );
        printStringChoice( "referer", domainModes, 0 );
        printStringChoice( "userAgent", userAgentModes, 2 );
        printBoolean( "isUserAgentAdd", true );
        printBracketed( "userAgentManual", "MM3-WebAssistant" );
        printBoolean( "isCookToServer", true );
        printBoolean( "isCookFromServer", true );
        printKey( "\r\n//HTTPS protocol" );
        printBoolean( "isProxyHttps", false );
        printKey( "proxyHttpsHost" );
        printInt( "proxyHttpsPort", 443 );
        printBoolean( "isHttpsTransform", true );
        printBoolean( "isHttpsSSLServer", true );
        printInt( "httpsSSLServerPort", 8888 );
        printKey( "\r\n//FTP protocol" );
        printBoolean( "isProxyFtp", false );
        printKey( "proxyFtpHost" );
        printInt( "proxyFtpPort", 21 );
        printStringChoice( "ftpPassword", ftpPasswordModes, 0 );
        printKey( "ftpPasswordManual" );
        printKey( "\r\n//marks" );
        printStringChoice( "localLink", onlineStates, 1 );
        printStringChoice( "localLinkMark", standardModes, 0 );
        printKey( "localLinkManual" );
        printStringChoice( "changeText", yesNoValues, 1 );
        printStringChoice( "changeTextMark", displayModes, 0 );
        printKey( "changeTextManual" );
        printKey( "\r\n//frett" );
        // 9 and 1 here are values searched for in the arrays, not indexes.
        printIntChoice( "frettMax", sequenceOneToTen, 9 );
        printIntChoice( "frettDepth", rangeZeroToTen, 1 );
        printStringChoice( "frettFollow", scopeLevels, 0 );
        printBoolean( "isFrettLinkAll", false );
        printBoolean( "isFrettLinkImg", false );
        printBoolean( "isFrettLinkPdf", false );
        printBoolean( "isFrettLinkZip", false );
        printKey( "\r\n//mirror" );
        printBoolean( "isMirrorProtocol", true );
        printStringChoice( "mirrorFileName", mirrorFileNames, 0 );
        printKey( "\r\n//cache" );
        printKey( "cacheActiv" );
        printKey( "cacheDeactiv" );
        printBoolean( "isStore", true );
        printBoolean( "isZip", false );
        printKey( "\r\n//local" );
        // Index 1 marks the second entry of notFoundModes, just as it does for blockedPageModes
        // further down.
        printStringChoice( "noFound", notFoundModes, 1 );
        printBoolean( "isFileProtocolWWW", false );
        printBoolean( "isFileProtocolLocal", false );
        printBoolean( "isFileProtocolErr", false );
        printKey( "\r\n//filter" );
        printBoolean( "isFilter", false );
        printBoolean( "isSession", true );
        printStringChoice( "filter", blockedPageModes, 1 );
        printKey( "filterDomain" );
        printKey( "filterSubDomain" );
        printKey( "filterDir" );
        printKey( "filterFile" );
        printKey( "\r\n//update" );
        printBoolean( "isAutoUpdate", true );
        printStringChoice( "autoUpdate", periodUnits, 0 );
        printKey( "\r\n//client" );
        printStringChoice( "access", accessModes, 0 );
        printKey( "accessIpFrom" );
        printKey( "accessIpTo" );
        printKey( "\r\n//MM3WebAssistant" );
        // An empty default still prints brackets, giving the value "[]".
        printBracketed( "browserPath", "" );
        printBoolean( "isBrowserStart", true );
        // Last row of the listing, so the output ends without a trailing blank row.
        printBracketed( "startPage", "http://ls" );
    }

}
