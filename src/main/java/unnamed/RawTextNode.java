/*
 * Holds the body between a script or style start tag and its end tag as one node, so it is never
 * scanned for tags; toString returns that stored body.
 */
package unnamed;

import java.util.StringTokenizer;

/**
 * Script or style body, kind 5. appendHtml escapes '<' and '>' for display, while appendText
 * writes the body verbatim.
 */
public class RawTextNode implements Markup
{
	public String text;

	public RawTextNode(String text)
	{
		this.text = text;
	}

	public final int getKind()
	{
		return 5;
	}

	public final boolean isKind(int kind)
			{
				if (5 == kind) return true;
				return false;
			}

	public final void appendHtml(StringBuffer buffer)
	{
		buffer.append("<font color='#ff4400'>");
		// Example: "a<b" splits into "a", "<" and "b", and is displayed as a&lt;b.
		StringTokenizer st = new StringTokenizer(text, "<>", true);
		for (String token; st.hasMoreElements();)
		{
			if ("<".equals(token = st.nextToken())) buffer.append("&lt;");
			else if (">".equals(token)) buffer.append("&gt;");
			else buffer.append(token);
		}
		buffer.append("</font>\n");
	}

	public final String toString()
	{
		return text;
	}

	public final void appendText(StringBuffer buffer)
	{
		buffer.append(text);
	}
}
