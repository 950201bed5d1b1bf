/*
 * Talks HTTP to one server over a socket that is kept open between requests when both sides allow
 * it. connectRequest stores the request and calls connect. connect reuses or reopens the socket,
 * writes the request headers, and reads and rewrites the response headers, setting closeAfter as
 * it goes. A body method then copies the body to a stream, to the local copy, or into a byte
 * array; a failure while reading sets closeAfter so the next connect starts on a fresh socket.
 * Subclasses change how the socket is opened and how the response's connection header is read.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class PlainConnection extends ResponseSender
{
	public String host; 
	public int port; 
	public OutputStream outputStream;
	public ChunkedInputStream reader;
	/**
	 * When true, the next connect drops the current socket instead of reusing it.
	 */
	public boolean closeAfter; 

    public PlainConnection(Settings config)
	{ super(config);
	}
 
 
    public final ChunkedInputStream getReader()
    { return reader;
    }
 

	/**
	 * Each close is tried on its own, so one failure does not leave the others open; the null host
	 * and port -1 make the next connect open a new socket.
	 */
	public final void disconnect()
	{ try { if (reader != null) reader.close();} catch (Exception e) {} 
		try { if (outputStream != null) outputStream.close(); } catch (Exception e) {}
		try { if (socket != null) socket.close(); } catch (Exception e) {};
	 
		reader = null; outputStream = null; socket = null;
		host = null; port=-1;
	}

	
    /**
     * Returns true when a new socket was opened and false when an existing one served the request.
     * A socket is reused only for the same host and port while closeAfter is false. A failed reset
     * or a failed header write is retried once on a fresh socket. Failed response headers are
     * retried once by reopening and sending the request again; a second failure is thrown.
     */
    public final boolean connect(String host, int port) throws Exception
	{ boolean reconnected;
  
		if (socket!=null && ( closeAfter || port != this.port || !host.equals(this.host))) disconnect(); 
		
		try 
		{ if (socket==null) 
	 	  {	reconnected = true; 
				open(host, port); 
			}
			else 
			{ reconnected=false; reader.reset(); }
		}
		catch (Exception e)
		{ reconnected = true;
			disconnect();
			open(host, port);
		}
		try 
		{ sendRequestHeaders(); } 
		catch (Exception e)
		{ reconnected = true; 
			disconnect();
			open(host, port);
			sendRequestHeaders();
		}
		try { readResponseHeaders(); return reconnected;}
		catch (Exception e)
		{ disconnect();
			open(host, port);
			sendRequestHeaders();
			readResponseHeaders();
		}
		return true;
	}

   
    private final void open(String host, int port) throws Exception 
   	{ socket = openSocket(host, port); 
    	this.host = host;
    	this.port = port; 
    	outputStream = socket.getOutputStream();
		reader = new ChunkedInputStream(socket.getInputStream());
	}

   
    public final void writeTo(OutputStream out) throws Exception
  	{ copyBodyTo(out);
  		out.flush();
  	}

 
  	/**
  	 * With a known length it copies until that many bytes have arrived or the stream ends. With -1
  	 * (chunked) or -2 (unknown) it copies to the end and records the count as the length; a length
  	 * of 0 copies nothing. Chunk trailers are read afterwards so the stream sits at the start of
  	 * the next response.
  	 */
  	private final void copyBodyTo(OutputStream out) throws Exception
  	{ try
  	  {	byte[] buffer = super.buffer;
  	  	int bufferLength = buffer.length;
  	  	int contentLength = response.getContentLength();

  	  	if (contentLength > 0)	
  	  	{ int bytesCopied=0;  
  	  	  int length;
 
  	  	  while (bytesCopied < contentLength && (length = reader.readChunk(buffer, bufferLength)) != -1)
  	  	  { bytesCopied += length;
  	  	  	out.write(buffer, 0, length);
  	  	  }
  	  	}
		else if (contentLength != 0)
		{ // unknown length: copy until the stream ends
		  int bytesCopied=0;
  	  	  int length;
 
  	  	  while ((length = reader.readChunk(buffer, bufferLength)) != -1)
  	  	  { bytesCopied += length;	 
  	  	  	out.write(buffer, 0, length);
  	  	  }
		  response.setContentLength(bytesCopied); 	
		}
		if(!reader.isChunked()) return;  
		readTrailers(); 
 
  	  }
      catch (Exception e)
	  {	closeAfter = true;	 	
		throw e;
	  }
	}
    
 
  	/**
  	 * Saves the body only to the local copy, closing that stream before rethrowing on failure.
  	 */
  	public final void transferBody() throws Exception
  	{ OutputStream out = super.createResponseStream();
		try { copyBodyTo(out); }
		catch (Exception e) { try { out.close(); } catch (Exception e2) {} throw e; }
  		out.flush();
		out.close();
	}

    
  	/**
  	 * Copies the body to out and to the local copy in one pass. Write errors on either side are
  	 * ignored, so one target failing neither stops the other nor leaves the body half read.
  	 * Without a local copy it falls back to writeTo.
  	 */
  	public final void relayBody(OutputStream out) throws Exception
  	{ OutputStream localStream = null;
  	  try
  	  { byte[] buffer = super.buffer;
  	  	int bufferLength = buffer.length;
  	  	int contentLength = response.getContentLength(); 

		try { localStream = super.createResponseStream(); }
		catch (Exception e) 
		{ writeTo(out);  
			return; 
		}

		if (contentLength > 0)
		{ int length;
		  int forwarded = 0; 
  	  	  	while (forwarded < contentLength && (length = reader.readChunk(buffer, bufferLength)) != -1)
  	  	  	{ forwarded += length; 
				try { localStream.write(buffer, 0, length); } catch (Exception e) {}
				try { out.write(buffer, 0, length); } catch (Exception e) {}
			}
		}
		else if (contentLength != 0)
		{
		  int length;
		  int forwarded = 0; 
  	  	  	while ((length = reader.readChunk(buffer, bufferLength)) != -1)
  	  	  	{ forwarded += length; 
				try { localStream.write(buffer, 0, length); } catch (Exception e) {}
				try { out.write(buffer, 0, length); } catch (Exception e) {}
			}
		  	response.setContentLength(forwarded);
		}
  		if (reader.isChunked()) readTrailers(); 
		localStream.flush();
		localStream.close();
		out.flush();
		}
		catch (Exception e) 
		{ closeAfter = true;
		   try { if (localStream != null) localStream.close(); } catch (Exception e2) {}
		   throw e;
		}
  	}
 
  	
  	/**
  	 * Reads the whole body into an array of exactly the received size. With a known length it
  	 * starts at min(length, buffer size) and doubles, capped at what is still expected: with an
  	 * 8192-byte buffer and length 20000 it grows 8192, 16384, 20000, and it is trimmed if the
  	 * stream ends early.
  	 */
  	private final byte[] readBodyBytes() throws Exception
  	{ byte[] bodyBytes;
  
  		try
  		{ int contentLength = response.getContentLength(); 
  
  		  if (contentLength > 0) 
  		  { // grow towards the announced length as data actually arrives
  			bodyBytes = new byte[Math.min(contentLength, this.buffer.length)];
  			int offset = 0;
  			int length;
  
  			while (contentLength > 0 && (length = reader.readChunkAt(bodyBytes, offset, Math.min(contentLength, bodyBytes.length - offset))) != -1) 
  			{ offset += length;
  				contentLength -= length;
  				if (contentLength > 0 && offset == bodyBytes.length)
  				{ byte[] temp = new byte[(int)Math.min((long)offset * 2, (long)offset + contentLength)];
  					System.arraycopy(bodyBytes, 0, temp, 0, offset);
  					bodyBytes = temp;
  				}
  			}
  			if (offset < bodyBytes.length)
  			{ byte[] temp = new byte[offset];
  				System.arraycopy(bodyBytes, 0, temp, 0, offset);
  				bodyBytes = temp;
  			}
  		  }
  		  else if (contentLength != 0)
  		  { // unknown length: grow the shared buffer while reading
  			byte[] tempBytes = this.buffer;
  			int capacity = tempBytes.length;
  			int free = capacity;
  			int copied = 0; 
  			int length;
  
  			while ((length = reader.readChunkAt(tempBytes, copied, free)) != -1)
  			{ copied += length;					
  				if (copied == capacity) 
  				{ byte[] temp = new byte[capacity *= 2];
  					System.arraycopy(tempBytes, 0, temp, 0, copied);
  					tempBytes = temp;
  				}
  				free = capacity-copied;  
  			}
  			response.setContentLength(copied);
  			// The grown buffer is kept as the shared buffer, so later bodies of similar size need
  			// no regrowth.
  			this.buffer = tempBytes;
  		 
  			if (capacity == copied) bodyBytes = tempBytes;
  				else 
  				{ bodyBytes = new byte[copied];
  					System.arraycopy(tempBytes, 0, bodyBytes, 0, copied);
  				}
  		  }
  		  else bodyBytes = new byte[0];
  		  if (reader.isChunked()) readTrailers(); 
  		}
  		catch (Exception e)
  		{ closeAfter = true;
  			throw e;
  		}
  		return bodyBytes;
  	}


    public final EncodedString readBody() throws Exception
  	{ return new EncodedString(readBodyBytes(), response.getCharset());
  	}

   
  	/**
  	 * Reads the full body first, then writes it to the local copy; a failed write is swallowed so
  	 * the text is still returned.
  	 */
  	public final EncodedString readAndForward() throws Exception
  	{ byte[] body = readBodyBytes();
  		OutputStream localStream = null;
  		try
  		{ localStream = super.createResponseStream();
  			localStream.write(body);
  			localStream.flush();
  			localStream.close();
  		}
  		catch (Exception e)
  		{ try { if (localStream != null) localStream.close(); } catch (Exception e2) {} }
  		return new EncodedString(body, response.getCharset());
  	}

 
    /**
     * Trailer lines are merged into the response headers, and a connection: close among them also
     * forbids reuse.
     */
    private final void readTrailers() throws Exception
  	{ String line; 
  		while ((line = reader.readLine()) != null) response.parseHeaderLine(line);
  		if (!closeAfter && response.hasHeaderValue("connection", "close"))
  			closeAfter = true;
  	}

   
    /**
     * Parses the status line and headers, then rewrites the headers for the connection handling
     * below. A missing status line becomes an exception so that connect retries on a new socket. A
     * 100 response is skipped by reading the next header block.
     */
    private final void readResponseHeaders() throws Exception 
  	{ String responseLine = null;  
  		try { responseLine = reader.readLine(); }
  		catch (Exception e) {  throw new Exception(""); }
  		if (responseLine == null) throw new Exception("");
  
  		response = new HttpResponse(responseLine);	
  		String line; //Header lesen 
  		while ((line = reader.readLine()) != null) response.parseHeaderLine(line);

  		int statusCode = response.getStatusCode();
  		if (statusCode==100) //Header neu einlesen
  		{ readResponseHeaders();
			return;
		}
		// The stored modification time falls back to the server date when last-modified is absent;
		// fetchIfNeeded sends it back as if-modified-since.
		String modDate = response.getHeaderValue("last-modified"); //zeitpunkt erstellung
		if (modDate==null) modDate = response.getHeaderValue("date");
		response.setLastModified(modDate);
  
		if(!config.cookFromServer) response.removeHeaders("set-cookie");		
		// For gzip bodies the encoding and length headers are dropped and the response is marked
		// to close.
		if(response.hasHeaderValue("content-encoding", "gzip"))	
		{ response.setHeader("connection", "close");
			response.removeHeaders("content-encoding");
			response.removeHeaders("content-length");
			reader.finishChunk();
		}

        boolean requestKeepAlive = httpRequest.hasHeaderValue("connection", "keep-alive");
 
		 
		boolean responseKeepAlive;	
		// Without a connection header the protocol version decides; an explicit close or
		// keep-alive is kept, and any other value is replaced by close.
		String connectionReply = getConnectionHeader();
		if(connectionReply==null) 
		{ if(response.hasVersion(2)) 	 
		  { response.addHeader("connection", "close");
			responseKeepAlive=false;
		  }
		  else 
		  { response.addHeader("connection", "keep-alive");
			responseKeepAlive=true;
		  }	
		  response.removeHeaders("keep-alive");
		}
		else 
		{ if("close".equals(connectionReply)) responseKeepAlive=false;
		  else if("keep-alive".equals(connectionReply))
		  { responseKeepAlive=true;
		    response.removeHeaders("keep-alive");
		  }
		  else
	 	  { response.setHeader("connection", "close");
		    responseKeepAlive=false;
		  }
		}

		String lengthHeader = response.getHeaderValue("content-length");
  		int bodyLength; 

		// -2: length unknown, -1: chunked
		if(lengthHeader==null) bodyLength = -2; 	
		else
		{ try { bodyLength = Integer.parseInt(lengthHeader); }
		  catch(Exception e) { bodyLength = -2; }
		}

		// The reader decodes chunked bodies. On a kept-alive connection the length becomes -1;
		// otherwise it becomes -2 and transfer-encoding is removed, so the body is read to the end
		// of the stream.
		if (response.hasHeaderValue("transfer-encoding", "chunked"))
		{	if(responseKeepAlive) bodyLength = -1;	
		    else
		    { bodyLength = -2;
		      response.setHeader("connection", "close");	
		      response.removeHeaders("transfer-encoding");
		    }
		    response.removeHeaders("content-length");  
		    reader.enableChunked();
		}
		response.setContentLength(bodyLength);

		// 301, 303 and 307 are all reported as 302, so callers need only one redirect case.
		if (statusCode==301 || statusCode==303 || statusCode==307)
		{ statusCode = 302;	
		  response.setStatusCode(302);
		}
		super.parseContentType(); 

  		boolean messageBody;
		// messageBody is true for 200 and 404 with a known or chunked length, and for every 302
		// and 304.
		if ((bodyLength >= -1 && (statusCode==200 || statusCode==404)) ||
  			 statusCode==302 || statusCode==304) messageBody=true;
		else messageBody=false;	
   
		// The socket is reused only when the request and the response both ask for keep-alive and
		// messageBody is true. Example: a kept-alive 200 with unknown length (-2) sets closeAfter
		// and rewrites the header to close, because that body ends only when the server closes.
		if (requestKeepAlive)										
		{ if (responseKeepAlive) 		
		  { if (messageBody)			closeAfter = false;		
		    else	
			  { closeAfter = true;
				response.setHeader("connection", "close");
		      }
		      }
		  else if (messageBody) 		
		  {	closeAfter = true; 		
		    // Here the server socket is dropped while the header passed on still says keep-alive.
		    response.setHeader("connection", "keep-alive");
		  }
		  else
		  { closeAfter = true;
		    response.setHeader("connection", "close");		
		  }
		}
		else 
		{ closeAfter = true;
		  response.setHeader("connection", "close");			
		}
	}

 
	/**
	 * Used when the body will not be read: the response is marked to close, its length headers are
	 * removed, and closeAfter makes the next connect open a new socket.
	 */
	public final void init()
	{ response.setHeader("connection", "close");
		response.removeHeaders("content-length");
		response.removeHeaders("transfer-encoding");
		closeAfter = true; 
	}

    
    /**
     * A missing or unrecognised connection header on the request becomes close; close and
     * keep-alive are sent unchanged.
     */
    private final void sendRequestHeaders() throws IOException
	{ 
	  String connectionRequest =  httpRequest.getHeaderValue("connection");
	  if(connectionRequest==null)
	  {	httpRequest.addHeader("connection", "close");
	  }
	  else  if("close".equals(connectionRequest)) {}
	  else if("keep-alive".equals(connectionRequest)) {}
	  else
	  {	httpRequest.setHeader("connection", "close");
	  }
	  
	  outputStream.write(httpRequest.toBytes());
	  outputStream.flush();
	}

   
	/**
	 * Subclasses override this to open TLS or tunnelled sockets; open gets every socket through
	 * here.
	 */
	public Socket openSocket(String host, int port) throws Exception
	{ if (host==null) throw new Exception("");
		return new Socket(host, port);
	}
   
    
    public String getConnectionHeader()
   	{ return response.getLowerHeaderValue("connection");
   	}
    

    /**
     * Plain connections send the request as given, apart from the configured HTTP version; the SSL
     * and tunnel variants also set the host header.
     */
    public boolean connectRequest(HttpRequest request, String host, int port) throws Exception
	{ httpRequest = request;
    	this.request = request.getUrl();
		request.setVersion(config.httpVersion);
		return connect(host, port);
	}


    /**
     * Kind 1 marks a plain connection; the subclasses answer 2 and 4.
     */
    public boolean isKind(int kind)    
    { return 1 == kind;
    }

    
    /**
     * The id is ignored.
     */
    public PlainConnection(Settings config, int id)
	{ this(config);
	}
}
