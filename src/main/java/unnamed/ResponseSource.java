package unnamed;

import java.io.OutputStream;

// 
// Retrieves content from several resources (remote, local, cahce) 
// Base of classes to provide the content of a http request.
//
public abstract class ResponseSource {

  public HttpResponse response;   // Resulting response
  public PageRequest request;  // request (resource path, etc.)
  public byte [] buffer = new byte [32768];  // Memory area for responses

  // Connecting to getting resources
  public abstract void writeTo(OutputStream out) throws Exception;
  public abstract EncodedString readBody() throws Exception;

  // Analyse the content type in a http response
  public final void parseContentType() {  
    String contentType = null;
    String charset = null;
    String mimeType = null;
    HeaderField header;
    if ((header = response.getHeader("content-type")) != null) {  // Extract the values
      if ((contentType = header.getValue()) == null) response.removeHeaders("content-type");
      else {
        int separation;
        if ((separation = contentType.indexOf(';')) == -1) mimeType = contentType; 
        else {
          mimeType = contentType.substring(0, separation);     
          if ((separation = contentType.indexOf('=', separation + 1 + 7)) != -1) {  // + 1 = ; + 7 = charset 
            charset = contentType.substring(separation + 1).trim();
            if (charset.length() == 0) charset = null;
          }
        }
        contentType = mimeType.toLowerCase();
      }
    }
    response.setContentType(contentType, charset);
  }

}
