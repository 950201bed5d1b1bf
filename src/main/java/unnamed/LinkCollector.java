package unnamed;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Reads an HTML page with HtmlParser and collects the targets of its links as PageRequest lists:
 * hyperlinks, frames (deep links) and embedded files (shallow links). It rewrites the
 * page in its EncodedString: links to cached pages get the local-link style, text missing from the
 * old cached copy gets the span tag and https links are pointed at the proxy; for the HTML
 * validator the page becomes its coloured source view.
 */
public class LinkCollector
{
	public static final String[] LINK_ELEMENTS = {
			"a", "area", "frame", "iframe", "img", "input", "script", "embed", "bgsound", "link",
			"body", "table", "tr", "td", "th", "form", "base"
	};
	public static final String[] LINK_ATTRIBUTES = {
			"href", "href", "src", "src", "src", "src", "src", "src", "src", "href",
			"background", "background", "background", "background", "background", "action", "href"
	};
	// 0 hyperlink, 1 frame, 2 embedded file, 3 only rewritten (form, base, other link elements)
	public static final int[] LINK_KINDS = {0, 0, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 3};
	// The validator does not ask for the end tag of these elements.
	public static final String[] OPTIONAL_END_TAGS = {
			"p", "li", "option", "tr", "td", "th", "dt", "dd", "html", "head", "body", "tbody",
			"thead", "tfoot", "colgroup"
	};

	public Settings settings;
	public HtmlParser parser = new HtmlParser();
	public Markup[] nodes;
	public EncodedString content;
	public PageRequest page;
	public URL base;
	public String title = "";
	/** Link element to the absolute address it had when the page was read. */
	public HashMap links = new HashMap();
	/** Absolute address without fragment to its resolved request, null when it has none. */
	public HashMap targets = new HashMap();
	/** Text of the old cached copy, set by parseBody. */
	public HashSet oldText;
	/** Text nodes of the page that the old copy does not have. */
	public HashSet changedText = new HashSet();
	public List hyperlinks = new ArrayList();
	public List deepLinks = new ArrayList();
	public List shallowLinks = new ArrayList();
	public int linkCount;
	public int localCount;

	public LinkCollector(Settings settings)
	{
		this.settings = settings;
	}

	/**
	 * Reads the old cached copy of a page whose new copy is about to be processed. True when it
	 * has text to compare the new copy with.
	 */
	public final boolean parseBody(EncodedString text) throws Exception
	{
		oldText = null;
		if (text == null || text.getData() == null) return false;
		Markup[] old = parser.parse(text.toString());
		HashSet set = new HashSet();
		String value;
		for (int i = 0; i < old.length; i++)
		{
			if (old[i].isKind(3) && (value = old[i].toString().trim()).length() > 0) set.add(value);
		}
		if (set.isEmpty()) return false;
		oldText = set;
		return true;
	}

	/**
	 * Reads the page that the proxy is about to send. False when its charset is unknown to Java,
	 * then the page stays as it is.
	 */
	public final boolean processBody(EncodedString text, PageRequest url) throws Exception
	{
		String charset;
		if ((charset = text.getCharset()) != null && !isSupported(charset))
		{
			reset();
			content = text;
			page = url;
			return false;
		}
		read(text, url);
		if (nodes == null) return false;
		if (oldText != null)
		{
			// Text inside title, textarea and select cannot take a span.
			String skip = null;
			String value;
			HtmlElement element;
			for (int i = 0; i < nodes.length; i++)
			{
				if (nodes[i].isKind(1))
				{
					element = (HtmlElement)nodes[i];
					if (skip == null && !element.isSelfClosing()
							&& (element.isNamed("title") || element.isNamed("textarea") || element.isNamed("select")))
						skip = element.getName();
				}
				else if (nodes[i].isKind(2))
				{
					if (skip != null && ((EndTag)nodes[i]).isNamed(skip)) skip = null;
				}
				else if (skip == null && nodes[i].isKind(3) && (value = nodes[i].toString().trim()).length() > 0
						&& !oldText.contains(value))
					changedText.add(nodes[i]);
			}
		}
		return true;
	}

