package unnamed;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.zip.GZIPOutputStream;

// 
// Provides the structure for the ResponseSource-classes that write directly to the client
//
public abstract class ResponseSender extends ResponseSource {

  public Settings config;   // Server settings
  public Socket socket = null;  // Socket to original server
  public HttpRequest httpRequest;  // Original request (parent: request)
  
  // Create the basic response
  public final OutputStream createResponseStream() throws Exception {
    OutputStream target = new FileOutputStream(request.getFile());  // File output stream for the response
    // gzip?
    if (config.zip && response.startsWithContentType("text/")) response.zipped = true;
    target.write(httpRequest.toCommentBytes());                            // Write the http header
    target.write(response.toCommentBytes());                            // Write header comment
    if (response.zipped) target = new GZIPOutputStream(target);  // Store encoded
    return target;
  }

  // Constructors

  public ResponseSender(Settings config) {
    this.config = config;
  }

  // Abstract methods
  public abstract void init();
  public abstract void disconnect();
  public abstract boolean connectRequest(HttpRequest request, String host, int port) throws Exception;
  public abstract void transferBody() throws Exception;
  public abstract void relayBody(OutputStream out) throws Exception;
  public abstract EncodedString readAndForward() throws Exception;
  public abstract boolean isKind(int kind);

  // Attribute methods
  public final HttpResponse getResponse() { return response; };
  
}
