package unnamed;

import java.util.StringTokenizer;

/**
 * Tag text node, kind 6: a "<?...?>" or "<!...>" tag such as a doctype, stored without its angle
 * brackets. appendText puts them back.
 */
public class TagText implements Markup
{
	public String text;

	public TagText(String text)
	{
		this.text = text;
	}

	public final int getKind()
	{
		return 6;
	}

	public final boolean isKind(int kind)
			{
				if (6 == kind) return true;
				return false;
			}

	public final void appendHtml(StringBuffer buffer)
	{
		buffer.append("&lt;<font color='#990099'>");
		StringTokenizer st = new StringTokenizer(text, "<>", true);
		for (String token; st.hasMoreElements();)
		{
			if ("<".equals(token = st.nextToken())) buffer.append("&lt;");
			else if (">".equals(token)) buffer.append("&gt;");
			else buffer.append(token);
		}
		buffer.append("</font>&gt;\n");
	}

	public final void appendText(StringBuffer buffer)
	{
		buffer.append('<').append(text).append('>');
	}
}
