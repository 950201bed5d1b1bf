package unnamed;

/**
 * A request of a browser to the proxy, or one the program sends itself: method, URL, version,
 * headers and body. It is written to a server (origin form), to an upstream proxy after useAbsoluteForm()
 * (absolute URL), or at the head of a cache file.
 */
public class HttpRequest extends HttpMessage
{
	/** Method words by code: 1 GET, 2 POST, 3 HEAD, 4 CONNECT; 0 is any other method. */
	public static final String[] METHODS = { null, "GET", "POST", "HEAD", "CONNECT" };

	/** URL prefixes under which the browser asks the proxy for an https page. */
	public static final String[] SECURE_PREFIXES = { "http://assistant.example.", "http://proxy.example." };

	public int method;
	public String methodName;
	public String target;
	public Settings settings;
	public PageRequest url;
	public byte[] body;
	public boolean proxy;

	/**
	 * Splits a request line such as "GET http://host/path HTTP/1.1" or "CONNECT host:443 HTTP/1.1".
	 */
	public HttpRequest(String firstLine, Settings settings)
	{
		this.settings = settings;
		int i = firstLine.indexOf(' ');
		int j = firstLine.lastIndexOf(' ');
		methodName = (i==-1?firstLine:firstLine.substring(0, i));
		if (j>i)
		{
			target = firstLine.substring(i+1, j);
			super.parseVersion(firstLine.substring(j+1));
		}
		else target = (i==-1?"":firstLine.substring(i+1));
		for (method = METHODS.length; --method>0 && !METHODS[method].equals(methodName); );
	}

	public HttpRequest(int method, PageRequest url, int httpVersion)
	{
		this.method = method;
		methodName = METHODS[method];
		this.url = url;
		super.version = httpVersion;
	}

	/**
	 * A CONNECT target becomes https://host:port/, and an https page asked for under one of
	 * SECURE_PREFIXES becomes its https URL. For an unknown method a URL that does not parse gives
	 * null, so that the request can still be answered.
	 */
	public final PageRequest parseUrl() throws Exception
	{
		String spec = target;
		if (method==4) spec = new StringBuffer(100).append("https://").append(target).append('/').toString();
		else
		{
			for (int i = SECURE_PREFIXES.length; --i>=0; )
			{
				if (target.regionMatches(true, 0, SECURE_PREFIXES[i], 0, SECURE_PREFIXES[i].length()))
				{
					spec = new StringBuffer(target.length()).append("https://").append(target.substring(SECURE_PREFIXES[i].length())).toString();
					break;
				}
			}
		}
		try
		{
			url = new PageRequest(spec, settings.hostList, settings.options);
		}
		catch (Exception e)
		{
			if (method!=0) throw e;
		}
		return url;
	}

	/**
	 * A request that reaches the local SSL server through a CONNECT tunnel names only its path; its
	 * https URL is made with the host of the host header.
	 */
	public final void useSecureHost()
	{
		if (target.startsWith("/")) target = new StringBuffer(100).append("https://").append(super.getHeaderValue("host")).append(target).toString();
	}

	public final PageRequest getUrl()
	{
		return url;
	}

	public final boolean isMethod(int method)
	{
		if (this.method==method) return true;
		return false;
	}

	/**
	 * With setLength the content-length header is set to the body's length; a browser's request
	 * already carries it.
	 */
	public final void setBody(byte[] body, boolean setLength)
	{
		this.body = body;
		if (url!=null) url.setPostBody(body);
		if (setLength) super.setHeader("content-length", Integer.toString(body.length));
	}

	/**
	 * The host header names the host of the URL that the request line carries.
	 */
	public final void normalizeHeaders()
	{
		super.setHeader("host", url.getHost());
	}

	/** Switches the request line to the absolute URL that an upstream proxy expects. */
	public final void useAbsoluteForm()
	{
		proxy = true;
	}

	/** Switches the request line back to the path form that the server itself expects. */
	public final void useOriginForm()
	{
		proxy = false;
	}

	/**
	 * The request target: host:port for CONNECT, else the URL without its fragment, or from the
	 * first slash or question mark on when not absolute.
	 */
	private final String getTarget(boolean absolute)
	{
		if (url==null) return target;
		if (method==4) return new StringBuffer(100).append(url.getHostName()).append(':').append(url.getPort()).toString();
		String spec = url.getSpec();
		int i;
		if ((i = spec.indexOf('#'))!=-1) spec = spec.substring(0, i);
		if (absolute) return spec;
		for (i = spec.indexOf("://")+3; i<spec.length() && spec.charAt(i)!='/' && spec.charAt(i)!='?'; i++);
		if (i==spec.length()) return "/";
		if (spec.charAt(i)=='?') return new StringBuffer(spec.length()).append('/').append(spec.substring(i)).toString();
		return spec.substring(i);
	}

	private final StringBuffer appendRequestLine(StringBuffer sb, boolean absolute)
	{
		return sb.append(methodName).append(' ').append(getTarget(absolute)).append(' ').append(super.getVersionString());
	}

	public final String describe()
	{
		return appendRequestLine(new StringBuffer(200), true).toString();
	}

	/**
	 * Request line, headers in the order they were added, blank line, then the body.
	 */
	public final byte[] toBytes()
	{
		StringBuffer sb = appendRequestLine(new StringBuffer(1000), proxy).append("\r\n");
		for (int i = 0; i<headers.size(); i++) ((HeaderField)headers.get(i)).writeTo(sb);
		sb.append("\r\n");
		return TextResources.prependBytes(sb.toString(), body);
	}

	/**
	 * The head of a cache file as FileSource reads it: the marker line, the request line, one
	 * "name:value" line per header, a blank line, then the body, whose length the content-length
	 * line gives. The response's toCommentBytes follows.
	 */
	public final byte[] toCommentBytes()
	{
		StringBuffer sb = appendRequestLine(new StringBuffer(1000).append("<!--ex.app.WebAssistant 1\n"), true).append('\n');
		HeaderField field;
		for (int i = 0; i<headers.size(); i++)
		{
			if (!(field = (HeaderField)headers.get(i)).matches("content-length")) sb.append(field.name).append(':').append(field.value).append('\n');
		}
		if (body!=null) sb.append("content-length:").append(body.length).append('\n');
		sb.append('\n');
		return TextResources.prependBytes(sb.toString(), body);
	}

	public final void writeHtml(StringBuffer sb)
	{
		sb.append(RequestHandler.escapeHtml(appendRequestLine(new StringBuffer(200), proxy).toString())).append("<br>");
		for (int i = 0; i<headers.size(); i++) sb.append(RequestHandler.escapeHtml(headers.get(i).toString())).append("<br>");
		sb.append("<br>");
	}

	public final String toString()
	{
		StringBuffer sb = appendRequestLine(new StringBuffer(1000), proxy).append('\n');
		for (int i = 0; i<headers.size(); i++) sb.append(headers.get(i)).append('\n');
		return sb.toString();
	}
}
