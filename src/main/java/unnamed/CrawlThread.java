/*
 * A worker thread that fetches one URL at a time and feeds the links it finds back into the shared
 * link queue. fetch picks or reuses a connection object from the URL's protocol id and the proxy
 * settings, sends request and keeps the answer in response, while fetchAlternate reads a locally
 * found file instead. extractLinks parses the current page with parser and queues the links, and
 * resolveRedirect and prepareFolder map redirects and URLs onto local files under the first
 * hostList entry. currentUrl, request, fetcher and response are per-thread state read by these
 * methods, so request and currentUrl must be set before fetch, and every log helper prefixes its
 * line with threadId/sequence.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class CrawlThread extends Thread {
	/**
	 * Picks the label in log lines ("Browser", "Frett", "Mirror" for 1 to 3) and the log that
	 * logEvent writes to; any other value gets no label.
	 */
	public int agentType;
    /**
     * Printed after threadId as "id/sequence" in every log line; nothing shown here changes it.
     */
    public int sequence = 0;
    public Settings settings;
    public CacheManager linkQueue;
    public HistoryLog reporter;
	public TaskRegistry cache;
	public MainFrame logger;
  	/**
  	 * Must be set before extractLinks runs with a positive depth, since parse is called on it
  	 * without a null check.
  	 */
  	public LinkCollector parser = null;
  	public int threadId;
	public HttpRequest request = null;
	/**
	 * Kept between fetch calls so that a connection of the right kind can be reused; close
	 * disconnects it without clearing the reference.
	 */
	public ResponseSender fetcher = null;
	public FileSource altFetcher = null;
  	public HttpResponse response = null;
    public PageRequest currentUrl;

    public CrawlThread (Settings s, int type) {
    	super("");
	 	agentType=type;
        settings = s;
        linkQueue =s.linkQueue;
        reporter =s.historyLog;
        cache =s.taskRegistry;
        logger = Settings.listener;
		// nextId also raises the registry's active count, so each constructed thread counts as
		// active until decrementActive is called.
		threadId=cache.nextId();
    }

    /* remove the links that are outside the scope of the start link
	 *  */
	public final void filterLinks(List links, PageRequest start) {
		// Links are removed in place through the iterator, and count bounds the loop to the list's
		// original size; a followScope other than 0 to 2 leaves the list untouched.
		Iterator i = links.iterator();
		int count = links.size();
		PageRequest link;
		switch(settings.followScope) {
			case 0: //on site
			    for ( ;count-- > 0; ) {
				    link = (PageRequest) i.next();
					// A link stays only if its host matches and its path begins with the start
					// path, e.g. with start path /docs/ the link /docs/a.html stays and /img/x.png
					// is removed.
					if (!link.getHost().equals(currentUrl.getHost()) || !link.getPath().startsWith(start.getPath()))
						i.remove();
			    }
			    break;
			case 1: //same authority
			    for ( ;count-- > 0; ) {
				    link = (PageRequest) i.next();
					if (!link.getHost().equals(start.getHost()))
						i.remove();
			    }
			    break;
			case 2: //same domain
			    for ( ;count-- > 0; ) {
				    link = (PageRequest) i.next();
					// getDomain is compared, so different hosts under one domain pass here, unlike
					// in case 1.
					if (!link.getDomain().equals(start.getDomain()))
						i.remove();
			    }
			    break;
			default:
		}
	}
	

	public void close () {
		if (fetcher != null)
			fetcher.disconnect();
	}
	
	/**
	 * Protocol id 3 goes through a tunnel when useHttpsProxy is set and directly otherwise, id 0
	 * may go to proxyHost and httpPort, and id 1 goes either to the FTP proxy over a plain
	 * connection or to the server through FtpClient. Any other id throws IOException before
	 * anything is sent.
	 */
	public final void fetch() throws Exception {
	    final String host;
	    final int port;
	    
		switch(request.getUrl().getProtocolId()) {
			case 3:
				if (settings.useHttpsProxy) {
					// An existing fetcher is kept only if isKind accepts the kind this
					// protocol needs. Otherwise it is disconnected and replaced.
					if (fetcher != null && !fetcher.isKind(4)) {
						fetcher.disconnect();
						fetcher = null;
					}
					if (fetcher == null)
						fetcher = new TunnelConnection(settings);
				} else {
					if (fetcher != null && !fetcher.isKind(2)) {
						fetcher.disconnect();
						fetcher = null;
					}
					if (fetcher == null)
						fetcher = new SslConnection(settings);
				}
				// host and port get a value on every branch, which the final locals need before
				// connectRequest.
				host = currentUrl.getHostName();
				port = currentUrl.getPort();	
				break;
			case 0:
				if (fetcher != null && !fetcher.isKind(1)) {
					fetcher.disconnect();
					fetcher = null;
				}
				if (fetcher == null)
					fetcher = new PlainConnection(settings, 0);
				// Through the proxy, useAbsoluteForm is called on the request and the socket goes to the
				// proxy host and port instead of the URL's.
				if (settings.useProxy) {
					request.useAbsoluteForm();
					host = settings.proxyHost;
					port = settings.httpPort;
				} else {
					host = currentUrl.getHostName();
					port = currentUrl.getPort();
				}
				break;
			case 1:
				if (settings.useFtpProxy) {
					// The proxied FTP case uses the same plain connection kind as protocol 0, with
					// the request in absolute form.
					request.useAbsoluteForm();
					host = settings.proxyFtpHost;
					port = settings.ftpPort;
					if (fetcher != null && !fetcher.isKind(1)) {
						fetcher.disconnect();
						fetcher = null;
					}
					if (fetcher == null)
						fetcher = new PlainConnection(settings, 0);
				} else {
					host = currentUrl.getHostName();
					port = currentUrl.getPort();
					if (fetcher != null && !fetcher.isKind(3)) {
						fetcher.disconnect();
						fetcher = null;
					}
					if (fetcher == null)
						fetcher = new FtpClient(settings);
				}
				// FTP logins without credentials use user "anonymous" and a password chosen by
				// ftpPasswordMode.
				if (currentUrl.getUser() == null)
					currentUrl.setUser("anonymous");
				// Only a missing password is filled in; credentials carried by the URL are left as
				// they are.
				if (currentUrl.getPassword() == null) {
					String passWord;
					switch (settings.ftpPasswordMode) {
						case 1:
							// Mode 1 sends the registration email, mode 2 the configured
							// ftpPassword, and any other mode a fixed string.
							passWord = LicenseManager.registration.getEmail();
							break;
						case 2:
							passWord = settings.ftpPassword;
							break;
						default: // anonymous login
							passWord = "MM3-WebAssistant@";
							break;
					}
					currentUrl.setPassword(passWord);
				}
				break;
			default:
				throw new IOException(TextResources.lookupDefault(23)+ TextResources.lookupDefault(24));
		}
		
		// The new response replaces any earlier one; getSummary, logDebugState and resolveRedirect
		// read it afterwards.
		fetcher.connectRequest(request, host, port);
		response = fetcher.getResponse();
	}
	
	public final void logException(String first, Exception ex) {
		 // A null exception is logged through logMessage with no extra text.
		 if (ex == null) {
			 this.logMessage(first, null);
		 } else {
          String error = ex.getClass().toString();
          // For "class java.io.IOException" from is 14 and to is 16, so the line ends with "(IO:
          // message)"; nothing is logged when the class name has no dot or no "Exception" after
          // its last dot.
          int from = error.lastIndexOf('.')+1;
          int to = -1;
          if (from > 0) {
		          to = error.lastIndexOf("Exception");
		          if (from< to) {
						StringBuffer buf = new StringBuffer(100).append(threadId).append('/').append(sequence);
						switch (agentType){
							case 1:
							buf.append(" Browser: ");
							break;
							case 2:
							buf.append(" Frett: ");
							break;
							case 3:
							buf.append(" Mirror: ");
							break;
						}
						buf.append(first).append(currentUrl).append(" (").append(error.substring(from, to))
	                         .append(": ").append(ex.getMessage()).append(")\n");
						logger.appendErrLog(buf.toString());
		          }
		      }
		 }
	}
	
	/* write a message about the current url to the error log
	 */
	public final void logMessage (String first, String msg) {
		// Builds "id/sequence label first url msg" and ends it with a newline; a null first or msg
		// is left out, while currentUrl is always appended.
		StringBuffer buf = new StringBuffer(100);

		buf.append(threadId).append('/').append(sequence);
		switch (agentType){
			case 1:
			buf.append(" Browser: ");
			break;
			case 2:
			buf.append(" Frett: ");
			break;
			case 3:
			buf.append(" Mirror: ");
			break;
		}
		if (first != null)
			buf.append(first);
		buf.append(currentUrl);
		if (msg != null)
			buf.append(msg);
		buf.append('\n');
		logger.appendErrLog(buf.toString());
	}

	/* get the links of the current file and queue them
	 * Parameter: incoming depth
	 * depth 0 queues nothing, above 1 the filtered links of the same host are queued too
	 */
	public final void extractLinks(int depth) {
	    // Nothing is parsed unless depth is positive and both followLinks and online are set.
	    if (depth > 0 && settings.followLinks && settings.online) {
			  try {
				  parser.parse();
				  // Hyperlinks are queued only above depth 1, filtered by followScope, at the
				  // same depth. Deep links go in at depth+1 and shallow links at 0.
				  if (depth > 1) {
					  List links=parser.getHyperlinks();
					  filterLinks(links, currentUrl);
					  linkQueue.addEntries(links, currentUrl.getSpec(), depth, true);
				  }
				  linkQueue.addEntries(parser.getDeepLinks(), currentUrl.getSpec(), depth+1, false);
				  linkQueue.addEntries(parser.getShallowLinks(), currentUrl.getSpec(), 0, false);
			  } catch (Exception e){ logException("", e); };
			  if (settings.logWww)
			  	reporter.logWww(this, parser.getLog());
		  }
    }
	
	
	/**
	 * Returns null when the new link fails resolve, after copying its matchedType and matchedIndex
	 * onto currentUrl; otherwise it returns the absolute location, which may have been rewritten.
	 */
	public final String resolveRedirect (String location) {
      //resolve the location against the current url
	  try {
		  location = new URL(new URL(currentUrl.getSpec()), location).toString();
	  } catch (Exception ignore) {};
	  
      if (location.equals(new StringBuffer().append(currentUrl.getSpec()).append("/").toString()))
          return location;
      PageRequest newLink;
  	  try {
  	  	  // Returns null when the new link is blocked; its filter entry is kept for the error page.
  	  	  if (!(newLink = new PageRequest(location, settings.hostList, settings.options)).resolve()) {
  	  	  	  currentUrl.matchedType = newLink.matchedType;
  	  	  	  currentUrl.matchedIndex = newLink.matchedIndex;
  	  	  	  return null;
  	  	  }
		  if (settings.online && settings.followLinks) {
			  String previousLink = request.getHeaderValue("referer");
			  // A stub is written when the domains differ ignoring case, or, with sameHostOnly,
			  // when they differ only in case, and only if the target is not this request's
			  // referer.
			  if (!currentUrl.getDomain().equalsIgnoreCase(newLink.getDomain())
					 || settings.sameHostOnly && !currentUrl.getDomain().equals(newLink.getDomain())) {
		
				  if (!location.equals(previousLink)) {
					  try {
						  prepareFolder();
		  				// The current URL's local file gets the request as comment bytes, then a
		  				// 302 status and the location line, replacing whatever the file held.
		  				FileOutputStream output = new FileOutputStream(currentUrl.getFile());
		  				try {
	  					  output.write(request.toCommentBytes());
	  					  output.write(TextResources.prependBytes(new StringBuffer(50).append("302\nlocation:").append(location).append("\n\n-->").toString(), null));
		  				  output.flush();
		  				} finally {
			  			  output.close();
		  				}
		  			  } catch (Exception ignore){};
  	  	  	  }
  			  }
  		  }
		  logEvent (new StringBuffer(100).append("location ").append(currentUrl.getSpec()).append(" > ").append(location));
		  // With httpsTransform a target using protocol id 3 is replaced by newLink.getUrl(), and
		  // the response's location header is overwritten so that it matches the returned value.
		  if (settings.httpsTransform && newLink.isProtocol(3)) {
			  location = newLink.getUrl();
			  response.setHeader("location", location);
		  }
  		} catch (Exception ignore){};
  	  	
      return location;
	}

	/**
	 * Creates the local folder for currentUrl under hostList[0] plus its dirName, then stores the
	 * local file on currentUrl.
	 */
	public final void prepareFolder () {
		String baseName = new StringBuffer().append(settings.hostList[0]).append(currentUrl.getDirName()).toString();
		try {
			File checkFolder = new File(new StringBuffer(100).append(baseName).append(currentUrl.getPath()).toString());
			checkFolder.mkdirs();
			// mkdirs fails when an ancestor on the path already exists as a file, and the loop
			// walks the path upward to find it.
			if (!checkFolder.isDirectory()) {
				String path = currentUrl.getPath();
				int end = path.length()-1;
				// With '/' as separator and path "/a/b/" it checks "/a/b", then "/a", then the
				// base itself, and stops when lastIndexOf returns -1.
				while (end != -1) {
					path=path.substring(0, end);
					checkFolder = new File(new StringBuffer().append(baseName).append(path).toString());
					if (checkFolder.isFile()) {
						// The blocking file is renamed aside, a directory takes its name, and the
						// file moves inside as ORDNER_DATEI; only the first file found going
						// upward is handled.
						File newFile = new File (new StringBuffer(100).append(checkFolder.toString()).append("ORDNER_DATEI").toString());
						checkFolder.renameTo(newFile);
						new File(new StringBuffer(100).append(checkFolder.toString()).append(File.separatorChar).toString()).mkdirs();
						newFile.renameTo(new File(new StringBuffer(100).append(checkFolder.toString()).append(File.separatorChar).append("ORDNER_DATEI").toString()));
						break;
					}
					end=path.lastIndexOf(File.separatorChar, end);
				}
				// Once the file has been moved, the full path is created again.
				new File(new StringBuffer(100).append(baseName).append(currentUrl.getPath()).toString()).mkdirs();
			}
		} catch (Exception ignore) {};
			
		String localFileName = new StringBuffer().append(currentUrl.getPath()).append(currentUrl.getFileName()).toString();
		File localFile = new File(new StringBuffer().append(baseName).append(localFileName).toString());
		//if localFile is a directory, store the file inside it
		if (localFile.isDirectory()) {
	        // localFile is then rebuilt from currentUrl's updated path and file name.
	        currentUrl.replacePrefix(new StringBuffer(100).append(localFileName).append(File.separatorChar).toString(), "ORDNER_DATEI");
			localFile = new File(new StringBuffer(100).append(baseName).append(new StringBuffer().append(currentUrl.getPath()).append(currentUrl.getFileName()).toString()).toString());		
			}
		currentUrl.setFile(localFile);
	}
	
	/* Information about troublesome files
	 * 
	 */
	public final void logDebugState() {
		// Nothing is written unless debugEnabled is set.
		if (settings.debugEnabled) {
			// Locking browserText keeps each thread's block together when several threads write at
			// once.
			synchronized(logger.browserText) {
				 try {		
					StringBuffer buffer = new  StringBuffer(200).append("-------\n");
					switch(agentType) {
						case 1:
						buffer.append("Browser ");
						break;
						case 2:
						buffer.append("Frett ");
						break;
						case 3:
						buffer.append("Mirror ");
						break;
						default:
					}
					buffer.append(threadId).append('/').append(sequence).append(' ');
					if (currentUrl != null)
						buffer.append(currentUrl.getSpec());
					buffer.append('\n');
					
					// Without a request a fallback text takes the place of both messages; without
					// a response only the request is shown.
					if (request != null) {
						buffer.append(request.toString()).append("\nSERVER\n");
						if (response != null)
							 buffer.append(response.toString());
						else 
							buffer.append(TextResources.lookupDefault(41)).append('\n');
					} else {
						buffer.append('\n').append(TextResources.lookupDefault(13)).append('\n');
					}
						
				logger.browserText.append(buffer.toString());
				 } catch (Exception ignore){};
			}
		}
	}

	/**
	 * agentType 1 writes to the in-log, 2 and 3 to the out-log, and any other type is dropped.
	 */
	public final void logEvent(StringBuffer message) {
		StringBuffer line = new StringBuffer(100).append(threadId).append('/').append(sequence)
		.append(' ').append(message).append('\n');
		
		switch (agentType) {
			case 1:
				logger.appendInLog(line.toString());
				break;
			case 2:
			case 3:
				logger.appendOutLog(line.toString());
				break;
		}
	}
	
	/**
	 * One line with id/sequence, a label chosen by getFileFound, the URL and the content length;
	 * currentUrl and response must both be non-null.
	 */
	public final String getSummary() {
		return new StringBuffer(100).append(threadId).append('/').append(sequence).append(' ')
		.append((currentUrl.getFileFound())? TextResources.lookupDefault(44) : "www ")
		.append(currentUrl).append(' ').append(response.getContentLength())
		.append('\n').toString();
	}
	
	
	public final String toString() {
		return super.toString();
	}
	
	/**
	 * A file that was found locally is read through a FileSource created on first use; otherwise
	 * response is set to null.
	 */
	public final void fetchAlternate() throws Exception {
		if (currentUrl.getFileFound()) {
			if (altFetcher == null)
				altFetcher = new FileSource();
			altFetcher.fetch(currentUrl);
			response = altFetcher.response;
		} else {
			response = null;
		}
	}
}
