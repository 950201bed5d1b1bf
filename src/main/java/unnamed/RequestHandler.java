/*
 * Serves internal pages, images and bundled resources: dispatchRequest picks a handler from the
 * file extension and argument and returns false when none of them applies. Handlers answer through
 * the shared ProxyConnection, either with its sendResponse and redirect helpers or by setting its
 * response, writing headers, then streaming bytes to an output stream. Contact messages are posted
 * as form data to a remote mail script, using a user agent string built once when the class loads.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Handles the internal pages, images and resources of the assistant.
 */

public class RequestHandler
{
  public Settings config;
  public ProxyConnection connection;
  /**
   * Raw stream that gets GIF and resource bodies after writeResponse has sent the headers;
   * sendResource closes it.
   */
  public OutputStream output;

  /**
   * User agent sent with the mail requests.
   */
  public static String userAgent;


  public RequestHandler(Settings settings, ProxyConnection connection,
                        OutputStream output)
  {
    this.config = settings;
    this.connection = connection;
    this.output = output;
  }


  /**
   * Accepts only an argument that starts with a digit and parses to an index from 0 to 40 in the
   * image table; "7" sends image 7, while "x7" and "41" return false.
   */
  private final boolean loadGifImage(String arg) throws Exception
  {
    int imageNumber;
    // Checking the first character rejects a leading sign, so "-1" or "+7" never reaches parseInt.
    if ((arg.charAt(0) > '9') || (arg.charAt(0) < '0'))
      return false;

    try { imageNumber = Integer.parseInt(arg); }
    catch (NumberFormatException ex) { return false; }

    if ((imageNumber < 0) || (imageNumber >= 41))
      return false;

    sendGif(ImageResources.images[imageNumber]);

    return true;
  }


  private final boolean handleCss(String arg) throws Exception
  {
    // Only the stylesheet named error is served, matched case-insensitively.
    if ("error".equals(arg.toLowerCase()))
    {
      connection.sendResponse(200, HtmlResources.getString(20));
      return true;
    }
    return false;
  }


  private final void handleContactRequest(byte[] body) throws Exception
  {
    String url;

    // A body of eight bytes or fewer is not mailed; the client is redirected to the contact page
    // for the current language code.
    if ((body == null) || (body.length <= 8))
    {
      url = new StringBuffer("http://www.vendorhost.example/WebAssistant/")
         .append(Settings.getLanguageCode()).append('/')
         .append("contact")
         .append(".html").toString();
      connection.redirect(url);
      return;
    }

    // This path, made absolute in sendMailRequest, is both the referer sent to the mail script and
    // the location it must answer with for success.
    url = "/WebAssistant/contactAnswer.html";
    boolean result;
    try
    {
      // A subject and the registration's query fields are appended to the form body; any exception
      // counts as a failed send.
      result = sendMailRequest(this.config,
                               TextResources.appendBytes(body,
      new StringBuffer("&subject=MM3-WebAssistant+message&")
         .append(LicenseManager.registration.toUrlQuery()).toString()),
                "assistant@vendorhost.example",
                url);
    }
    catch (Exception ex) { result = false; }

    // 387: message sent, 388: message failed
    int txtKey = result ? 387 : 388;
    // The variable is reused to hold the answer page, which reports success or failure next to an
    // inline image.
    url = HtmlResources.getFormatted(26,
      new String[] { TextResources.formatOne(txtKey,
        "<img class='MM3' alt='MM3' src='../img/MM3_text.gif' >")});
    connection.sendResponse(200, url);
  }