	/** Drops what only the reading needed; the page, its nodes and its links stay. */
	public final void finish()
	{
		parser.nodeList.clear();
		oldText = null;
	}

	/** Marks changed text and local links, and points https links at the proxy. */
	public final void replaceLinks()
	{
		write(true, settings.markLocalLinks);
	}

	/** Marks changed text and points https links at the proxy. */
	public final void rewriteLinks()
	{
		write(true, false);
	}

	/** Marks local links and points https links at the proxy. */
	public final void markLocalLinks()
	{
		write(false, settings.markLocalLinks);
	}

	/** Points https links at the proxy. */
	public final void redirectHttpsLinks()
	{
		write(false, false);
	}

	/** Reads a page whose links are then taken with parse(). */
	public final void readPage(EncodedString text, PageRequest url) throws Exception
	{
		read(text, url);
	}

	/** Reads a page and collects its links. */
	public final void parse(EncodedString text, PageRequest url) throws Exception
	{
		read(text, url);
		parse();
	}

	/**
	 * Collects the link targets of the page that was read, each address once per list, without
	 * the page itself, filtered addresses and other protocols than http, ftp and https.
	 */
	public final void parse()
	{
		hyperlinks = new ArrayList();
		deepLinks = new ArrayList();
		shallowLinks = new ArrayList();
		linkCount = 0;
		localCount = 0;
		if (nodes == null) return;
		HashSet seen = new HashSet();
		String self = page.getSpec();
		HtmlElement element;
		String spec;
		PageRequest request;
		int kind, pos;
		for (int i = 0; i < nodes.length; i++)
		{
			if (!nodes[i].isKind(1) || (spec = (String)links.get(element = (HtmlElement)nodes[i])) == null
					|| (kind = linkKind(element, linkIndex(element))) > 2)
				continue;
			if ((pos = spec.indexOf('#')) != -1) spec = spec.substring(0, pos);
			if (spec.equals(self) || !seen.add(kind + spec) || (request = target(spec)) == null) continue;
			switch (kind)
			{
				case 0:
					hyperlinks.add(request);
					++linkCount;
					if (request.getFileFound()) ++localCount;
					break;
				case 1:
					deepLinks.add(request);
					break;
				default:
					shallowLinks.add(request);
			}
		}
	}

	/**
	 * Hyperlinks (a, area) to any host: the pages one link further, which the crawlers narrow to
	 * their scope with filterLinks.
	 */
	public final List getHyperlinks()
	{
		return hyperlinks;
	}

	/** Frames and inline frames: documents shown as part of the page. */
	public final List getDeepLinks()
	{
		return deepLinks;
	}

	/** Embedded files: images, scripts, style sheets, backgrounds, sounds, embeds. */
	public final List getShallowLinks()
	{
		return shallowLinks;
	}

	/** The line of the WWW history: title and counts of hyperlinks and of those in the cache. */
	public final String getLog()
	{
		StringBuffer buffer = new StringBuffer(100);
		if (title.length() > 0) buffer.append(title).append(' ');
		return buffer.append('(').append(linkCount).append(" links, ").append(localCount).append(" local)").toString();
	}

	/** The page title, empty when there is none. */
	public final String getTitle()
	{
		return title;
	}

