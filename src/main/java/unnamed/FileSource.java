package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.HashMap;

// 
// Retrieves documents from the file system
//
public class FileSource extends ResponseSource {

  public static final String javaSignature = new String(new char[] { });
  public static final String zipSignature = new String(new char[] { });
  
  public HashMap headers;
  public TextResources bodyReader;

  // Write to the client
  
  public final void writeTo(OutputStream target) throws Exception {  // parent: ResponseSource
    int bytes; int total = 0;
    byte [] buffer;
    int available = (buffer = this.buffer).length;
    while ((bytes = bodyReader.readChunk(buffer, 0, available)) != -1) {
      total += bytes;
      target.write(buffer, 0, bytes);
    }
    target.flush();
    bodyReader.close();
    response.setContentLength(total);
  }
  
  // Read the file to detect headers
  public final void fetch(PageRequest request) throws Exception {
    int contentLength;
    char variant = 0;
    this.request = request;
    headers = new HashMap();
    File file = request.getFile();
    bodyReader = new TextResources(new FileInputStream(file));
    String firstLine = bodyReader.readShortLine();
    if (firstLine != null) {
      if (firstLine.startsWith("<!--ex.app.WebAssistant 1"))  // If the document starts like a HTML document (XML) and has a http header
        variant = 1;
      else if (firstLine.startsWith("ex.app.WebAssistant")) // If the document itself starts with an http header
        variant = (firstLine.length() >= 20) ? firstLine.charAt(19) : '\n';    
    }
    switch (variant) {
      case ' ': case  1:                                   // With header strings...
        readHeaders();                               // Pass the header strings and copy certain headers into the header
        if (variant == 1) bodyReader.advance(bodyReader.skip(3)); // Skip the separator after the header comment
        if (response.hasHeader("content-encoding")) {      // If compressed with gzip
          bodyReader.wrapGzip();
          response.removeHeaders("content-encoding"); // Remove encoding header
          String contentLengthText = response.getLowerHeaderValue("content-length"); // Get the content length and adjust it with the header length 
          if (contentLengthText != null) { 
            contentLength = Integer.parseInt(contentLengthText);
            response.addIntHeader("content-length", contentLength);
            response.addHeader("connection", "keep-alive");
          } else contentLength = -2;
        } else {
          contentLength = (int) file.length() - bodyReader.getByteCount(); // Determine the content length and remove the header
          response.addIntHeader("content-length", contentLength);  // Add and adjust the content length
          response.addHeader("connection", "keep-alive");
        }    
        response.setContentLength(contentLength);
      break;
      case '\n':                                                // With header strings an HTML comment line...
        response = new HttpResponse(0, 302);          // Set response code
        try {
          response.addHeader("location", bodyReader.readLongLine().substring(9)); // Add redirect URL (after the 9-character prefix)
        } catch (Exception e) {
        }
      break;
      default:  // No header strings (without http header?)
        response = new HttpResponse(0, 200);          // Set response code
        String contentStr = null; 
        if (firstLine != null) {                                    // Guess the content type (MIME) 
          if ((contentStr = detectMimeType(firstLine)) != null) response.addHeader("content-type", contentStr); 
          response.setContentType(contentStr, null);
        }
        contentLength = (int) file.length();
        response.addIntHeader("content-length", contentLength);
        response.setContentLength(contentLength);
        response.addHeader("connection", "keep-alive");
        bodyReader.close();
        bodyReader = new TextResources(new FileInputStream(request.getFile()));  // Open the file from the beginning
      break;
    } 
  }
  
