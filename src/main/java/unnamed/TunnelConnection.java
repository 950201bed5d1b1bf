/*
 * Reaches an HTTPS server through the configured HTTP proxy. openSocket asks the proxy for a raw
 * tunnel with CONNECT, requires status 200, and then runs a host-checked TLS handshake over that
 * same socket. Everything after the socket is inherited from the plain connection, with the
 * request switched to origin form and the host header set to the target.
 */
package unnamed;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TunnelConnection extends PlainConnection
{
	public static SSLSocketFactory sslFactory;

    public TunnelConnection(Settings settings)
	{ super(settings);
	}

	
    public final boolean isKind(int kind)
    { return 4 == kind;
    }

 
   	/**
   	 * Always reports keep-alive, so readResponseHeaders treats the tunnelled server's replies as
   	 * keep-alive whatever their own header says.
   	 */
   	public final String getConnectionHeader()	
    { return "keep-alive";
   	}


    public final boolean connectRequest(HttpRequest request, String host, int port) throws Exception
	{ httpRequest = request;
    	this.request = request.getUrl();
		request.setVersion(config.httpVersion);
		request.setHeader("host", host);
		request.useOriginForm();
		return super.connect(host, port);
	}

    
    public final Socket openSocket(String host, int port) throws Exception
  	{ String query = new StringBuffer(100).append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.0\r\nUser-Agent: MM3-WebAssistant\r\n\r\n").toString();
  		byte queryBytes[];
  		// If the runtime does not know that charset name, the platform default encoding is used.
  		try { queryBytes = query.getBytes("ASCII7"); }
  		catch (UnsupportedEncodingException e) { queryBytes = query.getBytes(); }
 
  		Socket proxySocket = new Socket(config.proxyHttpsHost, config.proxyHttpsPort);
  		OutputStream proxyOutput = proxySocket.getOutputStream();
  		proxyOutput.write(queryBytes);
  		proxyOutput.flush();
  
  		ChunkedInputStream proxyReader = new ChunkedInputStream(proxySocket.getInputStream());
  		String responseLine = null;  
  		try { responseLine = proxyReader.readLine(); }
  		catch (Exception e) { proxySocket.close(); throw new Exception(""); }
  		if (responseLine == null) { proxySocket.close(); throw new Exception(""); }
  
  		HttpResponse header = new HttpResponse(responseLine);	
  		String line; //Header lesen
  		while ((line = proxyReader.readLine()) != null) header.parseHeaderLine(line);
  		// Any status other than 200 closes the proxy socket and fails the connect.
  		if (!header.hasStatusCode(200)) { proxySocket.close(); throw new Exception("Unable to tunnel through "); }
  
		// The true flag makes closing the TLS socket also close the proxy socket beneath it.
		SSLSocket secureSocket = (SSLSocket)sslFactory.createSocket(proxySocket, host, port, true);	
		SslConnection.identifyHost(secureSocket);
		try { secureSocket.startHandshake();} 
		catch (Exception e) { secureSocket.close(); throw new ServiceException(e.getMessage()); }
		return secureSocket;
	}
}
