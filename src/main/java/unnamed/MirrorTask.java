/*
 * Crawls a site level by level from one start URL, keeps a local copy of each fetched page, and
 * shows progress in its own window. run puts the start page in pending, then hands pending to
 * processQueue again and again. processQueue swaps in a fresh pending map and gets or reuses each
 * URL through fetchIfNeeded, and parseHtml adds the next level's links to that fresh map. depth
 * drops by one per level and only limits which hyperlinks are followed. Every progress line goes
 * through log, and pages fetched from the network can be listed in an optional index file that is
 * opened in a browser at the end.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.Document;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class MirrorTask extends CrawlThread
{	public String referer;
	/**
	 * Time run began; local files modified after it were written or touched during this run, which
	 * fetchIfNeeded and parseHtml use to avoid handling a URL twice.
	 */
	public long startTime;						
	/**
	 * Oldest modification time at which a local HTML copy is reused without asking the server:
	 * startTime minus settings.cacheTimeLimit.
	 */
	public long htmlCutoff;                    
	/**
	 * Same cutoff for every other content type, taken from settings.maxCacheAge.
	 */
	public long assetCutoff;                   
	/**
	 * Index file listing network-fetched pages; stays null when the index option is off or the
	 * file could not be created.
	 */
	public BufferedWriter mirrorWriter = null;	
	/**
	 * Levels left to crawl; hyperlinks of a parsed page are queued only while this is above 1.
	 */
	public int depth; 							
	public JFrame frame;
	public JTextPane textPane; 				
	public MutableAttributeSet textStyle;		
	public Document document;
	/**
	 * End of the text that log has inserted so far; each log call inserts there and advances it by
	 * the inserted length.
	 */
	public int insertOffset;					
	/**
	 * Log type the current text colour was set for, so log only changes the style when the type
	 * changes.
	 */
	public int colorMode; 						
	/**
	 * Once true, processQueue stops before its next URL and run stops before its next level.
	 */
	public boolean stopped = false;			
	/**
	 * Start URL, used to filter followed links and shown in the window title.
	 */
	public PageRequest baseSource;               
	/**
	 * Specs of up-to-date local copies already handled in this run; the values are unused.
	 */
	public HashMap seenUrls = new HashMap(); 	
	/**
	 * Queue for the next level, keyed by URL spec, so a link found on several pages is queued
	 * once.
	 */
	public HashMap pending;    				
	public int pageCount = 0; 					

  	public MirrorTask(Settings config, int depth, String firstLink) throws Exception
  	{ 	super(config, 3); 
  		this.depth = depth;

  		// The start link is resolved before the window is built, so a failure here throws from the
  		// constructor and no window opens.
  		currentUrl = new PageRequest(firstLink, config.hostList, config.options);
  		currentUrl.resolve();
  		baseSource = currentUrl;

		frame = new JFrame(firstLink);
		frame.addWindowListener(new WindowCloseHandler(this));
		frame.setIconImage(ImageResources.firstImage);

		JButton buttonStop = new JButton(TextResources.lookupDefault(242)); 
		buttonStop.addActionListener(new FlagAction(this));

		JButton buttonClear = new JButton(TextResources.lookupDefault(243));
		buttonClear.addActionListener(new ClearTextAction(this));

		textPane = new JTextPane();
		textPane.setAutoscrolls(true);

		textStyle = new SimpleAttributeSet();		
		StyleConstants.setFontSize(textStyle, 12);		
		StyleConstants.setForeground(textStyle, Color.black);
		colorMode = 0;								
		insertOffset = 0;
		document = textPane.getDocument();

		JScrollPane scrollPane=new JScrollPane(textPane);	
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		GridPanel buttons = new GridPanel();
		buttons.setWeight(1.0D, 0.0D);
		buttons.addAt(buttonStop, 0, 0);
		buttons.addAt(buttonClear, 1, 0);

		Container contentSpace = frame.getContentPane();		
		contentSpace.setLayout(new BorderLayout());
		contentSpace.add(buttons, BorderLayout.NORTH);
		contentSpace.add(scrollPane, BorderLayout.CENTER);
	
		frame.setSize(400, 600);
		frame.setVisible(true);
  	}

  	
  	/**
  	 * Returns the page text from the local copy when fetchIfNeeded kept it; otherwise it prepares
  	 * the local folder and reads the network body while writing it there.
  	 */
  	private final EncodedString readBody() throws Exception
  	{ 	if (currentUrl.getFileFound()) return altFetcher.readBody();
		super.prepareFolder();
		return fetcher.readAndForward(); 	
  	}

 
  	/**
  	 * Stores a body that will not be parsed straight to its local file, which also leaves the
  	 * connection at the end of the response.
  	 */
  	private final void skipBody() throws Exception
  	{ 	super.prepareFolder();
  		fetcher.transferBody();
  	}

 
	public final void run()
	{ 	parser = new LinkCollector(settings);
		// The start page is the only first-level entry, and it has no referer.
		pending = new HashMap();
		pending.put(currentUrl.getSpec(), new CacheEntry(currentUrl, null, 0, false));
		startTime = System.currentTimeMillis();
		htmlCutoff = startTime - settings.cacheTimeLimit;
		assetCutoff = startTime - settings.maxCacheAge;
		
		    
		log(new StringBuffer(TextResources.lookupDefault(236)), 2);   
		log(new StringBuffer(TextResources.lookupDefault(237)), 0); 
		log(new StringBuffer(TextResources.lookupDefault(238)), 1);	 
		log(new StringBuffer(TextResources.lookupDefault(239)), 3);   
		log(new StringBuffer(TextResources.lookupDefault(240)), 2);	   
 	
  		String fileName=null;
  		if(settings.mirrorIndex)
  		{ try {
  				// In mode 0 the index is named index.html; in any other mode it is the host name,
  				// a dash, a two-digit year-month-day stamp and .html, giving one index per host
  				// and day.
  				fileName = settings.mirrorFileNameMode == 0 ? 
						  	"index.html" : 
					  	new StringBuffer().append(currentUrl.getHost()).append("-") 
					  		.append(new SimpleDateFormat("yy-MM-dd", Locale.ENGLISH).format(new Date())).append(".html").toString();
  				// The index folder is derived from a request for the same URL that is later opened
  				// in the browser; any failure here is only logged and leaves mirrorWriter null.
  				PageRequest index = new PageRequest(new StringBuffer().append("http://www.proxy-tools.example/WebAssistant/mirror/").append(fileName).toString(), settings.hostList, settings.options);
  				String folder = new StringBuffer().append(Settings.baseDirectory).append(index.getDirName()).append(index.getPath()).toString();
  				(new File(folder)).mkdirs();
				mirrorWriter = new BufferedWriter(new FileWriter(folder + fileName), 32000);
				log(new StringBuffer(TextResources.lookupDefault(241)).append(new StringBuffer().append("http://www.proxy-tools.example/WebAssistant/mirror/").append(fileName).toString()), 2);  
  			} catch (Exception e) { log(new StringBuffer(TextResources.lookupDefault(241)).append(e.getMessage()), 3); }
  		}

  		// Each pass handles one level, and processQueue refills pending with the links it finds,
  		// so the crawl ends when a level yields no links or stopped is set. For depth 2 the first
  		// pass queues the start page's hyperlinks; the second pass parses them at depth 1 and
  		// queues only their deep links.
  		do
  		{ log(new StringBuffer(TextResources.formatArgs( 245, new String[]{Integer.toString(depth), Integer.toString(pending.size())})), 2);
 
   		  processQueue(pending);
		  --depth;
   		}
   		while (stopped==false && !pending.isEmpty());
 
		log(new StringBuffer(TextResources.formatOne(247, Integer.toString(pageCount))), 2);	
   		// The writer is flushed and closed before the browser is asked to open the index, so the
   		// browser reads the complete file; errors here are ignored.
   		if(mirrorWriter!=null)
		{ try { try { mirrorWriter.flush(); } finally { mirrorWriter.close(); } mirrorWriter=null;
   		  		Launcher.openBrowser(new StringBuffer().append("http://www.proxy-tools.example/WebAssistant/mirror/").append(fileName).toString());
		  	} catch (Exception e) {} 	
	 	}
 
    	cache.decrementActive(); 
 	}


    /**
     * Builds a fresh request for currentUrl on every fetch. The referer is the page the link was
     * found on, or the redirecting URL after a 302. User-agent mode 0 sends a fixed generic agent,
     * mode 2 sends the configured name with that generic prefix optionally added, and any other
     * mode sends none.
     */
    public final void setRequestHeaders()
  	{ request = new HttpRequest(1, currentUrl, settings.httpVersion);	
		request.addHeader("accept", "*/*");
		request.addHeader("accept-language", Settings.getLanguageCode());
		request.addHeader("host", currentUrl.getHost());
		request.addHeader("connection", "keep-alive");
		request.addHeader("proxy-connection", "keep-alive");
		if (referer!=null) request.addHeader("referer", referer);
		 
		switch (settings.userAgentMode)
		{ case 0: 
		  	request.addHeader("user-agent", "Mozilla/4.0 (compatible)");
		  	break;
		  case 2:
		    request.addHeader("user-agent", settings.appendAgentName ? 
		  										new StringBuffer().append("Mozilla/4.0 (compatible) ").append(settings.userAgentName).toString() :
		  											settings.userAgentName);
		  	break;
		}
  
  	}


    /**
     * Appends one coloured line to the window: type 0 is blue, 1 green, 2 black and anything else
     * red. It is synchronized so the colour change and offset update of two calls do not
     * interleave; insert errors are dropped.
     */
    private final synchronized void log(StringBuffer in, int type)
	{ if (in == null) return;
		if (colorMode != type) //Color anpassen
		{ colorMode = type;
			switch (colorMode)
			{ case 0: StyleConstants.setForeground(textStyle, MainFrame.blueColor); break;
			  case 1: StyleConstants.setForeground(textStyle, MainFrame.greenColor); break;
			  case 2: StyleConstants.setForeground(textStyle, Color.black); break;
			  default: StyleConstants.setForeground(textStyle, MainFrame.redColor); break;
			}
		}
		try 
		{	in.append('\n');
			// The length is taken after the newline is added, so insertOffset lands just past it.
			int value = in.length();
			document.insertString(insertOffset, in.toString(), textStyle);
			insertOffset += value;
			textPane.setCaretPosition(insertOffset);
		} catch (Exception e) {}
	}

	
 	/**
 	 * Works through one level; pending is replaced first so parseHtml can add next-level links
 	 * while queue is being iterated.
 	 */
 	private final void processQueue(HashMap queue)
 	{ pending=new HashMap();	
 		int counter = queue.size();
 		Iterator iter = queue.values().iterator();
 		while (iter.hasNext() && stopped==false)
 		{ CacheEntry next = (CacheEntry)iter.next();
 			currentUrl = next.getKey();
			referer = next.getReferer();
			// The title shows the start URL, the depth and how many links of this level remain.
			frame.setTitle(new StringBuffer().append(baseSource).append(" ").append(TextResources.lookupDefault(84)).append(": ").append(depth).append(" Links: ").append(counter).toString());	
			--counter;
			
			boolean redo;
 
 			// Repeats for the target of each redirect, rebuilding the log line from the sequence
 			// number and the current URL on each attempt.
 			do
 			{ redo=false;
 
			  StringBuffer line = new StringBuffer(100).append(sequence).append(' ').append(currentUrl.getSpec());
			  try
 				{ boolean update = fetchIfNeeded();

				  if(update)
				  { switch (response.getStatusCode())
				    { 
					case 200: String contentType = response.getContentType();
						  	// Responses of an unaccepted type are left unread; the release below
						  	// still runs.
						  	if (!isAcceptedType(contentType)) break;
							if ("text/html".equals(contentType))
							{ String error = parseHtml();
								if(error!=null) log(line.append(error), 3);		
							  	else if(currentUrl.getFileFound()) log(line, 1);	
							  	else 
							  	{ log(line, 0);	
									if(mirrorWriter!=null) 
									{ try { mirrorWriter.write(new StringBuffer().append("<a href='").append(currentUrl).append("' target='_mirror'>").toString());
										String text = parser.getTitle();
										mirrorWriter.write(text.length() > 0 ? text : currentUrl.toString());
										mirrorWriter.write("</a><br>\n");
									} catch (Exception e) {}
								}
							}
							}
							else if (!currentUrl.getFileFound()) skipBody(); 
							break;				
 
 					// For a network reply the connection is marked to close, because the redirect
 					// body is never read.
 					case 302: if (!currentUrl.getFileFound() ) fetcher.init();
							  String newUrl = response.getHeaderValue("location");
							  if (newUrl!=null) 
							  { String correctedUrl = super.resolveRedirect(newUrl);
							    if (correctedUrl!=null)
							    { log(line.append(" > ").append(correctedUrl), 2); 
							      // The original URL's claim is released before switching, and the
							      // do loop runs again for the new target.
							      cache.release(currentUrl, null);

                                  referer = currentUrl.getSpec();
                                  currentUrl = new PageRequest(correctedUrl, settings.hostList, settings.options);
    						      currentUrl.resolve();
 							      redo=true; 
							      break;
								}
							  }
							  log(line.append(TextResources.lookupDefault(29)), 2);	
			  				  break;
			
					// For any other status code the body is not read, the connection is marked to
					// close, and the code is logged in red.
					default:  fetcher.init();	
							  log(line.append(" (").append(response.getStatusCode()).append(')'), 3);	
			  				  break;
				    }
				    super.logDebugState();
				  }

 				  if (!redo) cache.release(currentUrl, response);	// after a redirect currentUrl is its target, not claimed here
 				  ++sequence;
 				}
				catch (Exception e)
				{ line.append(" Error ");
					String exception = e.getClass().toString();
					int pos = exception.lastIndexOf('.') + 1;
					if (pos > 0)
					{ int end = exception.lastIndexOf("Exception");
						if (pos < end) line.append(exception.substring(pos, end)).append(": ").append(e.getMessage());
					}
					log(line, 3); 
 					super.logException("", e);
 					cache.release(currentUrl, null);
				}
			} while(redo);
  		}
  	}

 
  	/**
  	 * A null type is refused; text/html is always accepted, and other types only under their
  	 * settings flag or when allowAll is set.
  	 */
  	private final boolean isAcceptedType(String type)
  	{ return type != null && (settings.allowAll || "text/html".equals(type) || 	
  				(settings.allowImages && type.startsWith("image/")) ||
	     		(settings.allowPdf && "application/pdf".equals(type)) ||
	  		    (settings.allowZip && ("application/zip".equals(type) ||
		        						   "application/x-compress".equals(type))));
  	}

 
  	/**
  	 * Decides whether currentUrl needs handling and, if it does, leaves response ready for
  	 * processQueue. Without a local copy the URL is claimed and fetched. With one, the stored
  	 * response picks a cutoff: startTime when there is no response, startTime minus
  	 * settings.timeout when the type is unknown, and otherwise htmlCutoff or assetCutoff. A copy
  	 * at or after the cutoff is reused once; an older one is checked with the server using
  	 * if-modified-since.
  	 */
  	private final boolean fetchIfNeeded() throws Exception
  	{ if (!currentUrl.getFileFound()) currentUrl.locate();
  		if (!currentUrl.getFileFound()) 
  		{ // no local copy: load it from the network
  		  if (!cache.claim(currentUrl.getSpec())) return false;
			setRequestHeaders();
			try { super.fetch(); return true; }  
			catch (Exception e) { fetcher.disconnect(); throw e; }
		}
		try  
		{ super.fetchAlternate();

		  long testDate;
		  if(response==null) testDate = startTime; 
	 	  else
		  { String contentType = response.getContentType();	
			if(contentType==null) testDate = startTime - settings.timeout; 
		  	else if ("text/html".equals(contentType)) testDate = htmlCutoff; 
		  	else testDate = assetCutoff;
		  }

		  File file = currentUrl.getFile();
		  long fileTime = file.lastModified();
		  String spec = currentUrl.getSpec();
  
		  // Example: with a one-hour cacheTimeLimit, an HTML copy saved 30 minutes before start is
		  // reused, while one saved two hours before is checked with the server below.
		  if (fileTime >= testDate)
		  { // local copy is recent enough, handle each one only once
			if(fileTime>startTime) return false;	
			if (seenUrls.containsKey(spec)) return false; 
			seenUrls.put(spec, null);
			return true;
		  }
		  else
		  { if (!cache.claim(spec)) return false;	
			setRequestHeaders();
  
 			String fileDate=response.getLastModified();
		    if (fileDate != null) request.setHeader("if-modified-since", fileDate); 
		    super.fetch();
  
			// A 304 reply, or an unchanged last-modified value, keeps the local copy and sets its
			// time to now, so later checks in this run return false at the startTime test.
			// Otherwise the file is marked missing so the body is read from the network.
			if (response.hasStatusCode(304)) 
			{ try { file.setLastModified(System.currentTimeMillis()); } 
			  catch (Exception e) {}
			}
			else 	
			if (fileDate != null && fileDate.equals(response.getLastModified()))
			{ try { file.setLastModified(System.currentTimeMillis()); } 
			  catch (Exception e) {}
			  // The connection is dropped because the full body the server sent will not be read.
			  fetcher.disconnect(); 
			}
			else 
			currentUrl.setFileFound(false); 
			return true;
		  }  
		}  	
		catch (Exception e) { fetcher.disconnect(); throw e; }
  	}
  
  	/**
  	 * Reads and parses one page, returning null on success or a short message that processQueue
  	 * appends to its red log line; pageCount counts only pages whose text was read.
  	 */
  	private final String parseHtml() throws Exception
  	{ EncodedString text = readBody();
  		if (text == null) return " no text"; 									
  		++pageCount; 
		try
		{  parser.parse(text, currentUrl);
		   parser.finish();
		   // Hyperlinks are followed only while levels remain. They are filtered against the start
		   // URL and skipped when their local file was written in this run. File.lastModified
		   // gives 0 for a missing file, so uncached links pass, and a later page with the same
		   // spec replaces the earlier entry.
		   if (depth>1)
   		 	{ List deepLinks = parser.getHyperlinks();	
		   	  super.filterLinks(deepLinks, baseSource);
			
			  Iterator localIter = deepLinks.iterator();				
			  while(localIter.hasNext())
				{ PageRequest nextLink = (PageRequest)localIter.next(); 
				  if(nextLink.getFile().lastModified()<startTime) 
				  { String key = nextLink.getSpec();
				  	pending.put(key, new CacheEntry(nextLink, currentUrl.getSpec(), 0, true));
				}
			}
		}
	
		// Deep links are queued whatever the depth, under the same time test.
		Iterator localIter = parser.getDeepLinks().iterator();		
		while(localIter.hasNext())
		{ PageRequest nextLink = (PageRequest)localIter.next();
		  if(nextLink.getFile().lastModified()<startTime) 
		  { String key = nextLink.getSpec();		
			pending.put(key, new CacheEntry(nextLink, currentUrl.getSpec(), 0, true));
		  }
		}
			
		// Shallow links go to the separate link queue at level 1 instead of the next crawl level.
		linkQueue.addEntries(parser.getShallowLinks(), currentUrl.getSpec(), 1, false);
		linkQueue.startFetches(0);
		return null;
		}
		catch (Exception e) { return " html is not validate"; }	
  	}
}
