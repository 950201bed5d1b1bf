package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Leitet eine eingehende Proxy-Verbindung an einen lokalen Port weiter.
 */
public class ProxyRelay
{
  public ChunkedInputStream is;
  public OutputStream os;
  public int port;
  
  /**
   * Erzeugt einen ProxyRelay.
   * 
   * @param is Eingabestrom des Anrequestenden.
   * @param os Ausgabestrom des Anrequestenden.
   * @param port Anzuschliessender Port unter Localhost.
   */
  public ProxyRelay(ChunkedInputStream is, OutputStream os, int port)
  {
    this.is = is;
    this.os = os;
    this.port = port;
  }
  
  /**
   * Leitet die Daten zwischen dem Code im Read-Aufruf und dem angeschlossenen
   * Proxyserver durch.
   */
  public final void relay()
  {
    Socket relaySocket = null;
    try
    {
      relaySocket = new Socket("127.0.0.1", port);
      OutputStream ros = relaySocket.getOutputStream();
      InputStream ris = relaySocket.getInputStream();
      
      HttpResponse response = new HttpResponse(0, 200);
      response.addHeader("connection", "close");
      response.addHeader("Proxy-Server", "ExampleTools");
      
      os.write(response.toBytes());
      os.flush();
      
      new StreamPump(ris, os).start();
      
      int amount;
      byte[] buffer = new byte[32*1024];
      while ((amount = is.readChunk(buffer, 0, buffer.length)) != -1)
      {
        ros.write(buffer, 0, amount);
        ros.flush();
      }
      ros.close();
      is.close();
    }
    catch (Exception ex)
    { // eh schlecht gelaufen
      try { if (relaySocket != null) relaySocket.close(); } catch (Exception e) {}
    }
  }
}
