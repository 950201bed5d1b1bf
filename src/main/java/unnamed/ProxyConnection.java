package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class ProxyConnection extends CrawlThread
{

    public Socket socket;


    public boolean keepAlive;

    public boolean revalidate = false;


    public ChunkedInputStream requestReader;
    public OutputStream clientOutput;

    public RequestHandler pluginHandler;


    public ProxyConnection(Socket socket, Settings settings)
    throws Exception {
        // is a proxy thread
        super(settings, 1);
        
        this.socket = socket;
        try {
            requestReader = new ChunkedInputStream(socket.getInputStream());
            clientOutput = socket.getOutputStream();
        }
        catch(Exception e) {
            try { socket.close(); }
            catch(IOException f) { }
            throw e;
        }
    }


    private final void prepareFileHeaders()
    throws Exception
    {
        if ( response == null ) {
            response = new HttpResponse(settings.httpVersion, 200);
            // set content-length be length of file
            long lastModified;
            if ( currentUrl.getFileFound() ) {
                lastModified = currentUrl.getFile().lastModified();
                response.addIntHeader("content-length",
                        (int) currentUrl.getFile().length() );
            }
            else {
                lastModified = System.currentTimeMillis();
            }
            // set expiration to modification time
            String expires = response.formatLastModified( lastModified );
            response.addHeader("expires", expires);
            // prevent caching
            response.addHeader("pragma", "no-cache");
            response.addHeader("cache-control", "no-cache");
        }
        writeResponse();
    }


    private final void rejectHost()
    {
        try { readRequest(); }
        catch(Exception x) { }

        try { socket.getInetAddress().getHostName(); }
        catch(Exception f) { }
        String address = socket.getInetAddress().toString();

        super.logEvent( new StringBuffer(100).
                append( TextResources.lookupDefault(394) ).append(' ').
                append( address )
        );

        try {
            keepAlive = false;
            sendResponse(403,
                    HtmlResources.getFormattedWith(14, address));
        }
        catch(Exception e) { }
    }


    /**
     * Send a not-found page or a redirect to the client,
     * depending on the notFoundMode setting.
     * This method is called by the <code>run()</code> method.
     */
    private final void sendNotFound()
    throws Exception
    {
        super.logMessage(
                TextResources.lookupDefault(26),
                new StringBuffer(100).append(" > ").
                        append(currentUrl.getPath()).toString()
        );

        switch ( settings.notFoundMode ) {
            case 1: {
                // add request body to host for output
                byte[] body;
                String host = RequestHandler.escapeHtml( currentUrl.getHost() );
                if ( ( body = currentUrl.getPostBody() ) != null ) {
                    host = new StringBuffer().append(host).
                            append( "<br>POST<br>" ).
                            append( RequestHandler.escapeHtml( new String(body) ) ).toString();
                }
                // add search term for output
                String query;
                String search;
                if ( ( query = currentUrl.getSearchTerm() ) != null &&
                        query.trim().length() > 0 ) {
                    if ( ( search = currentUrl.getSearchValue() ) != null &&
                            search.trim().length() == 0 )
                        search = null;
                }
                else {
                    search = null;
                }
                sendResponse(404, HtmlResources.getFormatted(
                        16,
                        // host, path
                        new String[] {
                                host, RequestHandler.escapeHtml( currentUrl.getPath() ),
                                HtmlResources.getFormattedWith(
                                        15,
                                        TextResources.lookupDefault(
                                                (settings.online ?
                                                        401 :
                                                        400)
                                        )
                                ),
                                (search == null ?
                                        HtmlResources.getString(12) :
                                        HtmlResources.getFormattedWith(
                                                13,
                                                RequestHandler.escapeHtml( search )
                                        ) )
                        }
                ) );
                break;
            }
            case 2: {
                String prefix = currentUrl.getProtocol() +
                        "://" + currentUrl.getHostName() +
                        currentUrl.getPortPart() + "/ls";
                redirect(prefix);
                break;
            }
        }

        // notify the browser dialog
        reporter.logLocal(this);
    }


    private final void sendNotImplemented()
    throws Exception
    {
        // notify about unknown method
        super.logEvent( new StringBuffer(1000).
                append( TextResources.lookupDefault(23) ).
                append( TextResources.lookupDefault(24) ).
                append( request.describe() )
        );

        // prepare error page with request description
        sendResponse(501, HtmlResources.getFormattedWith( 19,
                RequestHandler.escapeHtml( request.describe() ) ) );
    }

    /**
     * Report an exception that occured while retrieving a page.
     *
     * @param e			exception that was thrown
     */
    private final void sendExceptionPage(Exception e)
    throws Exception
    {
        // get description from exception
        StringBuffer buffer = new StringBuffer(50);

        if ( e instanceof CodedException ) {
            CodedException codedExc = (CodedException)e;
            super.logMessage( codedExc.getMessage(), codedExc.detail );
            buffer.append( codedExc.code ).append(' ').
                    append( codedExc.getMessage() );
        }
        else {
            // get description from message table
            buffer.append("404 ").append(
                    TextResources.lookupDefault(409) );
            // log unmapped error
            super.logException(
                    TextResources.lookupDefault(409), e );
        }

        // create status information with current cache usage
        String cacheInfo = null;
        cacheInfo = HtmlResources.getFormattedWith(15,
                TextResources.lookupDefault(
                        (settings.online ?
                                401 : 400) ));

        // create error report
        sendResponse(404, HtmlResources.getFormatted( 17,
                // error, host, path, cache status
                new String[] {
                        RequestHandler.escapeHtml( buffer.toString() ),
                        RequestHandler.escapeHtml( currentUrl.getHost() ),
                        RequestHandler.escapeHtml( currentUrl.getPath() ),
                        cacheInfo
                }
        ) );

        // notify the browser dialog
        reporter.logError(this, null);
    }


    /**
     * Notify client of proxy-only access (305) and close connection.
     * If the secure server is enabled, the connection is relayed to it instead.
     * This method is called by the <code>run()</code> method.
     *
     * @throws Exception			any exception that might occur while writing
     */
    private final void sendProxyNotice()
    throws Exception
    {
        if ( settings.sslServerEnabled ) {
            // wait until secure server is running
            while ( SecureServer.running == false ) {
                try {
                    Thread.sleep(1000);
                }
                catch (Exception e) { }
            }

            ProxyRelay relay = new ProxyRelay(requestReader, clientOutput,
                    settings.sslServerPort);
            relay.relay();
            keepAlive = false;
            return;
        }

        keepAlive = false;
        StringBuffer buffer = new StringBuffer(1000).
                append("HTTP/1.0 305\r\n").
                append("connection: close\r\n\r\n").
                append( HtmlResources.getString(
                // page text depends on whether the client is MSIE
                (isBrowser(0) ?
                        21 :
                        22) ));
        clientOutput.write( buffer.toString().getBytes("ISO-8859-1") );
        clientOutput.flush();
        super.logMessage("SSL-Server ", null);
    }


    /**
     * Send an error page with a short message to the client.
     *
     * @param e	exception to report for debugging
     */
    private final void sendServerError(Exception e)
    throws Exception
    {
        super.logException( TextResources.lookupDefault(
                56 ), e);
        sendResponse(404, HtmlResources.getFormatted(18,
                new String[] { RequestHandler.escapeHtml( currentUrl.getHost() ),
                        RequestHandler.escapeHtml( e.getMessage() ) }));

        // report broken transactions to user
        reporter.logError(this, null);
    }



    /**
     * Utility method to send simple redirect message to a new location.
     *
     * @param location		URL of new location to use
     */
    public final void redirect(String location)
    throws Exception
    {
        response = new HttpResponse(settings.httpVersion, 302);
        response.addHeader("location", location);
        response.addHeader("connection", keepAlive ? "keep-alive" : "close");
        response.addIntHeader("content-length", 0);
        writeResponse();
    }


    /**
     * Deliver an error page with an expanded description of the cause.
     *
     * @throws Exception			any exception that might occur while writing
     */
    private final void sendErrorDetail()
    throws Exception
    {
        // convert main category into prefix
        int typePrefix;
        switch ( currentUrl.matchedType ) {
            case 0:
                typePrefix = 262;
                break;
            case 1:
                typePrefix = 264;
                break;
            case 2:
                typePrefix = 265;
                break;
            case 3:
                typePrefix = 266;
                break;
            default:
                typePrefix = -1;
        }

        StringBuffer buffer = new StringBuffer(50);
        if ( typePrefix != -1 ) {
            buffer.append( TextResources.lookupDefault( typePrefix ) ).
                    append(": ");
        }
        // append detail description from the message table
        buffer.append( settings.options.slots
                [currentUrl.matchedType][currentUrl.matchedIndex] );

        // log detail code for debugging
        super.logEvent(new StringBuffer(100).
                append( TextResources.lookupDefault(28) ).
                append( currentUrl.getHost() ).append( " > " ).
                append( buffer )
        );

        String msgText;
        if ( settings.blockedPageMode == 1 ) {
            String path = currentUrl.getPath();
            msgText = HtmlResources.getFormatted(
                    24,
                    new String[] {RequestHandler.escapeHtml( currentUrl.getHost() ),
                            (path == null ? "" : RequestHandler.escapeHtml( path )),
                            buffer.toString()
                    }
            );
        }
        else {
            msgText = HtmlResources.getString(
                    23);
        }
        sendResponse(404, msgText);
    }


    // CLIENT BROWSER READ HELPER METHODS

    /**
     * Identify the browser used by the client.
     * Returns 0 for MSIE, 1 for Netscape 4 and 2 for any other browser.
     */
    public final int detectBrowser() {
        String userAgent = request.getHeaderValue("user-agent");
        if ( userAgent == null )
            return 2;
        userAgent = userAgent.toLowerCase();
        if ( userAgent.indexOf("msie") != -1 )
            return 0;
        if ( userAgent.indexOf("netscape6") != -1 )
            return 2;
        if ( userAgent.indexOf("mozilla/4") != -1 )
            return 1;
        return 2;
    }


    /**
     * Check if the client is of the specified type.
     */
    public final boolean isBrowser(int type) {
        if ( detectBrowser() == type )
            return true;
        else
            return false;
    }

    private final boolean isAllowedClient()
    {
        // retrieve IP address from socket
        byte[] address = socket.getInetAddress().getAddress();

        switch ( settings.accessMode ) {
            case 0:
                // local domain connections are allowed only (127.0.0.1 or ::1)
                if ( socket.getInetAddress().isLoopbackAddress() )
                    return true;
                // compare with the IP address of the local host
                try {
                    byte[] local = InetAddress.getLocalHost().getAddress();
                    if ( address[0] == local[0] &&
                            address[1] == local[1] &&
                            address[2] == local[2] &&
                            address[3] == local[3] )
                        return true;

                    return false;
                }
                catch(Exception e) { return false; }

            case 1:
                return true;

            case 2:
                // check IP number against address ranges
                if ( (((int)address[0]) & 0xFF) >= settings.accessIpFrom[0] &&
                        (((int)address[1]) & 0xFF) >= settings.accessIpFrom[1] &&
                        (((int)address[2]) & 0xFF) >= settings.accessIpFrom[2] &&
                        (((int)address[3]) & 0xFF) >= settings.accessIpFrom[3] &&
                        (((int)address[0]) & 0xFF) <= settings.accessIpTo  [0] &&
                        (((int)address[1]) & 0xFF) <= settings.accessIpTo  [1] &&
                        (((int)address[2]) & 0xFF) <= settings.accessIpTo  [2] &&
                        (((int)address[3]) & 0xFF) <= settings.accessIpTo  [3] )
                    return true;

                return false;
        }
        return false;
    }

    /**
     * Check if a plugin should handle the request.
     * If it was handled, the handler takes over the response
     * and the request processing is finished.
     */
    private final boolean tryPluginHandler()
            throws Exception {
        String value = currentUrl.getSearchValue();
        int sep;
        if ( value == null || (sep = value.indexOf('.')) <= 0 )
            return false;

        String suffix = value.substring(sep + 1);
        String name = value.substring(0, sep);
        if ( pluginHandler == null )
            pluginHandler = new RequestHandler(settings,
                    this, clientOutput);
        return pluginHandler.dispatchRequest(currentUrl, name, suffix);
    }


    /**
     * Create a web-tree request handler.
     */
    private final boolean handleTreeRequest()
    throws Exception
    {
        if ( currentUrl.isHostOrFile("ls") ) {
            // list of URLs
            switch ( settings.lsPageType ) {
                case 0: {
                    WebTreePage webTree = new WebTreePage(this);
                    currentUrl.resolve();
                    sendResponse( 200,
                            webTree.buildPage(2) );

                    return true;
                }
                case 1: {

                    String location = "http://www.navigator.example/start/browser.html?target=_top";
                    if ( ! currentUrl.isHost("ls") ) {
                        location = new StringBuffer().append(location).
                                append("&url=").append( currentUrl.getTargetUrl() ).toString();
                    }
                    redirect( location );
                    return true;
                }
            }
        }
        else if ( currentUrl.isHostOrFile("tree") ) {
            // tree: entries in navigation tree mode
            WebTreePage webTree = new WebTreePage(this);
            currentUrl.resolve();
            sendResponse( 200,
                    webTree.buildPage(1) );
            return true;
        }
        else if ( currentUrl.isHostOrFile("treens") ) {
            WebTreePage webTree = new WebTreePage(this);
            currentUrl.resolve();
            sendResponse( 200,
                    webTree.buildPage(1) );
            return true;
        }
        // check for explorer tree request
        else if ( settings.ieSearchWindow ) {
            if ( currentUrl.getSpec().equals(settings.searchUrl) ) {
                if ( settings.lsPageType == 1 ) {
                    redirect("http://www.navigator.example/start/browser.html?applet=explorer&target=_main");
                }
                else {
                    redirect( "http://treeie" );
                }
                return true;
            }
            if ( currentUrl.isHost("treeie") ||
                    currentUrl.isFileOrFolder("treeie") ) {
                // explorer: entries in navigation tree mode
                WebTreePage webTree = new WebTreePage(this);
                currentUrl.resolve();
                sendResponse(200, webTree.buildPage(
                        3 ) );

                return true;
            }
        }
        return false;
    }



    private final void readRequest()
    throws Exception
    {
        String firstLine = null;
        try {
            firstLine = requestReader.readLine();
        }
        catch(Exception e) {
            throw new Exception("");
        }
        if ( firstLine == null )
            throw new Exception("");
        firstLine = firstLine.trim();
        // create object for decomposing and storing the request
        request = new HttpRequest( firstLine, settings );

        // read request headers
        String lineStr;
        while ( ( lineStr = requestReader.readLine() ) != null ) {
            request.parseHeaderLine(lineStr);
        }
        // a request decrypted by the local SSL server gives its https host in the host header
        if ( socket instanceof SSLSocket )
            request.useSecureHost();
        currentUrl = request.parseUrl();

        // read the request body if a content-length is given
        int bodyLen = request.getIntHeader("content-length", -1);
        if ( bodyLen != -1 ) {
            try {
                byte[] body = readBody(bodyLen);
                request.setBody(body, false);
            }
            catch(Exception e) {
                // try to recover by ignoring wrong content-length header
                request.removeHeaders("content-length");
            }
        }

        // remember client connection mode
        int request_connection;
        // check old HTTP/1.0 connection header
        String connectValue = request.getLowerHeaderValue("connection");
        if ( connectValue == null )
            request_connection = 0;
        else if ( connectValue.indexOf("keep-alive", 0) != -1 )
            request_connection = 1 << 1;
        else // == "close"
            request_connection = 1 << 0;

        // check for new proxy header; can be keep-alive or close, or not present
        int proxy_connection;
        connectValue = request.getLowerHeaderValue("proxy-connection");

        if ( connectValue == null )
            proxy_connection = 0;
        else if ( "keep-alive".equals( connectValue ) )
            proxy_connection = 1 << 3;
        else // == "close"
            proxy_connection = 1 << 2;

        // adjust connection headers and create appropriate outgoing headers
        switch ( request_connection | proxy_connection ) {
            case 0:
                // no connection header
                request.addHeader("connection", "close");
                request.addHeader("proxy-connection", "close");
                keepAlive = false;
                break;
            case 1 << 0:
                // local close
                request.addHeader("proxy-connection", "close");
                keepAlive = false;
                break;
            case 1 << 1:
                // local keep-alive
                request.addHeader("proxy-connection", "keep-alive");
                keepAlive = true;
                break;
            case 1 << 2:
                // proxy close
                request.addHeader("connection", "close");
                keepAlive = false;
                break;
            case 1 << 3:
                // proxy keep-alive
                request.addHeader("connection", "keep-alive");
                keepAlive = true;
                break;
            case 1 << 2 | 1 << 0:
                keepAlive = false;
                break;
            case 1 << 3 | 1 << 0:
                keepAlive = true;
                break;
            case 1 << 2 | 1 << 1: // proxy close overrides
                request.setHeader("connection", "close");
                keepAlive = false;
                break;
            case 1 << 3 | 1 << 1:
                keepAlive = true;
                break;
        }
    }

    private final byte[] readBody(int length)
    throws Exception
    {
        if ( length < 0 )
            throw new IOException("content-length");
        byte[] chunk = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        while ( remaining > 0 ) {
            int n = Math.min(remaining, chunk.length);
            requestReader.readFully(chunk, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Thread main processing method.
     * Process the requests from a client and end the thread.
     */
    public final void run() {

        if ( ! isAllowedClient() ) {
            rejectHost();
        }
        else {
            // outer loop: one pass for each request if in persistent mode
            try { do {

                // read current request
                readRequest();

                if ( request.isMethod(0) ) {
                    // unknown method: send error 501 and loop if in keep-alive mode
                    sendNotImplemented();
                }
                else if ( request.isMethod(4) ) {
                    // send status 305
                    sendProxyNotice();
                }
                else if ( handleTreeRequest() == false ) {

                    // check for extended (plugin) request and try plugin handlers
                    if ( currentUrl.isExtended() &&
                            tryPluginHandler() ) { } // handled by plugin
                    else if ( ! currentUrl.resolve() ) {
                        // request could not be validated:
                        // send an error report describing the reason
                        sendErrorDetail();
                    }
                    else {
                        try {
                            if ( prepareResponse() ) {

                                if ( request.isMethod( 3 ) ) {
                                    prepareFileHeaders();
                                }
                                else {
                                    // process response and send result to client
                                    switch( response.getStatusCode() ) {
                                        case 200:
                                            if ( response.hasContentType("text/html") ) {
                                                // text output: parse for links and rewrite
                                                sendProcessedPage();
                                            }
                                            else {
                                                // binary fetch
                                                sendStaticFile();
                                            }
                                            // write summary line
                                            logger.appendInLog( super.getSummary() );
                                            break;

                                        case 302:
                                            // move, temporary: location in header
                                            sendRedirectBody();
                                            break;

                                        case 399:
                                            // ftp directory listing
                                            sendDirectoryListing();
                                            // write summary line
                                            logger.appendInLog( super.getSummary() );
                                            break;

                                        default:
                                            sendFileContent();
                                    }
                                }

                            }
                        }
                        catch (Exception e) {
                            keepAlive = false;
                        }
                        try { cache.release(currentUrl, response); }
                        catch( Exception e ) { }

                    }
                }
                super.logDebugState();

                linkQueue.startFetches(0);
                sequence += 1;

                // loop until not in keep-alive mode anymore
            } while ( keepAlive && response != null &&
                    response.hasHeaderValue("connection",
                            "keep-alive") );

            } catch(Exception x) { super.logException("", x); }
        }

        cache.decrementActive();

        close();
    }


    /**
     * Close the client connection and free resources.
     */
    public final void close()
    {
        super.close();
        try {
            requestReader.close();
            clientOutput.close();
        }
        catch(Exception f) { }
    }


    /**
     * Send content to the client.
     * Text content of unknown length or in chunked encoding is read
     * completely and sent with a content-length header, other content
     * is copied to the client.
     * This method is called by the <code>run()</code> method.
     *
     * @throws Exception			any exception that might occur while writing
     */
    private final void sendFileContent()
    throws Exception
    {
        if ( currentUrl.getFileFound() ) {
            sendNotFound();
            return;
        }

        String contentLengthStr;
        int clSize;

        if ( response.hasHeaderValue("transfer-encoding", "chunked") ) {
            if ( response.startsWithContentType("text/") ) {
                // non-binary content: read entire file from server, change headers,
                // and send result
                EncodedString str = fetcher.readBody();

                // adjust response field
                response.removeHeaders("transfer-encoding");
                response.setHeader("content-length", Integer.toString( str.getLength() ) );
                writeResponse();
                clientOutput.write( str.getData() );

                clientOutput.flush();
            }
            else { // binary, fetch chunk by chunk
                fetcher.init();
                writeResponse();
                fetcher.writeTo(clientOutput);
            }
        }
        else {
            if ( (contentLengthStr = response.getHeaderValue("content-length")) == null ) {
                clSize = -1;
            }
            else {
                try { clSize = Integer.parseInt(contentLengthStr); }
                catch (Exception exc) { clSize = -1; }
            }

            if ( clSize != -1 ) {
                // known length: send header unmodified
                if ( keepAlive && response.hasHeaderValue("connection", "keep-alive") == false ) {
                    response.setHeader("connection", "keep-alive");
                }
                writeResponse();
                fetcher.writeTo(clientOutput);
                clientOutput.flush();
            }
            else if ( response.startsWithContentType("text/") ) {
                EncodedString str = fetcher.readBody();
                response.setHeader("content-length", Integer.toString(str.getLength()));
                if ( keepAlive && response.hasHeaderValue("connection", "keep-alive") == false ) {
                    response.setHeader("connection", "keep-alive");
                }
                writeResponse();

                clientOutput.write( str.getData() );

                clientOutput.flush();
            }
            else {
                // binary content of unknown length
                fetcher.init();
                writeResponse();
                fetcher.writeTo(clientOutput);
            }
        }

        reporter.logError(this, null);
        super.logMessage("", " (" + response.getStatusCode() + ')');
    }



    /**
     * Generate and send an html file listing of an FTP directory.
     *
     * @throws Exception			if directory is not accessible etc.
     */
    private final void sendDirectoryListing()
    throws Exception
    {
        FtpClient curFtpClient = (FtpClient)fetcher;

        // write headers to generate html page
        Entry [] entries = curFtpClient.listFiles();
        StringBuffer entryBuf = new StringBuffer(1000);
        entryBuf.append("<html><body><h1>").append( RequestHandler.escapeHtml( currentUrl.getHost() )
        ).append("</h1><table>");

        int num = entries.length;
        int i;
        Entry actEntry;

        // directories first
        for ( i = 0; i < num; i++ ) {
            if ( ! (actEntry = entries[i]).directory )
                continue;
            entryBuf.append("<tr><td><a href='").append( RequestHandler.escapeHtml( actEntry.getName() ) ).
                    append("/'>").append( RequestHandler.escapeHtml( actEntry.toString() ) ).append("/</a></td>"
            + "<td  align='right'>0</td><td  align='right'>");

            if ( actEntry.date != null )
                entryBuf.append(actEntry.date);
            entryBuf.append("</td></tr>");
        }
        // then files
        for ( i = 0; i < num; i++ ) {
            if ( (actEntry = entries[i]).directory )
                continue;
            entryBuf.append("<tr><td><a href='").append( RequestHandler.escapeHtml( actEntry.getName() ) ).
                    append("'>").append( RequestHandler.escapeHtml( actEntry.toString() ) ).append("</a></td>"
            + "<td  align='right'>");
            if ( actEntry.size > 0 )
                entryBuf.append( actEntry.size );
            entryBuf.append("</td><td  align='right'>");
            if ( actEntry.date != null )
                entryBuf.append(actEntry.date);
            entryBuf.append("</td></tr>");
        }

        entryBuf.append("</table></body></html>");

        // create response
        byte[] content = entryBuf.toString().getBytes();
        response.setStatusCode(200);
        response.setHeader("content-length",Integer.toString(content.length));
        response.setHeader("connection",
                (keepAlive ? "keep-alive" : "close"));
        writeResponse();
        clientOutput.write(content);
        clientOutput.flush();
    }


    //--------------------------------------------------------------------------



    private final void filterRequestHeaders()
    {
        // change user-agent string
        String value = request.getHeaderValue("user-agent");
        switch ( settings.userAgentMode ) {
            case 1:
                request.removeHeaders("user-agent");
                break;
            case 2:
                request.setHeader("user-agent", (settings.appendAgentName && value != null) ?
                        new StringBuffer().append(value).append(" ").append(
                                settings.userAgentName).toString() :
                        settings.userAgentName);
                break;
        }

        // handle referer according to settings
        if ( (value = request.getHeaderValue("referer")) != null ) {
            switch( settings.referer ) {
                case 1:
                    request.removeHeaders("referer");
                    break;
                case 2:
                    // remove referers that do not contain the domain of the address
                    if ( value.indexOf( currentUrl.getDomain()+'.' ) == -1 )
                        request.removeHeaders("referer");
                    break;
            }
        }

        // remove cookie if not allowed
        if ( settings.cookToServer == false )
            request.removeHeaders("cookie");

        request.removeHeaders("accept-charset");

        // remove sending encoded responses that can't be understood otherwise
        request.removeHeaders("accept-encoding");

        // remove caching requests
        request.removeHeaders("pragma");
        request.removeHeaders("cache-control");

        request.removeHeaders("if-match");
        request.removeHeaders("if-none-match");
        request.removeHeaders("if-unmodified-since");
        request.removeHeaders("if-range");

        // avoid fetching partial files
        request.removeHeaders("range");

        request.normalizeHeaders();

        // remove non interaction headers
        request.removeHeaders("keep-alive");
    }


    // CACHED ACCESS (also SERVER mode)

    /**
     * Prepare the response for the current request, either from the cache
     * or by fetching it.
     *
     * @return			true if the response must still be sent to the client
     * @throws Exception			any exception that might occur during the fetch
     */
    public boolean prepareResponse()
    throws Exception {
        response = null;

        if ( settings.online != true ) {
            if ( currentUrl.needsTrailingSlash() ) {
                // redirect to add slash at the end
                redirect(new StringBuffer().append(currentUrl.getSpec()).append('/').toString() );
                return false;
            }
            else if ( currentUrl.getFileFound() ) {
                super.fetchAlternate();
                return true;
            }
            else {
                sendNotFound();
                return false;
            }
        }

        // user disk cache
        waitForCache();
        super.fetchAlternate(); // fetch original response

        // set cache time limit corresponding to file type
        long cacheTimeLimit;

        if ( response == null ) {
            cacheTimeLimit = 0;
        }
        else {
            String contentType = response.getContentType();
            if ( contentType == null ) {
                cacheTimeLimit = settings.timeout;
            }
            else {
                cacheTimeLimit = ( "text/html".equals(contentType) ?
                        settings.cacheTimeLimit :
                        settings.maxCacheAge );
            }
        }

        revalidate = (settings.changeText == 1 &&
                currentUrl.getFileFound());

        // fetch current file if not defined
        if ( cacheTimeLimit == 0 ) {

            try {
                request.removeHeaders( "if-modified-since" );
                filterRequestHeaders();
                super.fetch();

                currentUrl.setFileFound(false);
                return true; // pass through to process response

            } catch (Exception e) {

                if ( fetcher != null )
                    fetcher.disconnect();
                revalidate = false;

                if ( currentUrl.getFileFound() ) {
                    // use existing file on error
                    super.logException( TextResources.lookupDefault(
                            14), e);
                    response = altFetcher.response;
                    return true;
                }
                else {
                    if ( e instanceof ServiceException ) {
                        sendServerError(e);
                    }
                    else {
                        sendExceptionPage(e);
                    }
                    return false;
                }
            }
        }

        // check file timeout
        File srcFile;

        long fileTime = ( srcFile = currentUrl.getFile()
            ).lastModified();

        long currTime = System.currentTimeMillis();

        if ( fileTime + cacheTimeLimit < currTime ||
         // check cache control headers of the request
         ( settings.honourReload && (
           request.hasHeaderValue("pragma", "no-cache") ||
           request.hasHeaderValue("cache-control", "max-age=0")
         ) ) ||
         // response is moved
          response.hasStatusCode(302) ) {

            // check if modified
            String lastMod = response.getLastModified();
            if ( lastMod != null )
                 request.setHeader( "if-modified-since", lastMod );

            filterRequestHeaders();
            try {
                super.fetch();

                if ( response.hasStatusCode(304) ) {
                    // not modified, take from cache
                    try { srcFile.setLastModified(currTime); }
                    catch(Exception e) { }
                     revalidate = false;
                    response = altFetcher.response;
                }
                else if ( lastMod == null ||
                          ! lastMod.equals( response.getLastModified() ) ) {
                    // file modified
                    currentUrl.setFileFound(false);
                }
                else { // not modified, take from cache
                    try { srcFile.setLastModified(currTime); }
                    catch(Exception e) { }
                     revalidate = false;
                    fetcher.disconnect();
                    response = altFetcher.response;
                }
            } catch (Exception e) {
                revalidate = false;
                if ( fetcher != null )
                    fetcher.disconnect();
                super.logException( TextResources.lookupDefault(
                        14), e);
                response = altFetcher.response;
            }
        }
        else {
            // cached file is still current
            revalidate = false;
        }
        return true; // cache file read access possible
    }


    /**
     * Wait for cache access (f.e. if file is loading) and update file status.
     */
    private final void waitForCache() {
        int retries = 0;

        // check if this file is already loading
        String path = currentUrl.getSpec();
        linkQueue.removeEntry(path);
        if ( cache.claim(path) == false ) {
            while ( true ) {
                try { Thread.sleep(1000); }
                catch(Exception e) { }
                retries += 1;

                if ( retries > 120 ) { // about two minutes max. if not done
                    cache.release(currentUrl, null);// notify the others
                    break;
                }
                if ( cache.claim(path) ) break;
            }
            currentUrl.locate();
        }
    }



    public final void writeResponse()
        throws Exception {
        try {
            clientOutput.write(response.toBytes());
            clientOutput.flush();
        }
        catch(Exception e) { throw e; }
    }



    /**
     * Send formatted html response to client.
     *
     * @param status		status code for response
     * @param message		message to send with response
     *
     * @throws Exception			any exception that might occur while writing
     */
    public final void sendResponse(int status, String message)
    throws Exception {
        sendResponse(status, message.getBytes());
    }


    /**
     * Send formatted html response to client.
     *
     * @param status		status code for response
     * @param message		message to send with response
     *
     * @throws Exception			any exception that might occur while writing
     */
    public final void sendResponse(int status, byte[] message)
    throws Exception {
        response = new HttpResponse(settings.httpVersion, status);


        response.setHeader("connection",
                (keepAlive ? "keep-alive" : "close"));
        response.addHeader("content-type", "text/html");
        response.addIntHeader("content-length", message.length);
        response.addHeader("expires", response.formatLastModified(System.currentTimeMillis()));
        response.addHeader("pragma", "no-cache");
        response.addHeader("cache-control", "no-cache");
        try {
            writeResponse();
            clientOutput.write(message);
            clientOutput.flush();
        }
        catch(Exception e) {
            throw e;
        }
    }




    /**
     * Send the content of the response without modification.
     * This method is called by the <code>run()</code> and
     * <code>sendProcessedPage()</code> methods.
     *
     * @throws Exception			any exception that might occur while writing
     */
    private final void sendStaticFile()
    throws Exception
    {
        // static file from the cache
        if ( currentUrl.getFileFound() ) {
            writeResponse();
            altFetcher.writeTo(clientOutput);
            return;
        }
        if ( response.hasHeaderValue("transfer-encoding", "chunked") ) {
            fetcher.init();
        }
        boolean headerSent;
        try {
            writeResponse();
            headerSent = true;
        }
        catch(Exception e) {
            headerSent = false;
        }
        if ( headerSent ) {
            if ( settings.cacheResults ) {
                super.prepareFolder();
                fetcher.relayBody(clientOutput);
                return;
            }
            fetcher.writeTo(clientOutput);
            return;
        }
        if ( settings.cacheResults ) {
            // read stream remainder without sending it to the client
            super.prepareFolder();
            fetcher.transferBody();
        }
        keepAlive = false;
    }



    private final void sendRedirectBody()
    throws Exception {

        // check if redirect address is accepted
        if ( super.resolveRedirect(response.getHeaderValue("location") ) == null ) {
            sendErrorDetail();
            return; // not a legal redirect
        }

        String contentLengthStr;
        int clSize;
        if ( response.hasHeaderValue("transfer-encoding", "chunked") ) {
            if ( response.startsWithContentType("text/") ) {
                response.removeHeaders("transfer-encoding");
                fetcher.readBody();
                response.setHeader("content-length", "0");
            }
            else {
                fetcher.init();
            }
        }
        else {
            if ( (contentLengthStr = response.getHeaderValue("content-length")) == null ) {
                clSize = -2;
            }
            else {
                try { clSize = Integer.parseInt(contentLengthStr); }
                catch (Exception exc) { clSize = -1; }
            }
            if ( clSize > 0 ) {
                if ( response.startsWithContentType("text/") ) {
                    fetcher.readBody();
                    response.setHeader("content-length", "0");
                }
                else {
                    fetcher.init();
                }
            }
            else if ( clSize == -1 ) {
                // invalid content-length header
                response.removeHeaders("content-length");
            }
        }
        writeResponse();
    }


    /**
     * Send a textual page to the client after parsing its links.
     * This method is called by the <code>run()</code> method.
     */
    private final void sendProcessedPage()
    throws Exception
    {

        // do not process the page unless necessary
        if ( settings.markLocalLinks == false && revalidate == false &&
                settings.logWww == false &&
                (settings.online == false ||
                settings.cacheResults == false ||
                settings.recursionDepth <= 0 ) ) {
            sendStaticFile();
            return;
        }

        // revalidate page by checking attached files
        if ( revalidate ) {
            try {
                if ( parser == null )
                    parser = new LinkCollector(settings);
                revalidate = parser.parseBody( altFetcher.readBody() );
            }
            catch(Exception e) { revalidate = false; }
        }

        // read data: either local data or fetched data
        EncodedString contentStr;
        if ( currentUrl.getFileFound() ) {
            // static local file to process
            contentStr = altFetcher.readBody();
        }
        else {
            if ( settings.cacheResults ) {
                super.prepareFolder();
                contentStr = fetcher.readAndForward();
            }
            else {
                contentStr = fetcher.readBody();
            }
        }

        if ( parser == null )
            parser = new LinkCollector(settings);

        StringBuffer buffer;

        try {
            boolean processed = parser.processBody(contentStr, currentUrl);
            parser.finish(); // clean-up

            if ( processed ) {
                if ( revalidate ) {
                    if ( settings.markLocalLinks ) {
                        parser.replaceLinks();
                    }
                    else {
                        parser.rewriteLinks();
                    }
                }
                else if ( settings.markLocalLinks ) {
                    parser.markLocalLinks();
                }
                else if ( settings.logWww  ) {
                    parser.redirectHttpsLinks();
                }
            }
            else {
                buffer = new StringBuffer().append(" (").
                        append( TextResources.lookupDefault(45) );
                String charset = contentStr.getCharset();
                if ( charset != null )
                    buffer.append(": ").append(charset);
                buffer.append(')');
                super.logMessage(null, buffer.toString());
            }
        }
        catch( Throwable t ) {
        }

        // change length header field to the length after parsing
        response.setHeader("content-length", Integer.toString( contentStr.getLength() ) );
        response.setContentLength( contentStr.getLength() );

        // remove chunked encoding (reassembled by parser)
        response.removeHeaders("transfer-encoding");

        if ( keepAlive && "keep-alive".equals(response.getLowerHeaderValue("connection")) == false ) {
            response.setHeader("connection", "keep-alive");
        }

        // send response to client
        try {
            writeResponse();
            clientOutput.write( contentStr.getData() );
            clientOutput.flush();

            // considering recursive prefetching
            super.extractLinks(settings.recursionDepth > 0 ? settings.recursionDepth + 1 : 0);
        }
        catch(Exception e) {
            return;
        }
    }
}
