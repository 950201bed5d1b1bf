/*
 * Groups fixed option lists as constant arrays on an interface, so implementing classes read them
 * by simple name and other code by qualified name. Code picks a value by its index or walks the
 * list.
 */
package unnamed;

public interface ConfigValues {

	/**
	 * Twelve values in ascending order, starting at 0; blankStrings below has the same count of
	 * twelve.
	 */
	public static final long [] reloadTimes = { 0L, 60000L, 300000L, 600000L, 1800000L, 3600000L, 21600000L, 43500000L, 86400000L, 604800000L, 2419200000L, 290304000000L };

	public static final String [] blankStrings = { "", "", "", "", "", "", "", "", "", "", "", "" };
	public static final String [] blankPair = { "", "" };
	
	public static final String [] pageTypes = { "html", "applet" };
	public static final int [] fontSizes =  { 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

	public static final String [] httpVersions = { "HTTP/1.0", "HTTP/1.1" };
	/**
	 * The empty string sits at index 1 here, but at index 0 in yesNoValues and index 2 in
	 * accessModes, so positions don't line up across tables.
	 */
	public static final String [] domainModes = { "yes", "", "inDomain" };
	public static final String [] userAgentModes = { "yes", "", "manual" };
	public static final String [] ftpPasswordModes = { "WebAssistant", "email", "manual" };
	public static final String [] onlineStates = { "", "offline", "online" };
	public static final String [] standardModes = { "standard", "manual" };
	public static final String [] yesNoValues = { "", "yes" };
	public static final String [] displayModes = { "standard", "manual" };
	public static final int [] sequenceOneToTen = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	/**
	 * Eleven entries including 0, one more than sequenceOneToTen above.
	 */
	public static final int [] rangeZeroToTen = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	public static final String [] scopeLevels = { "directory", "subdomain", "domain", "all" };
	public static final String [] mirrorFileNames = { "standard", "individuel" };
	public static final String [] blockedPageModes = { "emptyPage", "infoPage" };
	public static final String [] notFoundModes = { "alertBox", "html", "dir" };
	public static final String [] periodUnits = { "", "month" };
	public static final String [] accessModes = { "local", "public", "" };
	
}
