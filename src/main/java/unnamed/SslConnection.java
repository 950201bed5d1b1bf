/*
 * Speaks HTTPS directly to the server by replacing the plain socket with a TLS socket from the
 * shared static sslFactory, which must be set before the first connect. The handshake, with host
 * name checking, completes before any request is written. All request and response handling is
 * inherited.
 */
package unnamed;

import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SslConnection extends PlainConnection
{
	public static SSLSocketFactory sslFactory;
	
	public SslConnection(Settings config)
	{ super(config);
	}


    public final boolean isKind(int kind)   
    { return 2 == kind;
    }

 
   	public final String getConnectionHeader()   
    { return response.getLowerHeaderValue("connection");
   	}


    public final boolean connectRequest(HttpRequest request, String host, int port) throws Exception
	{ httpRequest = request;
    	this.request = request.getUrl();
		request.setVersion(config.httpVersion);
		request.setHeader("host", host);
		return super.connect(host, port);
	}

   
    /**
     * A failed handshake closes the socket and is rethrown as ServiceException carrying the
     * original message.
     */
    public final Socket openSocket(String host, int port) throws Exception
  	{ SSLSocket secureSocket = (SSLSocket)sslFactory.createSocket(host, port);	
		identifyHost(secureSocket);
		try { secureSocket.startHandshake(); } 
		catch (Exception e) { secureSocket.close(); throw new ServiceException(e.getMessage()); }
		return secureSocket;
	}


    /** Has the handshake check the server's certificate against the host name, as a browser does. */
    public static final void identifyHost(SSLSocket secureSocket)
  	{ SSLParameters parameters = secureSocket.getSSLParameters();
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		secureSocket.setSSLParameters(parameters);
	}
}
