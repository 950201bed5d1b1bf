/*
 * Represents an HTTP response: it parses a status line or is built from a version and a code,
 * carries content metadata in fields, and renders itself as wire bytes, an HTML fragment, plain
 * text or a short comment block. Version handling and headers come from HttpMessage.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HttpResponse extends HttpMessage
{
	public int statusCode;
	public String contentType;
	public String charset;
	public String lastModified;
	public int contentLength = 0;
	public boolean zipped;

	/**
	 * Parses a status line such as "HTTP/1.1 404 Not Found" into version 1 and code 404; the
	 * reason text is ignored and may be absent. A line with no space or with a non-numeric code
	 * throws.
	 */
	public HttpResponse(String line) throws Exception
	{
		int i = line.indexOf(' ');
		if (i==-1) throw new Exception("");
		super.parseVersion(line.substring(0, i));
		int j = line.indexOf(' ', ++i);
		String s = (j==-1?line.substring(i):line.substring(i, j));
		try
		{
			statusCode = Integer.parseInt(s);
		}
		catch (Exception e)
		{
			throw new Exception("");
		}
	}

	public HttpResponse(int version, int statusCode)
	{
		super.version = version;
		setStatusCode(statusCode);
	}

	/**
	 * Formats with the shared English-locale format in the JVM default time zone and adds a
	 * last-modified header; the lastModified field is left unchanged.
	 */
	public final String formatLastModified(long time)
	{
		String s = HttpResponse.DATE_FORMAT.format(new Date(time));
		super.addHeader("last-modified", s);
		return s;
	}

	public final int getStatusCode()
	{
		return statusCode;
	}

	public final boolean hasStatusCode(int i)
	{
		if (statusCode==i) return true;
		return false;
	}

	public final String getReasonPhrase()
	{
		// Every phrase starts with a space because callers append it directly after the numeric
		// code.
		switch (statusCode)
		{
			case 100:
				return " cotinue";
			case 200:
				return " ok";
			case 301:
				return " Moved Permanently";
			case 302:
				return " found to location";
			case 303:
				return " see other";
			case 304:
				return " Not Modified";
			case 307:
				return " temporary redirection";
			case 399:
				return " ftp ls";
			case 403:
				return " Forbidden";
			case 404:
				return " Not Found";
			case 417:
				return " Expectation Failed";
			case 501:
				return " Not Implemented";
			default:
				return " MM3-WebAssistant not implement";
		}
	}

	public final boolean hasContentType(String s)
	{
		return s.equals(contentType);
	}

	public final boolean startsWithContentType(String s)
	{
		if (contentType!=null&&contentType.startsWith(s)) return true;
		return false;
	}

	public final void setContentType(String contentType, String charset)
	{
		this.contentType = contentType;
		this.charset = charset;
	}

	public final String getContentType()
	{
		return contentType;
	}

	public final void setStatusCode(int statusCode)
	{
		this.statusCode = statusCode;
	}

	public final byte[] toBytes()
	{
		StringBuffer sb = new StringBuffer(1000).append(super.getVersionString()).append(' ').append(statusCode).append(getReasonPhrase()).append("\r\n");
		// Headers are written newest first, since the loop runs from the end of the list.
		for (int i = headers.size(); --i>=0; ) ((HeaderField)headers.get(i)).writeTo(sb);
		sb.append("\r\n");
		byte[] bytes;
		try
		{
			// ISO-8859-1 maps each char to one byte; the fallback uses the platform default
			// charset.
			bytes = sb.toString().getBytes("ISO-8859-1");
		}
		catch (Exception e)
		{
			bytes = sb.toString().getBytes();
		}
		return bytes;
	}

	public final byte[] toCommentBytes()
	{
		// The status code goes on the first line, then key:value lines; content-length is written
		// only for zipped content, and the block ends with a blank line and "-->".
		StringBuffer sb = new StringBuffer(50).append(statusCode).append('\n');
		if (zipped)
		{
			sb.append("content-encoding:zip\n");
			if (contentLength>=0) sb.append("content-length:").append(contentLength).append('\n');
		}
		if (lastModified!=null) sb.append("last-modified:").append(lastModified).append('\n');
		if (contentType!=null)
		{
			sb.append("content-type:").append(contentType);
			if (charset!=null) sb.append("; charset=").append(charset);
			sb.append('\n');
		}
		sb.append("\n-->");
		return TextResources.prependBytes(sb.toString(), null);
	}

	public final void writeHtml(StringBuffer sb)
	{
		sb.append(super.getVersionString()).append(' ').append(statusCode).append(getReasonPhrase()).append("<br>");
		for (int i = headers.size(); --i>=0; ) sb.append(RequestHandler.escapeHtml(headers.get(i).toString())).append("<br>");
		sb.append("<br>");
	}

	public final String toString()
	{
		StringBuffer sb = new StringBuffer(1000).append(super.getVersionString()).append(' ').append(statusCode).append(getReasonPhrase()).append('\n');
		for (int i = headers.size(); --i>=0; ) sb.append(headers.get(i)).append('\n');
		return sb.toString();
	}

	public final String getCharset()
	{
		return charset;
	}

	public final String getLastModified()
	{
		return lastModified;
	}

	public final int getContentLength()
	{
		return contentLength;
	}

	public final void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public final void setLastModified(String lastModified)
	{
		this.lastModified = lastModified;
	}

	public static final SimpleDateFormat DATE_FORMAT;

	static
	{
		// The English locale keeps day and month names fixed whatever the default locale is.
		DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
		DATE_FORMAT.setLenient(true);
	}

}