  // Read the header strings from the beginning of the file
  private final void readHeaders() throws Exception {  
    // Redundant http response line
    String data;
    try { data = bodyReader.readLongLine(); }
    catch (Exception e) { throw new Exception(""); }
    if (data == null) throw new Exception("");
    // Read the headers
    while ((data = bodyReader.readLongLine()) != null) {
      int separation = data.indexOf(':');
      headers.put(data.substring(0, separation), data.substring(separation + 1));
    }
    // Advance the content length
    String lengthText = (String) headers.get("content-length");
    if (lengthText != null) {
      int contentLength = Integer.parseInt(lengthText); 
      byte [] dummyBuffer = new byte [contentLength];
      bodyReader.advance(bodyReader.readFully(dummyBuffer, dummyBuffer.length));
    }
    // HTTP-Header
    response = new HttpResponse(0, Integer.parseInt(bodyReader.readLongLine()));               // Get response code
    String header;
    while ((header = bodyReader.readLongLine()) != null) response.parseHeaderLine(header);  // Get other headers
    parseContentType(); 
    // Last modified
    response.setLastModified(response.getHeaderValue("last-modified")); // Add last modified
  }

  
  // Client-Call (parent: ResponseSource)
  public final EncodedString readBody() throws Exception {  // Write to memory
    byte buffer1 [];
    int total = 0; int bytes; int available; int available2;
    if ((available2 = response.getContentLength()) > 0) {
      buffer1 = new byte [available2];
      while ((available2 > 0) && ((bytes = bodyReader.readChunk(buffer1, total, available2)) != -1)) {
        available2 -= bytes;
        total += bytes;
      }
    } else if (available2 != 0) {   // = -2: Content length not defined: Store in class buffer
      available = (buffer1 = this.buffer).length;
      available2 = available;
      while ((bytes = bodyReader.readChunk(buffer1, total, available2)) != -1) {
        total += bytes;
        if (total == available) {  // If static buffer begins to be full according local variables
          byte dynamicBuffer [] = new byte [available = available + available];
          System.arraycopy(buffer1, 0, dynamicBuffer, 0, total);
          buffer1 = dynamicBuffer;
        } 
        available2 = available - total;
      }
      response.setContentLength(total);
      this.buffer = buffer1;   // Copy back to object buffer
      if (available != total) { // If some space left with local variables: Reduce
        byte dynamicBuffer [] = new byte [total];
        System.arraycopy(buffer1, 0, dynamicBuffer, 0, total);
        buffer1 = dynamicBuffer;
      }
    } else buffer1 = new byte [0];  // Content length = 0
    bodyReader.close();
    return new EncodedString(buffer1, response.getCharset());
  }

  // Detect the MIME type by reading the byte signature in the first line of the file
  private final String detectMimeType(String content) {
    try {  // Read more data to detect the content
      byte [] byteHead = new byte [0 + 200];
      int read;
      if ((read = bodyReader.readFully(byteHead, byteHead.length)) > 0)
        content = new StringBuffer(32768).append(content).append(new String(byteHead, 0, read)).toString(); // Append content by read in two steps 
    } catch (Exception e) { }
    content = content.toLowerCase();
    if (content.startsWith("gif8")) return "image/gif";  
    if (content.indexOf("png", 1) == 1) return "image/png";
    if (content.startsWith("") || content.startsWith(FileSource.zipSignature)) return "application/zip";  
    if (content.startsWith("")) return "application/futuresplash";
    if (content.startsWith("")) return "application/x-tar";
    if ((content.indexOf("<html") != -1) || (content.indexOf("<head") != -1) || (content.indexOf("<body") != -1) || (content.indexOf("<title") != -1) || (content.indexOf("<a href=") != -1)) return "text/html";
    if (content.indexOf("jfif") != -1) return "image/jpeg";
    if (content.startsWith(javaSignature)) return "application/java";
    if (content.indexOf("!adobe") != -1) return "image/gif";
    if ((content.indexOf("document.write") != -1) || (content.indexOf("function") != -1)) return "text/javascript";
    if (content.startsWith("ex.app.webassistant\n")) return "application/location";    
    if (content.indexOf("") != -1) return "application/zip";
    return null;
  }

}
