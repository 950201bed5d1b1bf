/*
 * Holds the version and an ordered list of header fields shared by HTTP messages. Every lookup
 * scans from the newest header backwards, so when a name occurs more than once the most recently
 * added one is used, and setHeader removes all matches before adding. Subclasses supply writeHtml.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class HttpMessage
{
	/**
	 * HeaderField entries in insertion order; addHeader never adds one with a null value.
	 */
	public List headers = new ArrayList();
	public int version;

	public final void addHeader(String name, String value)
	{
		if (value!=null) headers.add(new HeaderField(this, name, value, null));
	}

	public final void parseHeaderLine(String line)
	{
		try
		{
			// Splits at the first ':' and skips the spaces after it, so "Host:  a.b" adds "host"
			// with value "a.b". A line with no colon, or with nothing but spaces after it, throws
			// inside the try and is dropped.
			int c, s = c = line.indexOf(':');
			do
			{
				s++;
			}
			while (line.charAt(s)==' ');
			addHeader(line.substring(0, c).toLowerCase(), line.substring(s));
			return;
		}
		catch (Exception e)
		{}
		return;
	}

	public final void addIntHeader(String name, int intValue)
	{
		addHeader(name, Integer.toString(intValue));
	}

	/**
	 * Codes: 1 for HTTP/1.1, 0 for HTTP/1.0, 2 for HTTP/0.9; matching ignores case, and anything
	 * else falls back to 0.
	 */
	public final void parseVersion(String version)
	{
		version = version.toLowerCase();
		if ("http/1.1".equals(version))
		{
			this.version = 1;
			return;
		}
		if ("http/1.0".equals(version))
		{
			this.version = 0;
			return;
		}
		if ("http/0.9".equals(version))
		{
			this.version = 2; //  V:Nine == 2
			return;
		}
		this.version = 0;
	}

	public final void setVersion(int version)
	{
		this.version = version;
	}

	public final boolean hasVersion(int version)
			{
				if (this.version==version) return true;
				return false;
			}

	public final String getVersionString()
	{
		switch (version)
		{
			case 1:
				return "HTTP/1.1";
			case 2:
				return "HTTP/0.9";
			default:
				return "HTTP/1.0";
		}
	}

	public final String getHeaderValue(String name)
	{
		HeaderField headerField;
		for (int i = headers.size(); --i >= 0; )
		{
			if ((headerField = (HeaderField)headers.get(i)).matches(name))return headerField.value;
		}
		return null;
	}

	public final HeaderField getHeader(String name)
	{
		HeaderField headerField;
		for (int i = headers.size(); --i >= 0; )
		{
			if ((headerField = (HeaderField)headers.get(i)).matches(name))return headerField;
		}
		return null;
	}

	public final String getLowerHeaderValue(String name)
	{
		HeaderField field;
		for (int i = headers.size(); --i >= 0; )
		{
			if ((field = (HeaderField)headers.get(i)).matches(name))return (field.value!=null?field.value.toLowerCase():null);
		}
		return null;
	}

	public final void removeHeaders(String name)
	{
		// Walks backwards so that removing an element does not shift an index not yet visited.
		for (int i = headers.size(); --i >= 0; ) if (((HeaderField)headers.get(i)).matches(name)) headers.remove(i);
	}

	public final void setHeader(String name, String value)
	{
		removeHeaders(name);
		addHeader(name, value);
	}

	/**
	 * Only the newest matching header is read; a null or non-numeric value returns defaultValue
	 * without trying older ones.
	 */
	public final int getIntHeader(String name, int defaultValue)
	{
		HeaderField field;
		for (int i = headers.size(); --i >= 0; )
		{
			if ((field = (HeaderField)headers.get(i)).matches(name))
			{
				int value = defaultValue;
				if (field.value!=null)
				{
					try
					{
						value = Integer.parseInt(field.value);
					}
					catch (Exception e)
					{
						value = defaultValue;
					}
				}
				return value;
			}
		}
		return defaultValue;
	}

	/**
	 * lowerValue must already be lowercase, since only the header value is lowercased; only the
	 * newest matching header is checked.
	 */
	public final boolean hasHeaderValue(String name, String lowerValue)
	{
		HeaderField field;
		for (int i = headers.size(); --i >= 0; ) if ((field = (HeaderField)headers.get(i)).matches(name)) return (field.value!=null&&field.value.toLowerCase().equals(lowerValue));
		return false;
	}

	public final boolean hasHeader(String name)
	{
		for (int i = headers.size(); --i >= 0; ) if (((HeaderField)headers.get(i)).matches(name)) return true;
		return false;
	}

	public void writeHtml(StringBuffer sb)
	{}
}
