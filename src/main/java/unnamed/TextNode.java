/*
 * Plain text node of kind 3; both appendHtml and appendText write its text unchanged, with no
 * escaping, and toString returns it.
 */
package unnamed;

public class TextNode implements Markup
{
	public String text;

	public TextNode(String text)
	{
		this.text = text;
	}

	public final int getKind()
	{
		return 3;
	}

	public final boolean isKind(int kind)
			{
				if (3 == kind) return true;
				return false;
			}

	public final void appendHtml(StringBuffer buffer)
	{
		buffer.append(text);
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