	/**
	 * Turns the page into its source view for the HTML validator: indented by nesting, coloured,
	 * with start tags whose end tag is missing and end tags without a start tag highlighted.
	 */
	public final void buildSourceView(EncodedString text, PageRequest url) throws Exception
	{
		read(text, url);
		if (nodes == null) return;
		HtmlElement[] opener = new HtmlElement[nodes.length];
		String[] indent = new String[nodes.length];
		List open = new ArrayList();
		HtmlElement top = null;
		HtmlElement element;
		int k;
		for (int i = 0; i < nodes.length; i++)
		{
			if (nodes[i].isKind(1))
			{
				element = (HtmlElement)nodes[i];
				// a second li, p, td ... closes the first one
				if (top != null && top.isNamed(element.getName()) && isListed(OPTIONAL_END_TAGS, top.getName()))
				{
					open.remove(open.size() - 1);
					top = open.isEmpty() ? null : (HtmlElement)open.get(open.size() - 1);
				}
				if (top != null) element.setParent(top);
				if (!element.isSelfClosing() && !isListed(HtmlParser.VOID_ELEMENTS, element.getName()))
				{
					// marked while its end tag is missing
					element.setMarked(!isListed(OPTIONAL_END_TAGS, element.getName()));
					open.add(element);
					top = element;
				}
			}
			else if (nodes[i].isKind(2))
			{
				for (k = open.size(); --k >= 0;)
				{
					if (((EndTag)nodes[i]).isNamed(((HtmlElement)open.get(k)).getName())) break;
				}
				if (k >= 0)
				{
					(opener[i] = (HtmlElement)open.get(k)).setMarked(false);
					while (open.size() > k) open.remove(open.size() - 1);
					top = open.isEmpty() ? null : (HtmlElement)open.get(open.size() - 1);
					indent[i] = opener[i].getIndent();
				}
				else indent[i] = top == null ? "" : top.getIndent() + ' ';
			}
			else indent[i] = top == null ? "" : top.getIndent() + ' ';
		}
		String mark = new StringBuffer(50).append("<span style=\"").append(settings.highlightStyle).append("\">").toString();
		StringBuffer buffer = new StringBuffer(parser.sourceLength * 2 + 100).append("<pre>");
		boolean error;
		for (int i = 0; i < nodes.length; i++)
		{
			if (nodes[i].isKind(3) && nodes[i].toString().trim().length() == 0) continue;
			error = nodes[i].isKind(1) ? ((HtmlElement)nodes[i]).isMarked() : nodes[i].isKind(2) && opener[i] == null;
			if (error) buffer.append(mark);
			if (!nodes[i].isKind(1)) buffer.append(indent[i]);
			nodes[i].appendHtml(buffer);
			if (nodes[i].isKind(3)) buffer.append('\n');
			if (error) buffer.append("</span>");
		}
		content.setText(buffer.append("</pre>").toString());
	}

	/** Releases the page, its nodes and its links. */
	public final void close()
	{
		reset();
		parser.nodes = null;
		content = null;
		page = null;
	}

	private final void reset()
	{
		nodes = null;
		base = null;
		title = "";
		links = new HashMap();
		targets = new HashMap();
		changedText = new HashSet();
	}

	/** Parses the page, takes its base address and title and the address of each link. */
	private final void read(EncodedString text, PageRequest url) throws Exception
	{
		reset();
		content = text;
		page = url;
		if (text == null || text.getData() == null) return;
		nodes = parser.parse(text.toString());
		try
		{
			base = new URL(url.getSpec());
		}
		catch (Exception e)
		{
			base = null;
		}
		StringBuffer buffer = new StringBuffer();
		boolean baseFound = false;
		int state = 0; // title: 0 not yet, 1 inside, 2 read
		HtmlElement element;
		String value;
		for (int i = 0; i < nodes.length; i++)
		{
			if (nodes[i].isKind(1))
			{
				element = (HtmlElement)nodes[i];
				if (!baseFound && element.isNamed("base") && (value = element.getAttribute("href")) != null)
				{
					baseFound = true;
					try
					{
						base = new URL(base, value.trim());
					}
					catch (Exception e)
					{}
				}
				else if (state == 0 && element.isNamed("title")) state = 1;
			}
			else if (state == 1 && nodes[i].isKind(2) && ((EndTag)nodes[i]).isNamed("title")) state = 2;
			else if (state == 1 && nodes[i].isKind(3)) buffer.append(nodes[i].toString());
		}
		title = buffer.toString().trim();
		int index;
		for (int i = 0; i < nodes.length; i++)
		{
			if (nodes[i].isKind(1) && (index = linkIndex(element = (HtmlElement)nodes[i])) != -1
					&& (value = absolute(element.getAttribute(LINK_ATTRIBUTES[index]))) != null)
				links.put(element, value);
		}
	}

