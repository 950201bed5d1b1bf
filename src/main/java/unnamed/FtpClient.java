package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

// 
// FTP-Client
//
public class FtpClient extends ResponseSender  {
	
  public BufferedReader reader;     // Reply reader
  public OutputStream output;    // Command output stream
  public SocketPipe dataConnection;  // Data connection
  public String dataHost;     // Host of data connection
  public int dataPort;             // Port of data connection
  
  public String host;
  public int port;
  
  public int serverSystem;

  public FtpClient(Settings config) { 
    super(config);   
  }

  public final void init() { }

  // Connection
  public final void disconnect() {
    try { sendCommand(new StringBuffer().append("QUIT")); // Send quit
    } catch (Exception e) { }
    try { if (reader != null) reader.close(); } catch (Exception e) { }
    try { if (output != null) output.close(); } catch (Exception e) { }
    try { if (socket != null) { socket.close(); } } catch (Exception e) { }
      socket = null; host = null; port = -1; serverSystem = -1;
  }
  
  // Attribute
  public final boolean isKind(int kind) { return 3 == kind; }

  // To get the response to a request the remote resource is scanned for headers
  public final boolean connectRequest(HttpRequest httpRequest, String host, int port) throws Exception {
    this.httpRequest = httpRequest;
    request = httpRequest.getUrl();
    if ((socket != null) && ((port != this.port) || !host.equals(this.host))) disconnect();
    try { if (socket == null) openSession(host, port);
    } catch (Exception e) { throw e; }
    try { sendCommand(new StringBuffer(100).append("").append(request.getFtpPath())); // Send the FTP path
          readReply();
    } catch (Exception e) {                                                                    // If error occured
      disconnect();                                                                            // Disconnect
      openSession(host, port);                                                                 // Open socket
      sendCommand(new StringBuffer(100).append("").append(request.getFtpPath()));              // Send the FTP path
      readReply();
    }
    detectSystem();
    prepareHeaders();
    return true;
  }
  
  
  
  // Session
  
  private final void openSession(String host, int port) throws Exception {
    socket = new Socket(host, port);
    this.host = host;
    this.port = port;
    reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    output = socket.getOutputStream();
    readReply(); // Connect
    sendCommand(new StringBuffer(50).append("USER ").append(request.getUser()));   // Send username
    readReply();               
    sendCommand(new StringBuffer(50).append("PASS ").append(request.getPassword()));   // Send password
    readReply();
  }
  
  private final void prepareHeaders() {
    if (request.getRemotePath() != null) {
      response = new HttpResponse(0, 200);
      Entry entry;
      if (((entry = readListing()) == null) || (entry.size <= 0) || !request.getRemotePath().equals(entry.name)) {  // If the remote resource is not accessible
        response.addHeader("connection", "close");                   // Deactivate keep-alive
      } else {                                                                         // If accessible
        if (httpRequest.hasHeaderValue("connection", "keep-alive"))   // Send keep-alive...
          response.addHeader("connection", "keep-alive");  
        else                                                       // Send close
          response.addHeader("connection", "close");  
        response.setContentLength(entry.size);                  // Pass the content length
        response.addIntHeader("content-length", entry.size);  // Send content length
        if (entry.date != null) {
          response.addHeader("last-modified", entry.date);  // Send last modified
          response.setLastModified(entry.date);            // Pass the last modified value
        }
      }  
    } else {                                                   // If the remote path was not indicated
      response = new HttpResponse(0, 399);                  // Set the failure HTTP header
      response.addHeader("connection", "close");              // Deactivate keep-alive
    }
  }
   
  
  // Locating to getting files
  
  // Client call
  public final Entry [] listFiles() throws Exception {
    if (serverSystem == 0) serverSystem = 1;        // If the system is not identified, the fallback listing mode is used
    sendCommand(new StringBuffer().append("TYPE A"));   // Set to ASCII transfer
    readReply();
    sendCommand(new StringBuffer().append("PASV"));                          // Set to passive
    readReply();
    EncodedString encoded = new EncodedString();                      // Create the data source string
    dataConnection = new SocketPipe(dataHost, dataPort, encoded);  // Create the data connection
    sendCommand(new StringBuffer(20).append(serverSystem == 1 ? "" : "LIST")); // Get the list
    readReply();
    if (dataConnection != null) {
      response.setContentLength(dataConnection.byteCount);
      dataConnection = null;
    }
    DirectoryListingParser parser = new DirectoryListingParser();
    encoded.setCharset("US-ASCII");
    return parser.parseEntries(serverSystem, encoded.toString());
  }
  
  // Client call
  private final Entry readListing() {
    try {
      if (serverSystem > 0) {
        sendCommand(new StringBuffer().append("TYPE A"));    // Set to ASCII transfer
        readReply();
        sendCommand(new StringBuffer().append("PASV"));                           // Set to passive
        readReply();
        EncodedString encoded = new EncodedString();                       // Create the data source string
        dataConnection = new SocketPipe(dataHost, dataPort, encoded);   // Create the data connection
        sendCommand(new StringBuffer(20).append("LIST ").append(request.getRemotePath()));  // Get the list
        readReply();
        dataConnection = null;
        encoded.setCharset("US-ASCII");
        String text;
        if (((text = encoded.toString()) != null) && (text.length() > 0)) return new DirectoryListingParser().parseEntry(serverSystem, text);
      }
    } catch (Exception e) { }
    return null;
  } 
  
  // Client call
  private final void detectSystem() {
    serverSystem = 0;
    try { 
      sendCommand(new StringBuffer().append("SYST")); // Send
      String data; String type;
      if (((data = readReply()) == null) || (data.length() <= 4))
        return;
      type = data.substring(4);
      if (type.startsWith("UNIX Type: L8")) serverSystem = 2;        
      else if (type.startsWith("Windows_NT")) serverSystem = 3;
    } catch (Exception e) { } 
  } 
  
  
  // Response
  
