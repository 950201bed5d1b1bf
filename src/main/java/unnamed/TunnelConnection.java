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

 
   	public final String getConnectionHeader()	
    { return "keep-alive";
   	}


    public final boolean connectRequest(HttpRequest request, String host, int port) throws Exception
	{ httpRequest = request;
    	this.request = request.getUrl();
		request.setVersion(config.proxyMode);
		request.setHeader("host", host);
		request.applyDefaults();
		return super.connect(host, port);
	}

    
    public final Socket openSocket(String host, int port) throws Exception
  	{ String query = new StringBuffer(100).append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.0\r\nUser-Agent: MM3-WebAssistant\r\n\r\n").toString();
  		byte query2[];
  		try { query2 = query.getBytes("ASCII7"); }
  		catch (UnsupportedEncodingException e) { query2 = query.getBytes(); }
 
  		Socket secondarySocket = new Socket(config.sslHost, config.sslPort);
  		OutputStream headerStream = secondarySocket.getOutputStream();
  		headerStream.write(query2);
  		headerStream.flush();
  
  		ChunkedInputStream bodyStream = new ChunkedInputStream(secondarySocket.getInputStream());
  		String responseLine = null;  
  		try { responseLine = bodyStream.readLine(); }
  		catch (Exception e) { secondarySocket.close(); throw new Exception(""); }
  		if (responseLine == null) { secondarySocket.close(); throw new Exception(""); }
  
  		HttpResponse header = new HttpResponse(responseLine);	
  		String line; //Header lesen
  		while ((line = bodyStream.readLine()) != null) header.parseHeaderLine(line);
  		if (!header.hasStatusCode(200)) { secondarySocket.close(); throw new Exception("Unable to tunnel through "); }
  
		SSLSocket secureSocket = (SSLSocket)sslFactory.createSocket(secondarySocket, host, port, true);	
		SslConnection.identifyHost(secureSocket);
		try { secureSocket.startHandshake();} 
		catch (Exception e) { secureSocket.close(); throw new ServiceException(e.getMessage()); }
		return secureSocket;
	}
}
