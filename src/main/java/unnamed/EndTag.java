/*
 * Holds one closing tag and renders it two ways: as plain markup with appendText, or escaped and
 * coloured for an HTML listing with appendHtml.
 */
package unnamed;

/**
 * End tag node, kind 2. The parser stores the name lowercased; appendText writes "</name>".
 */
public class EndTag implements Markup
{
	public String name;

	public EndTag(String name)
	{
		this.name = name;
	}

	public final int getKind()
	{
		return 2;
	}

	public final boolean isKind(int kind)
			{
				if (2 == kind) return true;
				return false;
			}

	public final boolean isNamed(String tagName)
	{
		return name.equals(tagName);
	}

	public final void appendHtml(StringBuffer buffer)
	{
		// The name is escaped here but not in appendText, and this form ends with a newline.
		buffer.append("&lt;/<font color='#0000ff'>").append(RequestHandler.escapeHtml(name)).append("</font>&gt;\n");
	}

	public final void appendText(StringBuffer buffer)
	{
		buffer.append("</").append(name).append('>');
	}
}
