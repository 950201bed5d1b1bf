/*
 * Crawl worker that fetches pages from a queue and keeps local copies fresh. Each loop iteration
 * takes a CacheEntry (URL, referer, depth) and claims the URL in the shared cache so only one
 * loader fetches it. fetchIfNeeded then decides whether to fetch or revalidate, and run stores the
 * body, parses it for further links or follows a redirect. A 302 is followed directly without
 * returning to the queue; otherwise the next entry is polled until the queue is empty, after which
 * the loader lowers the active count and asks the queue to start fetches.
 */
package unnamed;

import java.io.File;

public class PageLoader extends CrawlThread {

    /**
     * The entry being processed; replaced by a new entry when a redirect is followed.
     */
    public CacheEntry source;
    public String referer;


    public PageLoader(Settings settings_, CacheEntry source_) {
        super(settings_, 2);

        source = source_;
    }


    /**
     * Builds a fresh request for currentUrl on each call, so headers from an earlier fetch by this
     * loader do not carry over.
     */
    public final void setRequestHeaders() {
        request = new HttpRequest(1, currentUrl, settings.httpVersion);
        request.addHeader("accept", "*/*");
        request.addHeader("accept-language", Settings.getLanguageCode());
        request.addHeader("host", currentUrl.getHost());
        request.addHeader("connection", "keep-alive");
        request.addHeader("proxy-connection", "keep-alive");

        if (referer != null) {
            request.addHeader("referer", referer);
        }

        // Mode 0 sends a generic agent string and mode 2 sends the configured name, prefixed with
        // the generic string when appendAgentName is set; any other mode sends no user-agent
        // header.
        switch (settings.userAgentMode) {
            case 0:
                request.addHeader("user-agent", "Mozilla/4.0 (compatible)");
                break;

            case 2:
                request.addHeader("user-agent", settings.appendAgentName
                        ? (new StringBuffer()).append("Mozilla/4.0 (compatible) ")
                        .append(settings.userAgentName).toString()
                        : settings.userAgentName);
                break;
        }
    }


    /**
     * Returns -2 when another loader holds the claim, so nothing is done; -1 when a fetched body's
     * type is not to be stored; 0 when a fresh response must be processed; 1 when the local file
     * is still current. Any exception during a fetch disconnects the fetcher and is rethrown to
     * run.
     */
    private final int fetchIfNeeded()
            throws Exception {

        String contentType;
        long maxAge, fileTime, now;
        File file;

        currentUrl.locate();

        if (!currentUrl.getFileFound()) {
            if (cache.claim(currentUrl.getSpec())) {
                setRequestHeaders();

                try {
                    super.fetch();

                    if (source.isAllowed()) {
                        // When the entry is not allowed, 0 is returned for any type, so the type
                        // filter applies only to allowed entries.
                        return isCacheable(response.getContentType()) ? 0 : -1;
                    } else {
                        return 0;
                    }
                } catch (Exception e) {
                    fetcher.disconnect();
                    throw e;
                }
            }
        } else {
            try {
                super.fetchAlternate();

                // Freshness window taken from the stored response: no response gives 0, so the
                // file is always stale; no content type gives timeout; text/html gives
                // cacheTimeLimit; anything else gives maxCacheAge.
                maxAge = response == null ? 0
                        : (contentType = response.getLowerHeaderValue("content-type")) == null
                                ? settings.timeout
                                : "text/html".equals(contentType) ? settings.cacheTimeLimit
                                        : settings.maxCacheAge;

                // Example with defaults: an HTML file last modified 7 hours ago has 7h > 6h, so it
                // is revalidated; at 5 hours, 1 is returned without touching the network.
                if ((fileTime = (file = currentUrl.getFile()).lastModified()) + maxAge < (now = System.currentTimeMillis())) {
                    if (cache.claim(currentUrl.getSpec())) {
                        String fileDate;

                        setRequestHeaders();

                        // The stored Last-Modified becomes a conditional request, so an unchanged
                        // page answers 304 without a body.
                        if ((fileDate = response.getLastModified()) != null) {
                            request.setHeader("if-modified-since", fileDate);
                        }

                        super.fetch();

                        // Touching the file's time restarts its freshness window; a failure to set
                        // it is ignored.
                        if (response.hasStatusCode(304)) {
                            try {
                                file.setLastModified(now);
                            } catch (Exception e) {
                            }

                            return 1;
                        }

                        // A full response with the same Last-Modified is also treated as
                        // unchanged. Its body is unread, so the connection is dropped rather than
                        // reused.
                        if (fileDate != null && fileDate.equals(response.getLastModified())) {
                            try {
                                file.setLastModified(now);
                            } catch (Exception e) {
                            }

                            fetcher.disconnect();
                            return 1;
                        }

                        // Marks the local copy as outdated so the response is stored over it.
                        currentUrl.setFileFound(false);

                        if (source.isAllowed()) {
                            return isCacheable(response.getContentType()) ? 0 : -1;
                        } else {
                            return 0;
                        }
                    }
                } else {
                    return 1;
                }
            } catch (Exception e) {
                fetcher.disconnect();
                throw e;
            }
        }

        return -2;
    }


