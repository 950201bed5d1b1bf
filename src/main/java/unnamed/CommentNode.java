/*
 * Holds one comment body and renders it for the coloured display view, wrapping it back in escaped
 * comment delimiters, so the parser's flat Markup list can carry comments beside elements and
 * text.
 */
package unnamed;

import java.util.StringTokenizer;

/**
 * Comment node, kind 4. appendText writes nothing, so comments are dropped from HtmlParser.toHtml
 * output. appendHtml shows them escaped.
 */
public class CommentNode implements Markup
{
	public String text;

	public CommentNode(String text)
	{
		this.text = text;
	}

	public final int getKind()
	{
		return 4;
	}

	public final boolean isKind(int kind)
			{
				if (4 == kind) return true;
				return false;
			}

	public final void appendHtml(StringBuffer buffer)
	{
		buffer.append("&lt;!--<font color='#005555'>");
		// Returning '<' and '>' as tokens lets only those be turned into entities, while '&' and
		// every other character pass through unchanged.
		StringTokenizer st = new StringTokenizer(text, "<>", true);
		for (String token; st.hasMoreElements();)
		{
			if ("<".equals(token = st.nextToken())) buffer.append("&lt;");
			else if (">".equals(token)) buffer.append("&gt;");
			else buffer.append(token);
		}
		buffer.append("</font>--&gt;\n");
	}

	public final String toString()
	{
		return null;
	}

	public final void appendText(StringBuffer buffer)
	{}
}
