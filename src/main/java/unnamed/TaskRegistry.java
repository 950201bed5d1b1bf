/*
 * Shared bookkeeping for crawl threads: it hands out thread ids, counts active threads, adds up
 * downloaded sizes and holds the set of URLs currently claimed. claim returns true only for a URL
 * not already held, until release removes it; the TreeMap serves as a set with null values. The
 * counters are static, so all instances share them.
 */
package unnamed;

import java.util.TreeMap;

public class TaskRegistry {
	public static int nextId = 0;
	public static int activeCount = 0;
	public static int totalSize = 0;
	public TreeMap urls = new TreeMap();
	
	public final int getActiveCount () {return activeCount;}
	
	public final int getTotalSize() {return totalSize;}

	/**
	 * The first id handed out is 1.
	 */
	public final synchronized int nextId() {
		nextId++;
		activeCount++;
		return nextId;
	}

	public final synchronized void reset() {
		totalSize=0;
		urls.clear();
	}
	
	public final synchronized boolean claim(String url) {
		if (urls.containsKey(url))
			return false;
		urls.put(url, null);
		return true;
	}

	/**
	 * Removes the claim made with the request's URL.
	 */
	public final synchronized void release(PageRequest request, HttpResponse response) {
		 // The content length is added even when request is null.
		 if (response != null)
			  totalSize+=response.getContentLength();
		  if (request != null)
			  urls.remove(request.getSpec());
	}

	public final synchronized void resetTotalSize() {
		totalSize=0;
	}
	
	public final synchronized void decrementActive() {
		activeCount--;
	}
}
