package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Element node, kind 1. Attribute names are stored as given; the parser passes them lowercased.
 * indent holds the indent prefix for appendHtml.
 */
public class HtmlElement implements Markup
{
	public String name = null;
	public HashMap attributes = null;
	public HtmlElement parent = null;
	public boolean selfClosing = false;
	public StringBuffer indent = new StringBuffer();
	public boolean marked = false;

	public final int getKind()
	{
		return 1;
	}

	public final boolean isKind(int kind)
			{
				if (1 == kind) return true;
				return false;
			}

	public final String getName()
	{
		return name;
	}

	public final void setName(String tagName)
	{
		this.name = tagName;
	}

	public final boolean isNamed(String tagName)
	{
		// name must be set first, because equals is called on it. The match is case-sensitive, so
		// pass lowercase names to match parsed tags.
		return name.equals(tagName);
	}

	public final boolean hasAttributeValue(String key, String value)
	{
		// value must be non-null. The comparison ignores case, and an attribute stored with a null
		// value never matches.
		if (attributes!=null&&value.equalsIgnoreCase((String)attributes.get(key))) return true;
		return false;
	}

	public final String getAttribute(String key)
	{
		if (attributes!=null) return (String)attributes.get(key);
		return null;
	}

	public final void putAttributeIfAbsent(String key, String value)
	{
		if (attributes==null) attributes = new HashMap();
		// When an attribute repeats, the first occurrence wins and later ones are ignored.
		if (!attributes.containsKey(key)) attributes.put(key, value);
	}

	public final void setAttribute(String key, String value)
	{
		if (attributes==null) attributes = new HashMap();
		attributes.put(key, value);
	}

	public final void setParent(HtmlElement parent)
	{
		this.parent = parent;
		// Each nesting level adds one space: a parent indent of two spaces gives this element three.
		// Calling this again appends again. parent must be non-null.
		indent.append(this.parent.getIndent()).append(' ');
	}

	public final HtmlElement getParent()
	{
		return parent;
	}

	public final boolean isSelfClosing()
	{
		return selfClosing;
	}

	public final void setSelfClosing(boolean selfClosing)
	{
		this.selfClosing = selfClosing;
	}

	public final void setMarked(boolean marked)
	{
		this.marked = marked;
	}

	public final boolean isMarked()
	{
		return marked;
	}

	public final String getIndent()
	{
		return indent.toString();
	}

	/**
	 * Writes escaped, coloured display markup. Attributes come out in HashMap order, not source
	 * order.
	 */
	public final void appendHtml(StringBuffer buffer)
	{
		buffer.append(indent);
		buffer.append("&lt;<font color='#0000ff'>").append(name).append("</font>");
		if (attributes!=null)
		{
			Map.Entry entry;
			Object value;
			String text;
			int quote;
			StringTokenizer st;
			for (Iterator i=attributes.entrySet().iterator(); i.hasNext();)
			{
				entry = (Map.Entry)i.next();
				buffer.append(' ').append("<font color='#ff0000'>");
				buffer.append(RequestHandler.escapeHtml((String)entry.getKey())).append("</font>");
				// An attribute with a null value, as in a bare "checked", is written as its name
				// alone.
				if ((value = entry.getValue())!=null)
				{
					// A value containing a double quote is wrapped in single quotes, e.g. say "hi"
					// becomes 'say "hi"'.
					quote = ((text = value.toString()).indexOf('"')!=-1?'\'':'"');
					buffer.append('=').append((char)quote).append("<font color='#009900'>");
					// Delimiters are returned as tokens, so only '<' and '>' are turned into
					// entities and every other character passes through unchanged.
					st = new StringTokenizer(text, "<>", true);
					for (String token; st.hasMoreElements();)
					{
						if ("<".equals(token = st.nextToken())) buffer.append("&lt;");
						else if (">".equals(token)) buffer.append("&gt;");
						else buffer.append(token);
					}
					buffer.append("</font>").append((char)quote);
				}
			}
		}
		buffer.append("&gt;\n");
	}

	/**
	 * Rebuilds the tag as source text. Attribute order is HashMap order, and the original spacing
	 * and quoting are not kept.
	 */
	public final void appendText(StringBuffer buffer)
	{
		buffer.append('<').append(name);
		if (attributes!=null)
		{
			Map.Entry entry;
			Object value;
			String text;
			int quote;
			for (Iterator i=attributes.entrySet().iterator(); i.hasNext(); )
			{
				entry = (Map.Entry)i.next();
				buffer.append(' ').append(entry.getKey());
				if ((value = entry.getValue())!=null)
				{
					quote = ((text = value.toString()).indexOf('"')!=-1?'\'':'"');
					buffer.append('=').append((char)quote).append(text).append((char)quote);
				}
			}
		}
		if (selfClosing) buffer.append('/');
		buffer.append('>');
	}

	public final String toString()
	{
		return null;
	}
}

//Node kinds: Html element, text content, script content, e.g. <script>[script content]</script>, comment node, tag text, e.g. (<? [tag text] >)
// Plain text node
// Html Element
//Example: <a href="test.html" target="_top" >test</a>,<img src="test.jpg" width="200" height="60" border="0"  />
// Raw Text ,Or Script Node
//Example: <script>var a=document;</script>...<style>a{font-size:12px;}</style>
// Web page comment
//Example: <!--web comment -->
// Tag Text
//Example: <?xml version='1.0' ?>