  // Client-Call (parent: ResponseSource)
  public final void writeTo(OutputStream target) throws Exception {
    try { 
      sendCommand(new StringBuffer().append("TYPE I"));   // Binary transfer
      readReply();
      sendCommand(new StringBuffer().append("PASV"));   // Set to passive
      readReply();
      dataConnection = new SocketPipe(dataHost, dataPort, target);  // Direct mode
      sendCommand(new StringBuffer(100).append("RETR ").append(request.getRemotePath())); // Get File
      readReply();
      if (dataConnection == null) return;
      response.setContentLength(dataConnection.byteCount);
      dataConnection = null;
    } catch (Exception e) { throw e; }
  }

  // Client-Call (parent: ResponseSender) 
  public final void transferBody() throws Exception {
    try { 
      sendCommand(new StringBuffer().append("TYPE I"));   // Binary transfer
      readReply();
      sendCommand(new StringBuffer().append("PASV"));   // Set to passive
      readReply();
      dataConnection = new SocketPipe(dataHost, dataPort, super.createResponseStream());  // Direct mode
      sendCommand(new StringBuffer(100).append("RETR ").append(request.getRemotePath())); // Get File
      readReply();
      if (dataConnection == null) return;
      response.setContentLength(dataConnection.byteCount);
      dataConnection = null;
    } catch (Exception e) { throw e; }
  }
  
  // Client-Call (parent: ResponseSender) 
  public final void relayBody(OutputStream memory) throws Exception {
    try {
      sendCommand(new StringBuffer().append("TYPE I"));   // Binary transfer
      readReply();
      sendCommand(new StringBuffer().append("PASV"));   // Set to passive
      readReply();
      dataConnection = new SocketPipe(dataHost, dataPort, super.createResponseStream(), memory);  // Direct and cache mode
      sendCommand(new StringBuffer(100).append("RETR ").append(request.getRemotePath())); // Get File
      readReply();
      if (dataConnection == null) return;
      response.setContentLength(dataConnection.byteCount);
      dataConnection = null;
    } catch (Exception e) { throw e; }
  }
  
  // Client call
  public final EncodedString readBody() throws Exception {
    try {
      sendCommand(new StringBuffer().append("TYPE I"));   // Binary transfer
      readReply();
      sendCommand(new StringBuffer().append("PASV"));   // Set to passive
      readReply();
      EncodedString encoded = new EncodedString();                        // Create the data source string
      dataConnection = new SocketPipe(dataHost, dataPort, encoded);   // Cache mode
      sendCommand(new StringBuffer(100).append("RETR ").append(request.getRemotePath())); // Get File
      readReply();
      if (dataConnection != null) {
        response.setContentLength(dataConnection.byteCount);
        dataConnection = null;
      }
      return encoded;
    } catch (Exception e) { throw e; }  
  }  

  // Client-call (parent: ResponseSender)
  public final EncodedString readAndForward() throws Exception {
    try {
    sendCommand(new StringBuffer().append("TYPE I"));  // Binary transfer
    readReply();
    sendCommand(new StringBuffer().append("PASV"));                         // Set to passive
    readReply();
    EncodedString encoded = new EncodedString();                       // Create the data source string
    dataConnection = new SocketPipe(dataHost, dataPort, super.createResponseStream(), encoded);  // Dual mode
    sendCommand(new StringBuffer(100).append("RETR ").append(request.getRemotePath())); // Get File
    readReply();
    if (dataConnection != null) {
      response.setContentLength(dataConnection.byteCount);
      dataConnection = null;
    }
    return encoded;
    } catch (Exception e) { throw e; }
  }  
  
  // Basis Functions
  
  // Reading response of command on main connection
  private final String readReply() throws Exception {
    String reply = null;
    int code = 500;
    while ((reply = reader.readLine()) != null) {   // Must start with 3-digit code and 4th character must be blank
      if ((reply.length() < 4) || (reply.charAt(3) != ' ')) continue;
      String codeText = reply.substring(0, 3);
      try { 
        code = Integer.parseInt(codeText);       // Check the reply code
        if ((code == 221) || (code == 200)) break;
        if ((code == 150) || (code == 125)) { dataConnection.start(); continue; }
        if (code == 226) { if (dataConnection != null) dataConnection.join(); break; }   // Transfer complete: wait for the data pipe
        if (code == 227) {   // PASV: 227 (192,168,0,85,216,96)
          int start = reply.indexOf('(') + 1;
          StringTokenizer tokenizer = new StringTokenizer(reply.substring(start, reply.indexOf(')', start)), ",");
          dataHost = new StringBuffer().append(tokenizer.nextToken()).append('.').append(tokenizer.nextToken()).append('.').append(tokenizer.nextToken()).append('.').append(tokenizer.nextToken()).toString();
          dataPort = (Integer.parseInt(tokenizer.nextToken()) << 8) | Integer.parseInt(tokenizer.nextToken());
        } else if (code >= 500) {   // If there is an error
          if (dataConnection != null) dataConnection = null;   // Stop waiting at data pipe
        }
        break;
      } catch (Exception e) { }
    }
    if (code >= 500) {
      throw new CodedException(code, ((reply == null) || (reply.length() <= 4)) ? "FTP-Error" : reply.substring(4), null);
    }
    return reply;
  }
  
  // Send command to main connection
  private final void sendCommand(StringBuffer command) throws IOException {
    output.write(command.append("\r\n").toString().getBytes());
    output.flush();
  }
}
