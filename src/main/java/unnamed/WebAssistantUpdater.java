package unnamed;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class WebAssistantUpdater
{
  /**
   * Die gemeinsamen Einstellungen des WebAssistant.
   */
  public Settings settings;
  public static Config store;
  
  static
  {
    store = new Config();
  }
  
  
  /**
   * Erzeugt einen WebAssistant-Updater für die angegebenen Einstellungen.
   * 
   * @param settings Die gemeinsamen Einstellungen des WebAssistant.
   */
  public WebAssistantUpdater(Settings settings)
  { this.settings = settings;
  }
  
  
  /**
   * Fragt die Laenge des Updatearchivs ab und legt sie unter "length" ab.
   * 
   * @return Wahr wenn der Server mit 200 und einer Laengenangabe antwortet.
   * @throws Exception Bei Fehlern der Datenübertragung.
   */
  private final boolean checkContentLength() throws Exception
  {
    PlainConnection pc = openRequest(3, "/WebAssistant/professional/update/MM3-WebAssistant.zip", "length", -1);
    HttpResponse response = pc.getResponse();
    pc.disconnect();
    int length;
    if (response.hasStatusCode(200) && (length = response.getIntHeader("content-length", -1)) != -1)
    {
      store.putInt("length", length);
      return true;
    }
    return false;
  }
  
  
  /**
   * Implementation dieser Funktion um den Updater-Zustand weiterzuschalten.
   */
  public void tick()
  {}
  
  /**
   * Implementation dieser Funktion um zuruekzumelden wie viele Dateien es zu dekomprimieren gibt.
   * 
   * @param count Anzahl der Eintraege im Zip-Archiv mit dem Updateprogramm.
   */
  public void onTotalEntries(int count)
  {}
  
  
  /**
   * Implementation dieser Funktion um nach jedem eingelesenen Block den aktuellen Zaehlerstand
   * zurueckzumelden.
   * 
   * @param count Anzahl der eingelesenen Bytes.
   */
  public void onBytesRead(int count)
  {}
  
  
  /**
   * Erkennt ob im Web ein neueres Updatearchiv vorliegt. Dazu wird die
   * Datei update.xml geladen und deren Datum unter "date" abgelegt. Ist
   * das Datum neuer als der interne Vergleichswert, wird geprüft ob das
   * Archiv abrufbar ist.
   * 
   * @param scanCount Anzahl der bisherigen Update-Scans.
   * @return Wahr wenn ein neueres Archiv abrufbar ist -- sonst nicht.
   * @throws Exception Wenn kein Datum ermittelt werden konnte oder die
   * Abfrage des Archivs fehlschlägt.
   */
  public final boolean isNewerUpdate(long scanCount) throws Exception
  {
    long versionDate = 0;
    try
    {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setValidating(true);
      factory.setIgnoringComments(true);
      factory.setIgnoringElementContentWhitespace(true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder parser = factory.newDocumentBuilder();
      parser.setErrorHandler(new UpdateErrorHandler(this));
      PlainConnection pc = openRequest(1, "/WebAssistant/professional/update/update.xml", "update", scanCount);
      tick();
      String content;
      try
      { content = pc.readBody().toString();
      }
      finally
      { pc.disconnect();
      }
      tick();
      
      Document document = parser.parse(new InputSource(new StringReader(content)));
      tick();
      
      NodeList list = document.getDocumentElement().getElementsByTagName("update");
      if (list != null && list.getLength() > 0 )
      {
        Node node = list.item(0);
        NamedNodeMap nodeMap = node.getAttributes();
        versionDate = CustomerRecord.dateFormat.parse(nodeMap.getNamedItem("date").getNodeValue().trim()).getTime();
      }
    }
    catch (Exception ex)
    {}
    store.putLong("date", versionDate);
    
    if (versionDate == 0)
    { throw new Exception("");
    }
    
    if (1041807600886L < versionDate )
    {
      // prüfen ob die Archivdatei verfügbar ist
      return checkContentLength();
    }
    
    return false;
  }
  
  
  private final String toNativePath(String path)
  {
    if ('/' != File.separatorChar)
    {
      path = path.replace('/', File.separatorChar);
    }
    
    return path;
  }
  
  
  private final boolean isInsideBase(String pathName) throws IOException
  {
    String base = Settings.baseDirectory;
    File baseDir = new File(base.length() == 0 ? "." : base).getCanonicalFile();
    File target = new File(base + toNativePath(pathName)).getCanonicalFile();
    String prefix = baseDir.getPath();
    if (!prefix.endsWith(File.separator))
    {
      prefix += File.separator;
    }
    return target.equals(baseDir) || target.getPath().startsWith(prefix);
  }
  
  
  /**
   * Entpackt ein im Updateverzeichnis liegendes Zip-Archiv 
   * MM3-WebAssistant.zip mit den erforderlichen Dateien.
   *
   * @return True wenn sich das Zip-Archiv auf der Festplatte befindet und entpackt werden konnte.
   * @throws Exception Wenn eine Entpackfehler aufgetreten ist.
   */
  public final boolean extractArchive() throws Exception
  {
    File archive = new File(Settings.baseDirectory + Paths.updateFolder + "MM3-WebAssistant.zip");
    if (!archive.isFile())
    { return false;
    }
    
    ZipFile zipFile = new ZipFile (archive);
    byte data[] = new byte[32*1024];
    Exception bad = null;
    
    onTotalEntries(zipFile.size());
    Enumeration files= zipFile.entries();
    while (files.hasMoreElements())
    {
      ZipEntry entry = (ZipEntry)files.nextElement();
      String pathName = entry.toString();
      String low = pathName.toLowerCase();
      tick();
      
      if (low.endsWith(".bat") || low.endsWith(".sh"))
      { // skip
      }
      else if (entry.isDirectory()) // Ordner
      {
        if (isInsideBase(pathName))
        {
          new File(Settings.baseDirectory + toNativePath(pathName)).mkdirs();
        }
      }
      else if (low.indexOf("mm3-webassistant.jar") != -1)
      {
        try
        { // Laufzeit-Datei nicht extrahieren, sondern die im Zip uebertragenen Eintrage uebertragen
          
          saveJarFromStream(zipFile.getInputStream(entry));
        }
        catch (Exception ex)
        { bad = ex;
        }
      }
      else if (!isInsideBase(pathName))
      { // skip
      }
      else // Datei
      {
        String path = pathName;
        int p = pathName.lastIndexOf('/');
        
        // Verzeichnis anlegen
        if (p != -1)
        {
          path = path.substring(0, p + 1);
          path = toNativePath(path);
          File parent = new File(Settings.baseDirectory + path);
          parent.mkdirs();
        }
        
        if (p + 1 != pathName.length()) // nicht nur Ordner
        {
          try
          {
            InputStream is = zipFile.getInputStream (entry);
            OutputStream os = new FileOutputStream(Settings.baseDirectory + pathName);
            
            try
            {
              int amount;
              while ((amount = is.read (data)) != -1)
              { os.write (data, 0, amount);
              }
            }
            catch (Exception ex)
            { bad = ex;
            }
            
            os.flush();
            os.close();
            is.close();
          }
          catch (Exception ex)
          { bad = ex;
          }
        }
      }
    }
    zipFile.close();
    
    if (bad != null)
    { throw bad;
    }
    
    return true;
  }
  
  
  /**
   * Lädt das Update von der Gegenseite und speichert es im Updateverzeichnis. War
   * der Download nicht erfolgreich befindet sich die Datei am Ende
   * nicht im Dateisystem. Die Anzahl der übertragenen Bytes wird an
   * die Funktion onBytesRead(...) gemeldet.
   * 
   * @throws Exception Wenn ein Fehler beim Download passiert oder keine 200er-Antwort kommt.
   */
  public final void downloadArchive() throws Exception
  {
    PlainConnection pc = null;
    boolean ok = false;
    
    pc = openRequest(1, "/WebAssistant/professional/update/MM3-WebAssistant.zip", "load", -1);
    ok = pc.getResponse().hasStatusCode(200);
    
    // Datei herunterladen
    if (ok)
    {
      byte data[] = new byte[32*1024];
      String updatePath = Settings.baseDirectory + Paths.updateFolder;
      new File(updatePath).mkdirs();
      
      // alte MM3-WebAssistant.zip löschen
      new File(updatePath + "MM3-WebAssistant.zip").delete();
      
      BufferedOutputStream os = null;
      try
      {
        // MM3-WebAssistant.zip speichern
        os = new BufferedOutputStream(new FileOutputStream(updatePath + "MM3-WebAssistant.zip"));
        ChunkedInputStream is = pc.getReader();
        int amount;
        int totalBytes = 0;
        while ((amount = is.readChunk(data, 32*1024)) != -1)
        {
          os.write(data, 0, amount);
          totalBytes += amount;
          onBytesRead(totalBytes);
        }
        os.flush();
        os.close();
        // eine abgebrochene Übertragung ist kein Download
        if (totalBytes != pc.getResponse().getIntHeader("content-length", totalBytes))
        { throw new Exception("");
        }
        pc.disconnect();
        return;
      }
      catch (Exception ex)
      {
        try { os.close(); } catch (Exception ex2) {}
        new File(updatePath + "MM3-WebAssistant.zip").delete();
      }
    }
    
    try { pc.disconnect(); } catch (Exception ex) {}
    throw new Exception ("broken Download");
  }
  
  
  /**
   * Kopiert alle Eintraege eines Zip-Eingabestroms in die Jar-Datei des
   * laufenden Programms im Programmverzeichnis.
   * 
   * @param is Der Eingabestrom. READ ONLY -- wird hier geschlossen!!!
   */
  private final void saveJarFromStream(InputStream is) throws Exception
  {
    // Programmname aus der Pfad-URL extrahieren
    String jarName = "MM3-WebAssistant.jar";
    try
    {
      String url = getClass().getResource("/text.dat").toString();
      if (url.startsWith("jar"))
      {
        final String RESOURCE_SUFFIX = "!/text.dat";
        int p2 = url.length() - RESOURCE_SUFFIX.length();
        if (p2 > 0)
        {
          int p1 = url.lastIndexOf('/', p2);
          jarName = url.substring(p1 + 1, p2);
        }
      }
    }
    catch (Exception ex)
    {}
    
    byte data[] = new byte[32*1024];
    ZipInputStream zis = new ZipInputStream(is);
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(Settings.baseDirectory + Paths.programFolder + jarName));
    ZipEntry entry;
    Exception bad = null;
    
    while ((entry = zis.getNextEntry()) != null)
    {
      zos.putNextEntry(entry);
      try
      {
        int amount;
        while ((amount = zis.read(data)) != -1)
        { zos.write(data, 0, amount);
        }
      }
      catch (Exception ex)
      { bad = ex;
      }
      
      try
      {
        zos.flush();
        zos.closeEntry();
      }
      catch (Exception ex)
      { if (bad == null) bad = ex;
      }
      zis.closeEntry();
    }
    zis.close();
    zos.close();
    
    if (bad != null)
    { throw bad;
    }
  }
  
  
  /**
   * Erzeugt einen PlainConnection-Requester.
   * 
   * @param type Der Request-Typ.
   * @param page Die Seite wie z. B.: /WebAssistant/...
   * @param reason Der Grund der Anfrage.
   * @param scanCount Wenn != -1 wird die Anzahl bei "update" hinzugefügt.
   * @throws Exception Wenn Funktionen nicht ausgeführt werden konnten.
   */
  private final PlainConnection openRequest(int type, String page, String reason, long scanCount) throws Exception
  {
    tick();
    
    PageRequest pr = new PageRequest("http://www.exampletools.example" + page, settings.hostList, settings.options);
    HttpRequest req = new HttpRequest(type, pr, settings.httpVersion);
    
    req.addHeader("host", pr.getHost());
    req.addHeader("accept", "*/*");
    req.addHeader("accept-language",Settings.getLanguageCode());
    req.addHeader("accept-charset", "ISO-8859-1");
    req.addHeader("connection", "close");
    req.addHeader("proxy-connection", "close");
    
    StringBuffer sb = new StringBuffer(500);
    sb.append(RequestHandler.userAgent);
    if (scanCount != -1 && "update".equals(reason)) // scanCount != -1 bei Updaterprüfung ansonsten wird ein update gedownloaded
    {
      if (!settings.checkUpdates)
      { sb.append("0; ");
      }
      else
      { sb.append((settings.autoUpdateMode == 0)? "1; ": "4; ");
      }
      sb.append(scanCount).append("; ");
    }
    req.addHeader("user-agent", sb.toString());
    
    PlainConnection pc = new PlainConnection(settings, 0);
    String host;
    int port;
    if (settings.useProxy)
    {
      req.useAbsoluteForm();
      host = settings.proxyHost;
      port = settings.httpPort;
    }
    else
    {
      host = pr.getHostName();
      port = pr.getPort();
    }
    pc.connectRequest(req, host, port);
    return pc;
  }
}
