/*
 * Copies one input stream to one output stream on its own thread, block by block, and closes both
 * at end of stream or on any error.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamPump extends Thread
{
  public InputStream is;
  public OutputStream os;
  
  public StreamPump(InputStream is, OutputStream os)
  {
    super("");
    this.is = is;
    this.os = os;
  }
  
  public final void run()
  {
    byte[] buffer = new byte[32*1024];
    try
    {
      int amount;
      while ((amount = is.read(buffer, 0, buffer.length)) != -1)
      {
        os.write(buffer, 0, amount);
        // Flushing each block forwards partial data at once instead of holding it in a buffer.
        os.flush();
      }
      is.close();
      os.close();
    }
    catch (Exception ex)
    {
      try { is.close(); } catch (Exception e) {}
      try { os.close(); } catch (Exception e) {}
    }
  }
}