  /**
   * Posts the body with recipient and redirect fields appended as form data, and returns true only
   * when the response's location header equals the absolute referer URL.
   */
  public static boolean sendMailRequest(Settings settings,
                                        byte[] body, String recipient,
                                        String url) throws Exception
  {
    url = new StringBuffer("http://www.vendorhost.example")
      .append(url).toString();

    PageRequest destination = new PageRequest("http://www"+
                                              ".vendorhost.example/cgi-bin"+
                                              "/mailmanager.pl",
                                              settings.hostList,
                                              settings.options);

    HttpRequest request = new HttpRequest(2, destination,
                                          settings.httpVersion);
    request.addHeader("accept", "*/*");
    request.addHeader("referer", url);
    request.addHeader("host", "www.vendorhost.example");
    request.addHeader("pragma", "no-cache");
    request.addHeader("accept-language", Settings.getLanguageCode());
    request.addHeader("user-agent", userAgent);
    request.addHeader("connection", "close");
    request.addHeader("proxy-connection", "close");
    request.addHeader("content-type",
                      "application/x-www-form-urlencoded");

    StringBuffer data = new StringBuffer("print_config=email")
        .append("&recipient=").append(recipient)
        .append("&").append("redirect=")
        .append(url);
    request.setBody(TextResources.appendBytes(body, data.toString()),
                    true);

    ResponseSender res = new PlainConnection(settings, 0);
    String targetHost;
    int targetPort;
    // Without a proxy the request goes straight to the mail host on port 80; with one it is
    // switched to absolute form and sent to the configured proxy host and HTTP port.
    if (!settings.useProxy)
    {
      targetHost = "www.vendorhost.example";
      targetPort = 80;
    }
    else
    {
      request.useAbsoluteForm();
      targetHost = settings.proxyHost;
      targetPort = settings.httpPort;
    }
    res.connectRequest(request, targetHost, targetPort);

    // the mail script redirects to the referer on success
    return url.equals(res.getResponse().getHeaderValue("location"));
  }


  private final boolean handleHtmlRequest(PageRequest resolver,
                                          String arg) throws Exception
  {
    // Both names serve the same form page, filled with the registered company, a title chosen by
    // isMr plus the full name when a name is present, and the email.
    if (("contact".equals(arg)) || ("message".equals(arg)))
    {
      CustomerRecord customer = LicenseManager.registration;
      String page =
        HtmlResources.getFormatted(47,
          new String[] { customer.getCompany(),
                         customer.hasName()
                            ? new StringBuffer(
       TextResources.lookupDefault(customer.isMr() ? 351 : 350))
                .append(" ").append(customer.getFullName()).toString() : "",
                         customer.getEmail()});
      connection.sendResponse(200, page);
      return true;
    }

    if (("contactAnswer".equals(arg)) || ("messageAnswer".equals(arg)))
    {
      handleContactRequest(resolver.getPostBody());
      return true;
    }

    // The page name itself is passed on to build the matching history page.
    if ("HistoryWWW".equals(arg) || "HistoryLocal".equals(arg) || "HistoryErr".equals(arg))
    {
      connection.sendResponse(200, TextResources.buildHistoryPage(arg));
      return true;
    }

    if ("HistoryWWWDEL".equals(arg) || "HistoryLocalDEL".equals(arg) || "HistoryErrDEL".equals(arg))
    {
      // clearLog returns the address to show next, and the client is redirected there.
      String url = connection.reporter.clearLog(arg);
      connection.redirect(url);
      return true;
    }

    if ("htmlValidator".equals(arg))
    {
      handleHtmlValidator(resolver.getQuery());
      return true;
    }

    // Options come from the query string; target and url fall back to a fixed name and the
    // configured URL, and both are HTML-escaped before going into the page.
    if ("browser".equals(arg.toLowerCase()))
    {
      int pageId = 44;
      Config options = new Config();
      String query = resolver.getQuery();
      if (query != null)
        options.parseAll(query, '&');
      String[] values = { escapeHtml(options.get("target", "MM3_Browser")),
                          escapeHtml(options.get("url", (config.url == null)
                                             ? "" : config.url)),
                          Settings.getLanguageCode() };
      // 0: explorer, 1: netscape, 2: jre
      int appletType = connection.detectBrowser();
      // An explicit applet option overrides the detected browser; an unknown value leaves the
      // detected type in place.
      arg = options.get("applet");
      if (arg != null)
      {
        if ("explorer".equals(arg))
          appletType = 0;
        else if ("netscape".equals(arg))
          appletType = 1;
        else if ("jre".equals(arg))
          appletType = 2;
      }

      // Type 0 selects page 45 and type 1 page 46; any other type, including 2, keeps 44, so
      // applet=netscape gives 46.
      switch (appletType)
      {
        case 0:
          pageId = 45;
          break;
        case 1:
          pageId = 46;
          break;
      }
      String page = HtmlResources.getFormatted(pageId, values);
      connection.sendResponse(200, page);
      return true;
    }

    if ("tree".equals(arg))
    {
      JavaTreeBuilder builder = new JavaTreeBuilder(connection);
      String page = builder.buildTree(resolver.getQuery());
      connection.sendResponse(200, page);
      return true;
    }

    // Only reached when no name above matched; the mirror path is served only if it resolves to an
    // existing file, otherwise false is returned.
    if ("/WebAssistant/mirror/".equals(resolver.getPath()))
    {
      resolver.resolve();
      if (resolver.getFileFound())
      {
        FileSource source = new FileSource();
        source.fetch(resolver);
        HttpResponse res = source.response;
        // The fetched response is forced to close the connection and is written before its body is
        // copied to the client.
        res.setHeader("connection", "close");
        connection.response = res;
        connection.writeResponse();
        source.writeTo(connection.clientOutput);
        connection.clientOutput.flush();
        return true;
      }
    }

    return false;
  }


