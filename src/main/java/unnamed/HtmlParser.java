/*
 * Splits an HTML string into a flat array of Markup nodes in one left-to-right pass, with no tree
 * and no pairing of end tags with start tags. Text becomes TextNode, tags become HtmlElement or
 * EndTag, "<!-" forms become CommentNode, "<?" and other "<!" forms become TagText, and script or
 * style bodies become RawTextNode. parse keeps its result in nodes and reuses nodeList on every
 * call, so one instance holds only one parse at a time and toHtml always reflects the last one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class HtmlParser
{
	/**
	 * Working list, cleared at the start of each parse; at the end its contents are copied into
	 * the returned array.
	 */
	public List nodeList = new ArrayList(1000);
	/**
	 * Set by parse; toHtml uses it only as the starting buffer capacity.
	 */
	public int sourceLength;
	public Markup[] nodes;
	public static final String[] VOID_ELEMENTS = {
			"link", "br", "img", "hr", "frame", "input", "meta", "param", "area", "!--", "base", "col"
	};
	public static final int VOID_ELEMENT_COUNT = VOID_ELEMENTS.length;

	/**
	 * Throughout the loop i is the index of the next unread character, and c usually holds the
	 * last character read, which is why many branches test c after an inner loop ends.
	 */
	public Markup[] parse(String source) throws Exception
	{
		char c;
		int length = source.length();
		sourceLength = length;
		int i;
		// True after a pre start tag until a pre end tag is read; while set, text keeps its
		// whitespace exactly.
		boolean whiteText = false;
		List list;
		(list = nodeList).clear();
		for (i = 0; i < length; )
		{
			if (i < length && source.charAt(i) != '<')
			{
				StringBuffer text = new StringBuffer(500);
				if (whiteText)
				{
					while (i < length && (c = source.charAt(i++)) != '<') text.append(c);
					if (text.length() > 0) list.add(new TextNode(text.toString()));
				}
				else
				{
					// collapse runs of whitespace into a single space
					boolean appendSpace = true;
					while (i < length && (c = source.charAt(i++)) != '<')
					{
						// Any character at or below ' ' counts as whitespace, tab and newline
						// included, so "a \t\n b" becomes "a b".
						if (c > ' ')
						{
							text.append(c);
							appendSpace = true;
						}
						else if (appendSpace)
						{
							text.append(' ');
							appendSpace = false;
						}
					}
					if (text.length() > 0) list.add(new TextNode(text.toString()));
				}
			}
			else
			{
				// Consumes the '<'; the text loops above consume it too, so both paths leave i on
				// the character after '<'.
				i++;
			}
			// Text that runs to the end of input, or a trailing '<', stops here without creating a
			// tag node.
			if (i >= length) break;
			StringBuffer sb = new StringBuffer(100);
			// The end tag name runs to the first whitespace or '>' and is lowercased; if
			// whitespace ended it, the rest up to '>' is skipped, so "</PRE >" gives EndTag "pre"
			// and turns whitespace keeping off.
			if ((c = source.charAt(i++)) == '/') // [end tag]
			{
				while (i < length && (c = source.charAt(i++)) > ' ' && c != '>') sb.append(c);
				EndTag endTag = new EndTag(sb.toString().toLowerCase());
				list.add(endTag);
				if (endTag.isNamed("pre")) whiteText = false;
				if (c <= ' ') for (; i < length && source.charAt(i++) != '>';)
				{
					;
				}
			}
			else if (i < length && c == '?') // [text tag]
			{
				int cei;
					// The node keeps everything from the opening '?' through the '?' before '>',
					// so "<?xml v='1'?>" stores "?xml v='1'?" and i moves past the '>'.
					if ((cei = source.indexOf("?>", i + 1)) != -1)
					{
						sb.append(source.substring(i - 1, cei + 1));
						i = cei + 2;
					}
					else
					{
						// Without a "?>", the text runs to the next '?' and everything up to the
						// following '>' is dropped.
						sb.append(c);
						while (i < length && (c = source.charAt(i++)) != '?') sb.append(c);
						sb.append(c);
						while (i < length && source.charAt(i++) != '>') ;
					}
					list.add(new TagText(sb.toString())); // [create tag text]
			}
			else if (i < length && c == '!')
			{
				char bc = source.charAt(i);
				// A full comment needs at least five characters from the first '-' onward, room
				// for "--" and "-->"; the body is everything between "<!--" and the next "-->", or
				// up to the end of input if none follows.
				if (i + 4 < length && bc == '-' && source.charAt(i + 1) == '-') // [HTML comment]
				{
					int cei;
					if ((cei = source.indexOf("-->", i + 2)) != -1)
					{
						list.add(new CommentNode(source.substring(i + 2, cei)));
						i = cei + 3;
					}
					else
					{
						list.add(new CommentNode(source.substring(i + 2)));
						i = length;
					}
				}
				else if (bc == '-')
				{
					while (i < length && source.charAt(i++) == '-') ;
					while (i < length && (c = source.charAt(i++)) != '>') sb.append(c);
					// Short or dash-led forms such as "<!-x>" also end up as comments, read up to
					// the next '>'.
					list.add(new CommentNode(sb.toString()));
				}
				else
				{
					// Other "<!" forms keep the '!', so "<!DOCTYPE html>" is stored as "!DOCTYPE
					// html".
					sb.append('!');
					while (i < length && (c = source.charAt(i++)) != '>') sb.append(c);
					list.add(new TagText(sb.toString()));
				}
			}
			else if (c == '<' || c <= ' ') // stray '<', or '<' before a space, kept as text
			{
				list.add(new TextNode("<"));
				// Steps back so that the second '<' starts a new tag and the space starts text.
				i--;
			}
			else
			{
				// The tag name runs to whitespace, '/', '>' or '<' and is lowercased when stored;
				// after the loop c holds the character that ended it.
				do
				{ // [accumulate name]
					sb.append(c);
				}
				while (i < length
										&& (c = source.charAt(i++)) > ' '
										&& c != '/'
										&& c != '>'
										&& c != '<'
				);
				HtmlElement element;
				element = new HtmlElement();
				element.setName(sb.toString().toLowerCase());
				list.add(element);
				if (c <= ' ')
				{ // [skip space characters]
					while (i < length && (c = source.charAt(i++)) <= ' ') ;
				}
				// Each attribute name runs to whitespace, '=', '/' or '>' and is lowercased; a
				// repeated name keeps its first value because of putAttributeIfAbsent, and a name
				// with no '=' is stored with a null value, as in "<input checked>".
				while (i < length && c != '/' && c != '>')
				{
					if (c == '<') break;
					sb = new StringBuffer();
					do
					{
						sb.append(c);
					}
					while (i < length
											&& (c = source.charAt(i++)) > ' '
											&& c != '='
											&& c != '/'
											&& c != '>'
					);
					if (c <= ' ')
					{
						while (i < length && (c = source.charAt(i++)) <= ' ') ;
					}
					if (c == '=')
					{
						while (i < length && (c = source.charAt(i++)) <= ' ') ;
						// With '=' directly before '>', as in "<a x=>", the attribute gets a null
						// value and c is '>', which ends the loop.
						if (c == '>')
						{
							element.putAttributeIfAbsent(sb.toString().toLowerCase(), null);
							continue;
						}
						StringBuffer value = new StringBuffer();
						// Quoted values run to the matching quote and may hold spaces and '>';
						// unquoted values end at whitespace or '>', so href=a.html gives "a.html".
						if (c == '\'' || c == '"')
						{
							for (char q = c; i < length && (c = source.charAt(i++)) != q; ) value.append(c);
							while (i < length && (c = source.charAt(i++)) <= ' ') ;
						}
						else
						{
							value.append(c);
							while (i < length && (c = source.charAt(i++)) > ' ' && c != '>') value.append(c);
							if (c <= ' ') while (i < length && (c = source.charAt(i++)) <= ' ') ;
						}
						element.putAttributeIfAbsent(sb.toString().toLowerCase(), value.toString());
					}
					else
					{
						element.putAttributeIfAbsent(sb.toString().toLowerCase(), null);
					}
				}
				// A self-closing tag skips to its '>' and never starts a script or style body; a
				// '<' found inside the tag is stepped back over so it begins the next tag.
				boolean embeddedTag = true;
				if (c == '/')
				{
					embeddedTag = false;
					element.setSelfClosing(true);
					while (i < length) if (source.charAt(i++) == '>') break;
				}
				else if (c == '<') i--;
					// A pre start tag turns on whitespace keeping until its end tag is read.
					if (element.isNamed("pre")) whiteText = true;
					else if (embeddedTag && (element.isNamed("script") || element.isNamed("style")))
					{
						char ac;
						sb = new StringBuffer(500);
						int se;
						// Collects the raw body: each '<' that does not open this element's end
						// tag goes back into the text, so "if(a<b)" survives. A closing tag
						// matches when '/' follows the '<', the next '>' lies within 12
						// characters, and the text between, lowercased and trimmed, starts with
						// the element name.
						for (; ; )
						{
							while (i < length && (ac = source.charAt(i++)) != '<') sb.append(ac); // Accumulate inline script code.
								// Input that ends inside the body keeps what was read, a last '<' too, as the body.
								if (i >= length)
								{
									if (source.charAt(i - 1) == '<') sb.append('<');
									if (sb.length() > 0) list.add(new RawTextNode(sb.toString()));
									break;
								}
								if (source.charAt(i) == '/' && (se = source.indexOf('>', i)) != -1 && se <= i + 12)
									if (source.substring(i + 1, se).toLowerCase().trim().startsWith(element.getName()))
										{
											// Steps back onto the '<' so the next outer pass
											// parses it as an EndTag.
											i--;
											if (sb.length() > 0) list.add(new RawTextNode(sb.toString()));
										}
										else
										{
											sb.append('<');
											continue;
										}
									else
									{
										sb.append('<');
										continue;
									}
									break;
						}
					}
			}
		}
		nodes = new Markup[list.size()];
		list.toArray(nodes);
		return nodes;
	}

	/**
	 * Rebuilds markup by calling appendText on each node of the last parse, and returns an empty
	 * string before any parse. The output carries collapsed whitespace, the first of any repeated
	 * attribute and the map's attribute order, not the source text.
	 */
	public String toHtml()
	{
		StringBuffer sb = new StringBuffer(sourceLength);
		if (nodes != null)
		{
			for (int i = 0, length = nodes.length; i < length; i++) nodes[i].appendText(sb);
		}
		return sb.toString();
	}

	public final String toString()
	{
		return null;
	}
}
