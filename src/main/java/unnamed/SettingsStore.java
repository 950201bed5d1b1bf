/*
 * Reads and writes the program's settings as key=value text lines in ISO-8859-1 and applies them
 * to one shared Settings object. Loading enters through loadFile or loadEntries. Both pass every
 * key/value pair to applySetting, which maps each known key to a Settings field using the parse
 * helpers and a per-key default, and then call normalizeHostList. saveFile walks the fields in a
 * fixed order and writes them through the append helpers, which reverse the parse helpers: yes/no,
 * choice labels by index, and ';'-escaped lists. A version number in the first line decides
 * whether loadFile rewrites the file in the current format.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Implementing ConfigValues brings the lookup arrays (reloadTimes, pageTypes, httpVersions and the
 * rest) into scope unqualified. The parse and append helpers index the same arrays, so reordering
 * an array changes which stored label maps to which value.
 */
public class SettingsStore implements ConfigValues{
    
    /**
     * This is the target of every load and the source of every save. It is public and not final,
     * so whichever object it references when a call runs is the one read or changed.
     */
    public Settings settings;
    
    public SettingsStore(Settings settings) {
       this.settings = settings; 
    }
    
    
    /**
     * load settings data from key/value entries
     */
    
     public void loadEntries(Iterator it){
         
        // Entries are applied in iteration order, so a later duplicate key overwrites an earlier
        // one. A non-String key or value fails the cast and ends the loop, and entries applied
        // before it stay applied.
        while (it.hasNext()) {
            final Map.Entry entry = (Map.Entry)it.next(); 
            String keyword = (String) entry.getKey();
            String data = (String) entry.getValue(); 
            applySetting(keyword,data); 
            
        }
       // This runs after all entries so that it sees the final hostList, whichever entry set it.
       settings.normalizeHostList();
     }
    
   
    /**
     * load settings data from general file
     */
    public void loadFile(String file,boolean fromHome){
        // Files read with fromHome false, and files without the header, count as the current
        // format and are never rewritten.
        int version = 3; 

        BufferedReader in = null;
        try{
            in = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file),"ISO-8859-1")); 
            if(fromHome==true){
                // With fromHome true the first line is always consumed here, even when it is not a
                // header, so applyLines never sees it.
                String data = in.readLine().trim(); 
                if(data.startsWith("MM3-WebAssistant Dat ")==true){
                    // Trace for "MM3-WebAssistant Dat 2": the appended space gives "... 2 ",
                    // substring(21) skips the 21-character prefix and leaves "2 ", and indexOf('
                    // ') is 1, so version is 2. The added space makes sure a space exists when
                    // nothing follows the number.
                    data = data+" ";   
                    data = data.substring(21);
                    int ix = data.indexOf(' ');
                    data = data.substring(0,ix);
                    // A non-numeric version throws here and lands in the catch below, so
                    // applyLines is skipped, version stays 3 and no setting from the file is
                    // applied.
                    version = Integer.parseInt(data);
                }
            }
            // Exceptions thrown by readLine inside applyLines also end up in this catch, so a read
            // error stops loading part way and keeps the lines applied so far.
            applyLines(in);
        }catch(Exception eg){ 
            
        }finally{
            // The close has its own guard because in is still null when the file could not be
            // opened.
            try{ in.close(); }catch(Exception e){}
        }

        settings.normalizeHostList();
        // saveFile always writes to the fixed path under Settings.baseDirectory, not necessarily
        // to the file just read, and it writes the version 3 header.
        if(version < 3){ //update to the newest format
            saveFile();
        }
    }
    
    private void applyLines(BufferedReader in)throws Exception{
        String line;
        // Exceptions from a single line are caught inside the loop, so one bad value does not stop
        // the lines after it.
        while((line = in.readLine())!=null){
            line = line.trim(); 
            try{   
                // Blank lines, and lines starting with '/' (the "//section" lines that saveFile
                // writes), are skipped.
                if(line.length()>0){
                    if(line.charAt(0)!='/'){
                        // The line is split at the first '=', so values may contain '=': "a=b=c"
                        // gives key "a" and data "b=c". Lines without '=' are ignored.
                        final int index = line.indexOf('=');
                        if(index!=-1){
                            String key = line.substring(0,index);
                            String data = line.substring(index+1); 
                            applySetting(key,data);
                        }
                    }   
                }  
            }catch(Exception e){}
        }
    }
    
    /**
     * saves all settings data to the general file
     */
    public void saveFile() {
        
        final StringBuffer data = new StringBuffer(1000);
        // The version written here matches the check in loadFile, so loading a file saved by this
        // method never triggers a rewrite.
        data.append("MM3-WebAssistant Dat 3\r\n"); //version of used format
        
        // Keys appear in a fixed order, grouped under "//" section lines and blank lines that
        // loading skips. Because applyLines applies lines in order, the order matters where one
        // key's handler changes another field, as with the access IP keys.
        appendBoolean(data, "isOnline",settings.online);
        // Only values found in reloadTimes produce a line. Any other cacheTimeLimit is not saved,
        // and the field then keeps its existing value on the next load.
        appendTimeOption(data, "htmlReloadTime", settings.cacheTimeLimit, reloadTimes, blankStrings);
        appendTimeOption(data, "gifReloadTime", settings.maxCacheAge, reloadTimes, blankStrings);
        data.append("\r\n");
        appendBoolean(data, "isRelaod",settings.honourReload);
        data.append("\r\n");
        appendBoolean(data, "isDisplayProtocol",settings.logEnabled);
        appendBoolean(data, "isDisplayStatistic",settings.bottomEnabled);
        data.append("\r\n");
        appendBoolean(data, "isProtocolBrowser",settings.showInLog);
        appendBoolean(data, "isProtocolFrett",settings.showOutLog);
        appendBoolean(data, "isProtocolErr",settings.showErrLog);

        data.append("\r\n//general\r\n");      
        // The language index comes back through the static Settings.setLanguage in applySetting,
        // not through a field of this instance.
        appendChoice(data, "language",settings.getLanguage(),blankPair);
        data.append("\r\n");
        appendChoice(data, "ls",settings.lsPageType,pageTypes);
        appendBoolean(data, "isJavaScript",settings.javaScript);
        // fontSize is static on Settings, so it is shared by every Settings instance rather than
        // tied to this.settings.
        appendLong(data, "fontSize",Settings.fontSize);
        data.append("\r\n");
        appendBoolean(data, "isIESearchWindow",settings.ieSearchWindow);
        appendLine(data,"IESearchWindowURL",settings.searchUrl);
        data.append("\r\n");
        appendBoolean(data, "isBrowseServerFrame",settings.debugEnabled);
        data.append("\r\n//program start\r\n");

        appendLong(data, "port",settings.proxyPort);
        appendBoolean(data, "isStartAsIcon",settings.startAsIcon);
        appendLong(data, "toolTipInitialDelay",settings.toolTipInitialDelay);
        appendLong(data, "toolTipDismissDelay",settings.toolTipDismissDelay);
        appendLong(data, "toolTipReshowsDelay",settings.toolTipReshowsDelay);

        data.append("\r\n//HTTP protocol\r\n"); 

        appendBoolean(data, "isProxyHttp",settings.useProxy); 
        appendLine(data,"proxyHttpHost",settings.proxyHost);    
        appendLong(data, "proxyHttpPort",settings.httpPort);

        data.append("\r\n");
        appendChoice(data, "httpVersion",settings.httpVersion,httpVersions);
        appendChoice(data, "referer",settings.referer,domainModes);
        appendChoice(data, "userAgent",settings.userAgentMode,userAgentModes);
        appendBoolean(data, "isUserAgentAdd",settings.appendAgentName);  
        appendLine(data, "userAgentManual",settings.userAgentName);
        data.append("\r\n");
        appendBoolean(data, "isCookToServer",settings.cookToServer);
        appendBoolean(data, "isCookFromServer",settings.cookFromServer);
        data.append("\r\n//HTTPS protocol\r\n"); 

        appendBoolean(data, "isProxyHttps",settings.useHttpsProxy); 
        appendLine(data,"proxyHttpsHost",settings.proxyHttpsHost);  
        appendLong(data, "proxyHttpsPort",settings.proxyHttpsPort);
        data.append("\r\n");

        appendBoolean(data, "isHttpsTransform",settings.httpsTransform);
        appendBoolean(data, "isHttpsSSLServer",settings.sslServerEnabled);  

        appendLong(data, "httpsSSLServerPort",settings.sslServerPort);  

        data.append("\r\n\r\n//FTP protocol\r\n"); 

        appendBoolean(data, "isProxyFtp",settings.useFtpProxy); 
        appendLine(data,"proxyFtpHost",settings.proxyFtpHost);  
        appendLong(data, "proxyFtpPort",settings.ftpPort);
        data.append("\r\n");

        appendChoice(data, "ftpPassword",settings.ftpPasswordMode,ftpPasswordModes);
        appendLine(data, "ftpPasswordManual",settings.ftpPassword);
        data.append("\r\n//marks\r\n"); 

        appendChoice(data, "localLink",settings.localLinkMode,onlineStates);
        appendChoice(data, "localLinkMark",settings.localLinkStyleMode,standardModes);
        appendLine(data, "localLinkManual",settings.localLinkStyle);
        data.append("\r\n");
        appendChoice(data, "changeText",settings.changeText,yesNoValues);
        appendChoice(data, "changeTextMark",settings.spanStyleMode,displayModes);
        appendLine(data, "changeTextManual",settings.spanStyle);
        data.append("\r\n//frett\r\n");
        appendLong(data, "frettMax",settings.prefetchMax);
        appendLong(data, "frettDepth",settings.recursionDepth);
        appendChoice(data, "frettFollow",settings.followScope,scopeLevels);
        appendBoolean(data, "isFrettLinkAll",settings.allowAll);
        appendBoolean(data, "isFrettLinkImg",settings.allowImages);
        appendBoolean(data, "isFrettLinkPdf",settings.allowPdf);
        appendBoolean(data, "isFrettLinkZip",settings.allowZip);
        data.append("\r\n//mirror\r\n"); 

        appendBoolean(data, "isMirrorProtocol",settings.mirrorIndex);
        appendChoice(data, "mirrorFileName",settings.mirrorFileNameMode,mirrorFileNames);
        data.append("\r\n//cache\r\n"); 

        // hostList must be non-null with non-null entries. Entries equal to Settings.baseDirectory
        // are written as "." so the saved list does not contain that directory; applySetting
        // stores "." exactly as it was read.
        final String[] hostList =new String[settings.hostList.length]; 
        for(int i=0;i<hostList.length;i++){
            hostList[i] = (settings.hostList[i].equals(Settings.baseDirectory))? ".": settings.hostList[i];
        } 
        appendArray(data,"cacheActiv",hostList);
        appendArray(data,"cacheDeactiv",settings.excludeList);
 
        appendBoolean(data, "isStore",settings.cacheResults);
        appendBoolean(data, "isZip",settings.zip);
        data.append("\r\n//filter\r\n"); 
        
        // Slot indices 0 to 3 here pair with filterDomain, filterSubDomain, filterDir and
        // filterFile, and applySetting uses the same indices, so both places must change together.
        final ResourceSlots itemsLink = settings.options;
        appendBoolean(data, "isFilter",itemsLink.filterEnabled);
        appendBoolean(data, "isSession",itemsLink.sessionCleanup);
        appendChoice(data, "filter",settings.blockedPageMode,blockedPageModes);
 
        data.append("\r\n");
        appendArray(data, "filterDomain",itemsLink.slots[0]);
        data.append("\r\n");
        appendArray(data, "filterSubDomain",itemsLink.slots[1]);
        data.append("\r\n");
        appendArray(data, "filterDir",itemsLink.slots[2]);
        data.append("\r\n");
        appendArray(data, "filterFile",itemsLink.slots[3]);
 
        data.append("\r\n//update\r\n"); 
        appendBoolean(data, "isAutoUpdate",settings.checkUpdates);
        appendChoice(data, "autoUpdate",settings.autoUpdateMode,periodUnits);
        data.append("\r\n//local\r\n"); 
 
        appendChoice(data, "noFound",settings.notFoundMode,notFoundModes);
        appendBoolean(data, "isFileProtocolWWW",settings.logWww);
        appendBoolean(data, "isFileProtocolLocal",settings.logLocal);
        appendBoolean(data, "isFileProtocolErr",settings.logErr);
        data.append("\r\n//client\r\n"); 
     
        appendChoice(data, "access",settings.accessMode,accessModes);

        int[] ips;
        // A null IP array writes no line. A non-null one needs at least four elements. Octets set
        // to -1 by a failed parse are written back as "-1", which fails to parse again on the next
        // load.
        if((ips=settings.accessIpFrom)!=null){       
            appendLine(data,"accessIpFrom",(""+ips[0])+"."+ips[1]+"."+ips[2]+"."+ips[3]);
        }
        if((ips=settings.accessIpTo)!=null){       
            appendLine(data,"accessIpTo",(""+ips[0])+"."+ips[1]+"."+ips[2]+"."+ips[3]);
        }
        data.append("\r\n//MM3WebAssistant\r\n");
        appendLine(data,"browserPath",Settings.browserPath);   
        appendBoolean(data, "isBrowserStart",settings.browserStart);
        appendLine(data,"startPage",settings.localUrl);
        data.append("\r\n");
        appendLong(data, "x",settings.windowX);
        appendLong(data, "y",settings.windowY);

        appendLong(data, "w",settings.windowWidth);
        appendLong(data, "h",settings.windowHeight);

         // The file name is fixed and does not depend on which file loadFile read.
         String path  = Settings.baseDirectory+Paths.programFolder+"MM3-WebAssistant.dat";    

        Writer out = null;
        try{
            out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path),"ISO-8859-1"));
            out.write(data.toString()); 
            out.flush();
        }catch(Exception eg){
            TextResources.printError(path + "\r\n" + eg);
        }finally{
            // out is still null when the stream could not be created, which is why the close is
            // guarded.
            try{ out.close(); }catch(Exception e){}
        }
    }
    
    
     /**
      * Returns an empty string instead of Object's default class@hash text.
      */
     public String toString() {
        return "";
    }
    
    /**
     * @param keyword setting identifier
     * @param old parameter for the setting 
     * apply the settings data on Settings
    */
    
    private final void applySetting(String keyword,String old){ 
        
        // Both parts are trimmed, and an empty value becomes null so that every parse helper
        // returns its default. For example "  isOnline = " sets online to false. Keywords that
        // match no branch below are ignored.
        keyword = keyword.trim();
        if(old!=null){
            old = old.trim();
            if(old.length()==0){
                old=null;
            }
        }

        if("isOnline".equals(keyword)){
            settings.online = parseBoolean(old,false); 
        }else if("htmlReloadTime".equals(keyword)){
            // The stored text is a label from blankStrings, converted to the value at the same
            // index in reloadTimes. An unknown label gives the literal default.
            settings.cacheTimeLimit = parseLongChoice(old,ConfigValues.blankStrings,ConfigValues.reloadTimes,21600000);

        }else if("gifReloadTime".equals(keyword)){
            settings.maxCacheAge = parseLongChoice(old,ConfigValues.blankStrings,ConfigValues.reloadTimes,43500000);

        }else if("isRelaod".equals(keyword)){
            settings.honourReload = parseBoolean(old,true);
        }else if("isDisplayProtocol".equals(keyword)){
            settings.logEnabled = parseBoolean(old,false);
        }else if("isDisplayStatistic".equals(keyword)){
            settings.bottomEnabled = parseBoolean(old,false);
            
        }else if("isProtocolBrowser".equals(keyword)){
            settings.showInLog = parseBoolean(old,true);   
        }else if("isProtocolFrett".equals(keyword)){
            settings.showOutLog = parseBoolean(old,true); 
        }else if("isProtocolErr".equals(keyword)){
            settings.showErrLog = parseBoolean(old,true); 
       
        }else if("language".equals(keyword)){
             Settings.setLanguage(parseChoice(old,blankPair,0)); 
        }else if("ls".equals(keyword)){
             settings.lsPageType = parseChoice(old,pageTypes,0); 
        }else if("isJavaScript".equals(keyword)){
            settings.javaScript = parseBoolean(old,false);  
        }else if("fontSize".equals(keyword)){ 
            // The parsed number is accepted only if it appears in fontSizes. Otherwise, including
            // when it is not a number, the result is 12.
            Settings.fontSize = parseIntChoice(old,fontSizes,12);
        }else if("isIESearchWindow".equals(keyword)){
            settings.ieSearchWindow = parseBoolean(old,false);
        }else if("IESearchWindowURL".equals(keyword)){
            // Plain string fields take the value as it is, so an empty value stores null, not an
            // empty string.
            settings.searchUrl = old; 
        }else if("isBrowseServerFrame".equals(keyword)){
            settings.debugEnabled = parseBoolean(old,false);

        }else if("port".equals(keyword)){
            settings.proxyPort = parseIntOrDefault(old,8080); 
        }else if("isStartAsIcon".equals(keyword)){
            settings.startAsIcon = parseBoolean(old,false);
        }else if("toolTipInitialDelay".equals(keyword)){
            settings.toolTipInitialDelay = parseIntOrDefault(old,750); 
        }else if("toolTipDismissDelay".equals(keyword)){
            settings.toolTipDismissDelay = parseIntOrDefault(old,300000); 
        }else if("toolTipReshowsDelay".equals(keyword)){
            settings.toolTipReshowsDelay = parseIntOrDefault(old,750); 

        }else if("isProxyHttp".equals(keyword)){
            settings.useProxy = parseBoolean(old,false);     
        }else if("proxyHttpHost".equals(keyword)){
            settings.proxyHost = old; 
        }else if("proxyHttpPort".equals(keyword)){
            settings.httpPort = parseIntOrDefault(old,80); 
        }else if("httpVersion".equals(keyword)){
            settings.httpVersion = parseChoice(old,httpVersions,1);
        }else if("referer".equals(keyword)){
            settings.referer = parseChoice(old,domainModes,0);
        }else if("userAgent".equals(keyword)){
            settings.userAgentMode = parseChoice(old,userAgentModes,2);
        }else if("isUserAgentAdd".equals(keyword)){
            settings.appendAgentName = parseBoolean(old,true);
        }else if("userAgentManual".equals(keyword)){
            // Unlike the other string keys, an empty value here falls back to a fixed agent name
            // instead of null.
            settings.userAgentName = (old!=null)? old : "MM3-WebAssistant"; 
            
        }else if("isCookFromServer".equals(keyword)){
            settings.cookFromServer = parseBoolean(old,true); 
        }else if("isCookToServer".equals(keyword)){
            settings.cookToServer = parseBoolean(old,true); 

        }else if("isProxyHttps".equals(keyword)){
            settings.useHttpsProxy = parseBoolean(old,false);     
        }else if("proxyHttpsHost".equals(keyword)){
            settings.proxyHttpsHost = old; 
        }else if("proxyHttpsPort".equals(keyword)){
            settings.proxyHttpsPort = parseIntOrDefault(old,443); 

        }else if("isHttpsTransform".equals(keyword)){
            settings.httpsTransform = parseBoolean(old,true);
        }else if("isHttpsSSLServer".equals(keyword)){
            settings.sslServerEnabled = parseBoolean(old,true);
        }else if("httpsSSLServerPort".equals(keyword)){
            settings.sslServerPort = parseIntOrDefault(old,8888); 

        }else if("isProxyFtp".equals(keyword)){
            settings.useFtpProxy = parseBoolean(old,false);     
        }else if("proxyFtpHost".equals(keyword)){
            settings.proxyFtpHost = old; 
        }else if("proxyFtpPort".equals(keyword)){
            settings.ftpPort = parseIntOrDefault(old,21); 

        }else if("ftpPassword".equals(keyword)){
            settings.ftpPasswordMode = parseChoice(old,ftpPasswordModes,0);
        }else if("ftpPasswordManual".equals(keyword)){
            settings.ftpPassword = old;
        }else if("localLink".equals(keyword)){
             settings.localLinkMode = parseChoice(old,onlineStates,1);
        }else if("localLinkMark".equals(keyword)){
            settings.localLinkStyleMode = parseChoice(old,standardModes,0);
        }else if("localLinkManual".equals(keyword)){ 
            settings.localLinkStyle = old;

        }else if("changeText".equals(keyword)){
            settings.changeText = parseChoice(old,yesNoValues,1);
        }else if("changeTextMark".equals(keyword)){
            settings.spanStyleMode = parseChoice(old,displayModes,0);
        }else if("changeTextManual".equals(keyword)){ 
            settings.spanStyle = old;
 

        }else if("frettMax".equals(keyword) ){
            // parseIntChoice returns the default value 9 both for unparsable text and for numbers
            // missing from sequenceOneToTen.
            settings.prefetchMax = parseIntChoice(old,sequenceOneToTen,9);
        }else if("frettDepth".equals(keyword) ){
            settings.recursionDepth = parseIntChoice(old,rangeZeroToTen,1); 
        }else if("frettFollow".equals(keyword) ){
            settings.followScope = parseChoice(old,scopeLevels,0);
        }else if("isFrettLinkAll".equals(keyword) ){
            settings.allowAll = parseBoolean(old,false);
        }else if("isFrettLinkImg".equals(keyword) ){
            settings.allowImages = parseBoolean(old,false);
        }else if("isFrettLinkPdf".equals(keyword) ){
            settings.allowPdf = parseBoolean(old,false);
        }else if("isFrettLinkZip".equals(keyword) ){
            settings.allowZip = parseBoolean(old,false);

        }else if("isMirrorProtocol".equals(keyword)){
            settings.mirrorIndex = parseBoolean(old,true);
        }else if("mirrorFileName".equals(keyword)){
            settings.mirrorFileNameMode = parseChoice(old,mirrorFileNames,0);

        }else if("cacheActiv".equals(keyword)){  
            // An empty value reaches parseList as null and sets the list to null, not to an empty
            // array.
            settings.hostList = parseList(old);
        }else if("cacheDeactiv".equals(keyword)){
            settings.excludeList = parseList(old);
          
        }else if("isStore".equals(keyword)){
            settings.cacheResults = parseBoolean(old,true);
        }else if("isZip".equals(keyword)){
            settings.zip = parseBoolean(old,false);     
            
        }else if("isFilter".equals(keyword)){
            settings.options.filterEnabled = parseBoolean(old,false); 
        }else if("isSession".equals(keyword)){
            settings.options.sessionCleanup = parseBoolean(old,true); 
        }else if("filter".equals(keyword)){ 
            settings.blockedPageMode = parseChoice(old,blockedPageModes,1); 
        }else if("filterDomain".equals(keyword)){ 
            settings.options.slots[0] = parseList(old); 
        }else if("filterSubDomain".equals(keyword)){ 
            settings.options.slots[1] = parseList(old); 
        }else if("filterDir".equals(keyword)){ 
            settings.options.slots[2] = parseList(old); 
        }else if("filterFile".equals(keyword)){ 
            settings.options.slots[3] = parseList(old); 
             
        }else if("isAutoUpdate".equals(keyword)){
            settings.checkUpdates = parseBoolean(old,true);
        }else if("autoUpdate".equals(keyword)){ 
            settings.autoUpdateMode = parseChoice(old,periodUnits,0); 
            
        }else if("noFound".equals(keyword)){ 
            settings.notFoundMode = parseChoice(old,notFoundModes,1); 
        }else if("isFileProtocolWWW".equals(keyword)){
            settings.logWww = parseBoolean(old,false);
        }else if("isFileProtocolLocal".equals(keyword)){
            settings.logLocal = parseBoolean(old,false);
        }else if("isFileProtocolErr".equals(keyword)){
            settings.logErr = parseBoolean(old,false);
         
        }else if("access".equals(keyword)){
            settings.accessMode = parseChoice(old,accessModes,0);      
        }else if("accessIpFrom".equals(keyword)){ //set IPs for  permitted clients
            // The value is split on '.' and each of the four tokens must parse. A missing or bad
            // token stores -1 for that octet and sets accessMode to 0. For example "192.168.1"
            // gives {192,168,1,-1} with accessMode 0. saveFile writes "access" before this key, so
            // this reset overrides the mode read from the file.
            StringTokenizer parser = new StringTokenizer((old!=null)? old : "",".");
            settings.accessIpFrom = new int[4];
            for(int i=0;i<4;i++){
                try{
                    settings.accessIpFrom[i] = Integer.parseInt(parser.nextToken());
                }catch(Exception e){
                    settings.accessMode = 0;
                    settings.accessIpFrom[i] = -1; 
                }
            }
        }else if("accessIpTo".equals(keyword)){
            StringTokenizer parser = new StringTokenizer((old!=null)? old : "",".");
            settings.accessIpTo = new int[4];
            for(int i=0;i<4;i++){
                try{
                    settings.accessIpTo[i] = Integer.parseInt(parser.nextToken());
                }catch(Exception e){
                    settings.accessMode = 0;
                    settings.accessIpTo[i] = -1; 
                }
            }
        }else if("browserPath".equals(keyword)){  
            // browserPath is static on Settings and becomes an empty string, never null, when the
            // value is empty.
            Settings.browserPath = (old!=null)? old : ""; //browser path

        }else if("isBrowserStart".equals(keyword)){ 
            settings.browserStart = parseBoolean(old,true);
        }else if("startPage".equals(keyword)){ 
            settings.localUrl = (old!=null)? old : "http://ls"; 
             
        }else if("x".equals(keyword)){
            settings.windowX = parseIntOrDefault(old,0);
        }else if("y".equals(keyword)){
            settings.windowY = parseIntOrDefault(old,0);
        }else if("w".equals(keyword)){
            // These defaults apply only when the key is present with an empty or non-numeric
            // value. A missing key leaves the field unchanged.
            settings.windowWidth = parseIntOrDefault(old,70);
        }else if("h".equals(keyword)){
            settings.windowHeight = parseIntOrDefault(old,10);
        }
    } 
 
    
    /**
     * Each ';' inside an entry is doubled and each entry ends with ";_". For example {"a;b","c"}
     * becomes "a;;b;_c;_". A null or empty list yields an empty string, so appendLine writes no
     * line. Entries must be non-null.
     */
    private final void appendArray(StringBuffer data,String name,String[] list){
        final StringBuffer line = new StringBuffer(); 
        if(list!=null&&list.length>0){ 
            for(int j=0;j<list.length;j++){
                final String text = list[j]; 
                for(int i=0,i_max=text.length();i<i_max;i++){                      
                    final char letter;
                    if((letter=text.charAt(i))==';'){
                        line.append(";;");
                    }else{
                        line.append(letter);
                    }
                }        
                // Because every entry ends with this terminator, trailing spaces of the last entry
                // survive the trim in appendLine. Leading spaces of the first entry do not survive
                // it.
                line.append(";_"); 
            }   
        }
        appendLine(data,name,line.toString());
    }
    
    
    private final void appendChoice(StringBuffer data,String name,int value,String[] a){
        // The array must not be empty, since index 0 is used as the fallback.
        if(value<0||value>=a.length){ //only a precaution to guarantee consistent data
            value = 0;
        }
        appendLine(data,name,a[value]); 
    }
 
    
    private final void appendLong(StringBuffer data,String name,long value){
        appendLine(data,name,Long.toString(value)); 
    }
    
    
    /**
     * Null or blank values write nothing. The key is then absent from the file, and the field
     * keeps its current value on load instead of taking the default in applySetting.
     */
    private final void appendLine(StringBuffer data,String name,String value){
        if(value!=null){
            value = value.trim();
            if(value.length()>0){
               data.append(name).append('=').append(value).append("\r\n");
            }    
        }    
    }
      
    private final void appendBoolean(StringBuffer data,String name,boolean value){
        appendLine(data,name,(value)? "yes" : "no"); 
    }
    
    /**
     * mix and mlabel are parallel arrays: the value is looked up in mix, searching from the end,
     * and the label at the same index is written. parseLongChoice does the reverse mapping. A value
     * that is not in mix writes no line.
     */
    private final void appendTimeOption(StringBuffer data,String name,long value,long[] mix,String[] mlabel){
        // Trace with three elements where value equals mix[1]: the index goes 3 to 2 with no
        // match, then 2 to 1 with a match, and stops at 1. With no match the post-decrement leaves
        // it at -1, so no line is written.
        int indexAt = mix.length;
        while((indexAt--)>0&&value!=mix[indexAt]);
        if(indexAt>=0){
            appendLine(data,name,mlabel[indexAt]);
        }
    }    
 
   private final int parseIntChoice(String data,int[] intList,int indexAt){
        // The third argument is a default value, not an index. It is returned as it is, even if it
        // is not in intList.
        int value = parseIntOrDefault(data,indexAt); 
        int last = intList.length;
        while((last--)>0){
            // The search runs from the end. Duplicate entries do not change the result here,
            // because the matched number itself is returned.
            if(value==intList[last])return value;
        }        
        return indexAt;
    }
    
    private final long parseLongChoice(String data,String[] mlabel,long[] mix,long indexAt){
        // A null argument, or a label not found in mlabel, returns the default. The comparison is
        // exact and case-sensitive.
        if(data!=null&&mlabel!=null&&mix!=null){

            int last = mlabel.length;
            while((last--)>0){
                if(data.equals(mlabel[last]))return mix[last];
            }
        }
        return indexAt;
    }

    private final int parseChoice(String data,String[] alist,int indexAt){
        if(data!=null){

            int last = alist.length;
            while((last--)>0){
                // Returns the highest index whose label matches exactly, so with duplicate labels
                // the later one wins. appendChoice writes the label at the stored index, which
                // makes the two methods round-trip.
                if(data.equals(alist[last]))return last;
            }
        }
        return indexAt;
    }
      
    private final int parseIntOrDefault(String data,int defaultValue){
         int value = defaultValue;
         if(data!=null){
            try{
                 // Non-numeric text and numbers outside the int range both throw and keep the
                 // default.
                 value = Integer.parseInt(data);
            }catch(Exception eg){}
         }    
         return value;
    }
    
     /**
      * This reverses appendArray: "a;;b;_c;_" gives {"a;b","c"}. Characters after the last
      * terminator are dropped, so "x;_y" gives {"x"}. A ';' at the very end also closes an entry,
      * and an empty string yields an empty array.
      */
     private final String[] parseList(String data){ 
          
        if(data==null)return null;
        final int length = data.length();
        final List list = new ArrayList(); 
        boolean add = false;
        StringBuffer code = new StringBuffer();
        for(int i=0;i<length;i++){
            final char c;
            if((c=data.charAt(i))==';'){                    
                // ";;" is an escaped ';', any other char after ';' ends an entry and is skipped
                if(i<length-1){
                    i++;
                    if(data.charAt(i)==';'){
                        code.append(';');
                    }else{
                        add = true;
                    }
                }else{
                    add = true;    
                }
                if(add==true){
                    // The flag is reset before the next entry starts so that it applies to one ';'
                    // only.
                    add = false;
                    list.add(code.toString());
                    code = new StringBuffer();
                }            
            }else{
                code.append(c);
            }
        }
        final String[] result = new String[list.size()];
        list.toArray(result); 
        return result;
     } 
     
    private final boolean parseBoolean(String data,boolean indexAt){
        if(data!=null){
            // Only the exact lowercase words "yes" and "no" change the result. "Yes", "true" or
            // any other text keeps the default.
            if("yes".equals(data)){
                indexAt = true;
            }else
            if("no".equals(data)){
                indexAt = false;
            }
        }    
        return indexAt;
    }

    
}