  private final void sendGif(byte[] data) throws Exception
  {
    HttpResponse res = new HttpResponse(config.httpVersion, 200);
    // The content-length header marks where the image ends, so the connection may stay open when
    // keepAlive is set.
    res.addHeader("connection", connection.keepAlive ? "keep-alive" : "close");
    res.addHeader("content-type", "image/gif");
    res.addIntHeader("content-length", data.length);
    res.formatLastModified(System.currentTimeMillis());

    connection.response = res;
    connection.writeResponse();
    output.write(data);
    output.flush();
  }


  /**
   * Turns + into a space and each %XX into the char with that hex code, so "a+b%2Fc" becomes "a
   * b/c"; when the characters after % do not parse, the % and what it consumed are dropped.
   */
  private final String decodeUrl(String arg)
  {
    int len = arg.length();
    StringBuffer buffer = new StringBuffer(len);
    char ch;
    for (int i=0; i<len; ++i)
    {
      switch (ch = arg.charAt(i))
      {
        case '+':
          buffer.append(' ');
          break;

        case '%':
          try
          {
            buffer.append((char)Integer.parseInt(String.valueOf(new char[] { arg.charAt(++i), arg.charAt(++i) }), 16));
          }
          catch (Exception ex) {}
          break;

        default:
          buffer.append(ch);
          break;
      }
    }
    return buffer.toString();
  }


  /**
   * Joins the licensee, a fixed tag, the language tag, the OS name (or the architecture when
   * blank), the VM name, the VM vendor (or the Java vendor when blank) and the Java version, each
   * followed by "; "; a missing property leaves an empty slot.
   */
  public static void buildUserAgent()
  {
    StringBuffer buffer = new StringBuffer(100).append(LicenseManager.getLicensee()).append("; 2003/20; ").append(LicenseManager.getLanguageTag()).append("; ");
    String arg;
    Hashtable properties = System.getProperties();
    if (properties != null)
    {
      arg = (String)properties.get("os.name");
      if ((arg == null) || (arg.trim().length() == 0))
        arg = (String)properties.get("os.arch");
      if (arg != null)
        buffer.append(arg.trim());
      buffer.append("; ");

      arg = (String)properties.get("java.vm.name");
      if (arg != null)
        buffer.append(arg.trim());
      buffer.append("; ");

      arg = (String)properties.get("java.vm.vendor");
      if ((arg == null) || (arg.trim().length() == 0))
        arg = (String)properties.get("java.vendor");
      if (arg != null)
        buffer.append(arg.trim());
      buffer.append("; ");

      arg = (String)properties.get("java.version");
      if (arg != null)
        buffer.append(arg.trim());
      buffer.append("; ");
    }
    userAgent = buffer.toString();
  }


