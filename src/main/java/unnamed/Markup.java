package unnamed;

/**
 * A node of the flat list that HtmlParser.parse returns. appendText writes the node back as page
 * source, appendHtml as an escaped, coloured source view.
 */
public interface Markup
{
	int getKind();

	boolean isKind(int kind);

	void appendHtml(StringBuffer buffer);

	void appendText(StringBuffer buffer);
}