	/**
	 * Rebuilds the page into its EncodedString when something was marked; an unmarked page keeps
	 * its bytes.
	 */
	private final void write(boolean text, boolean local)
	{
		if (nodes == null) return;
		boolean https = settings.httpsTransform;
		boolean changed = false;
		for (int i = 0; i < nodes.length; i++)
		{
			if (nodes[i].isKind(1))
			{
				if ((local || https) && markLink((HtmlElement)nodes[i], local, https)) changed = true;
			}
			else if (text && changedText.contains(nodes[i]))
			{
				nodes[i] = new TextNode(new StringBuffer().append(settings.spanTag).append(nodes[i].toString()).append("</span>").toString());
				changed = true;
			}
		}
		if (changed) content.setText(parser.toHtml());
	}

	private final boolean markLink(HtmlElement element, boolean local, boolean https)
	{
		String spec;
		PageRequest request;
		if ((spec = (String)links.get(element)) == null) return false;
		int pos = spec.indexOf('#');
		if ((request = target(pos == -1 ? spec : spec.substring(0, pos))) == null) return false;
		boolean changed = false;
		if (https && request.isProtocol(3))
		{
			element.setAttribute(LINK_ATTRIBUTES[linkIndex(element)], pos == -1 ? request.getUrl() : request.getUrl() + spec.substring(pos));
			changed = true;
		}
		if (local && element.isNamed("a") && request.getFileFound())
		{
			String style = element.getAttribute("style");
			// the local-link style comes last so that it wins over the page's own
			element.setAttribute("style", style == null ? settings.activeLocalLinkStyle : style + ';' + settings.activeLocalLinkStyle);
			changed = true;
		}
		return changed;
	}

	/** The absolute address of a link value, null for an empty, same-page or malformed one. */
	private final String absolute(String href)
	{
		if (href == null || (href = href.trim()).length() == 0 || href.charAt(0) == '#') return null;
		int pos;
		// "&amp;" in an attribute value stands for '&'
		while ((pos = href.indexOf("&amp;")) != -1) href = new StringBuffer(href).delete(pos + 1, pos + 5).toString();
		try
		{
			return new URL(base, href).toString();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/** The resolved request of an address, null when it is filtered or cannot be requested. */
	private final PageRequest target(String spec)
	{
		if (targets.containsKey(spec)) return (PageRequest)targets.get(spec);
		PageRequest request;
		try
		{
			request = new PageRequest(spec, settings.hostList, settings.options);
			if (request.getProtocolId() < 0 || !request.resolve()) request = null;
		}
		catch (Exception e)
		{
			request = null;
		}
		targets.put(spec, request);
		return request;
	}

	/** Index in LINK_ELEMENTS of an element that has its link attribute, else -1. */
	private static int linkIndex(HtmlElement element)
	{
		for (int i = 0; i < LINK_ELEMENTS.length; i++)
		{
			if (element.isNamed(LINK_ELEMENTS[i]))
			{
				if (element.getAttribute(LINK_ATTRIBUTES[i]) == null
						|| element.isNamed("input") && !element.hasAttributeValue("type", "image"))
					return -1;
				return i;
			}
		}
		return -1;
	}

	/** Kind of a link element; a link element counts as an embedded file only as style sheet or icon. */
	private static int linkKind(HtmlElement element, int index)
	{
		String rel;
		if (element.isNamed("link") && ((rel = element.getAttribute("rel")) == null
				|| (rel = rel.toLowerCase()).indexOf("stylesheet") == -1 && rel.indexOf("icon") == -1))
			return 3;
		return LINK_KINDS[index];
	}

	private static boolean isListed(String[] names, String name)
	{
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equals(name)) return true;
		}
		return false;
	}

	private static boolean isSupported(String charset)
	{
		try
		{
			return Charset.isSupported(charset);
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