    /**
     * Only a non-null type qualifies; text/html always does, and allowAll accepts any type.
     * Example: image/png is cacheable only with allowImages or allowAll.
     */
    private final boolean isCacheable(String contentType) {
        return contentType != null && (settings.allowAll ||
                "text/html".equals(contentType) ||
                (settings.allowImages && contentType.startsWith("image/")) ||
                (settings.allowPdf && "application/pdf".equals(contentType)) ||
                (settings.allowZip && ("application/zip".equals(contentType) || "application/x-compress".equals(contentType))));
    }


    public final void run() {
        int depth;
        int result;

        do {
            depth = source.getDepth();
            currentUrl = source.getKey();
            referer = source.getReferer();
            // Reset on each iteration so the catch block can tell whether the claim was taken.
            result = -2;

            try {
                if ((result = fetchIfNeeded()) == 0) {
                    switch (response.getStatusCode()) {
                        case 200:
                            super.prepareFolder();

                            if (response.hasContentType("text/html")) {
                                if (parser == null) {
                                    parser = new LinkCollector(settings);
                                }

                                parser.readPage(fetcher.readAndForward(), currentUrl);
                                // Links found on this page are queued one level shallower, so
                                // depth counts down toward the recursion limit.
                                super.extractLinks(depth - 1);
                            } else {
                                fetcher.transferBody();
                            }

                            logger.appendOutLog(super.getSummary());
                            super.logDebugState();

                            ++sequence;
                            break;

                        // A usable Location releases the old URL without a response and builds an
                        // entry for the target with the same depth and permission. It sets result
                        // 2 so the loop continues with that entry instead of polling; the break
                        // here ends only the switch.
                        case 302:
                            fetcher.init();

                            String location;

                            if ((location = response.getHeaderValue("location")) != null) {
                                if ((location = super.resolveRedirect(location)) != null) {
                                    cache.release(currentUrl, null);

                                    referer = currentUrl.getSpec();
                                    currentUrl = new PageRequest(location, settings.hostList, settings.options);
                                    currentUrl.resolve();
                                    source = new CacheEntry(currentUrl, referer, depth, source.isAllowed());
                                    result = 2;
                                    break;
                                }
                            }

                            super.logDebugState();

                            ++sequence;
                            break;

                        default:
                            super.logMessage("", new StringBuffer().append(" (")
                                    .append(response.getStatusCode()).append(')').toString());
                            super.logDebugState();

                            ++sequence;
                            break;
                    }
                }
            } catch (Exception e) {
                super.logException("", e);
                // Clearing the response makes the release below record no response for a URL whose
                // processing failed.
                response = null;
                if (result == -2) // a fetch that failed gives up its claim
                    cache.release(currentUrl, null);
            }

            if (result != -2 && result != 2) { // after a redirect currentUrl is its target, which this loader does not hold
                cache.release(currentUrl, response);
            }
        } while (result == 2 || (source = linkQueue.pollEntry()) != null);

        // Runs once per loader when it stops, after its last release.
        cache.decrementActive();
        linkQueue.startFetches(-1);
    }

}