  private final void handleHtmlValidator(String arg) throws Exception
  {
    String code;
    String body = "";
    String url;
    String charset = "ISO-8859-1";

    if (arg == null)
    {
      code = TextResources.lookupDefault(398);
      url = "http://";
    }
    else
    {
browse:{
      url = decodeUrl(arg);
      if (!url.startsWith("url="))
      {
        code = TextResources.lookupDefault(398);
        url = "http://";
        break browse;
      }
      url = url.substring(4);

      try
      {
        PageRequest resolver = new PageRequest(url, config.hostList, config.options);
        resolver.resolve();

        // A found page is turned into a source view, and its declared charset, if any, later
        // encodes the whole reply; otherwise the message links to the escaped URL.
        if (resolver.getFileFound())
        {
          code = "";
          FileSource source = new FileSource();
          source.fetch(resolver);

          try
          {
            LinkCollector collector = new LinkCollector(config);
            EncodedString html = source.readBody();
            collector.buildSourceView(html, resolver);
            collector.finish();
            collector.close();

            body = html.toString();
            if (html.hasCharset())
              charset = html.getCharset();
          }
          catch (Exception ex)
          {
            body = "html is not validate";
          }
        }
        else
        {
          code = new StringBuffer(TextResources.lookupDefault(399))
                          .append("<br><a href='").append(escapeHtml(url)).append("'>")
                          .append(escapeHtml(url)).append("</a>").toString();
        }
      }
      catch (Exception ex)
      {
        code = TextResources.lookupDefault(398);
      }
        }
    }

    // The reply is the formatted header holding a charset meta tag, the message and the escaped
    // URL, followed by the body and a closing fragment.
    body = new StringBuffer(HtmlResources.getFormatted(29,
            new String[] { new StringBuffer("<meta http-equiv='content-type' content='text/html; charset=").append(escapeHtml(charset)).append("'>").toString(),
                           code, escapeHtml(url)}))
              .append(body).append(HtmlResources.getString(30)).toString();

    byte[] data;
    // An unknown charset name falls back to the platform default encoding.
    try { data = body.getBytes(charset); }
    catch (Exception ex) { data = body.getBytes(); }
    connection.sendResponse(200, data);
  }


  /**
   * Replaces the five HTML-special characters with entities and returns null for null, so a<'b'
   * becomes a&lt;&#39;b&#39;.
   */
  static String escapeHtml(String text)
  {
    if (text == null)
      return null;
    StringBuffer buffer = new StringBuffer(text.length() + 16);
    for (int i = 0; i < text.length(); ++i)
    {
      char ch = text.charAt(i);
      switch (ch)
      {
        case '&': buffer.append("&amp;"); break;
        case '<': buffer.append("&lt;"); break;
        case '>': buffer.append("&gt;"); break;
        case '"': buffer.append("&quot;"); break;
        case '\'': buffer.append("&#39;"); break;
        default: buffer.append(ch); break;
      }
    }
    return buffer.toString();
  }


  private final void sendResource(String arg) throws Exception
  {
    // Headers go out before the resource is opened and carry no content length; the client sees
    // the end of the body when output is closed below.
    HttpResponse res = new HttpResponse(0, 200);
    connection.response = res;
    res.formatLastModified(System.currentTimeMillis());
    res.addHeader("connection", "close");
    connection.writeResponse();

    int chunkSize = 32*1024;
    byte[] chunk = new byte[chunkSize];
    BufferedInputStream in = new BufferedInputStream(getClass()
      .getResourceAsStream(arg), chunkSize);

    try
    {
      // chunkSize is reused here as the byte count of each read.
      while ((chunkSize = in.read(chunk, 0, chunk.length)) != -1)
        output.write(chunk, 0, chunkSize);
      output.flush();
      output.close();
    }
    finally
    {
      in.close();
    }
  }


  /**
   * DISPATCHER
   */
  public final boolean dispatchRequest(PageRequest resolver, String arg,
                                       String extension) throws Exception
  {
    // Once the extension matches, gif, html and css return whatever their handler returns; jar and
    // dat also need their exact argument, and anything else returns false.
    if ("gif".equals(extension))
      return loadGifImage(arg);

    if ("html".equals(extension))
      return handleHtmlRequest(resolver, arg);

    if ("jar".equals(extension) && "browser".equals(arg.toLowerCase()))
    {
      sendResource("/browser.jar");
      return true;
    }

    if ("dat".equals(extension) && "allImage".equals(arg))
    {
      sendResource("/image.dat");
      return true;
    }

    if ("css".equals(extension))
      return handleCss(arg);

    return false;
  }


  ///////////////////////////////////////////////////////////////////
  // static initializer
  static
  {
    // Runs once when the class loads, so userAgent is set before any mail request is built.
    buildUserAgent();
  }
}
