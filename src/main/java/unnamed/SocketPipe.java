/*
 * A thread that connects to a host and port when it is built, then drains the socket's input in
 * the mode its constructor chose: copy to one output, copy to two outputs, collect every byte into
 * an EncodedString, or collect and then write the bytes to one output. byteCount counts the bytes
 * read in every mode. However the chosen mode ends, run closes the input and the socket.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Thread that reads from a socket and forwards the data to one or two
 * outputs or collects it. The input and the socket are closed at the end.
 */
public class SocketPipe
  extends Thread
{
  public Socket socket;
  public InputStream input;
  public EncodedString collected;
  public OutputStream output;
  public OutputStream secondaryOutput;
  /** 1: one output, 2: two outputs, 3: collect, 5: collect and write */
  public int mode;

  /**
   * To count the pushed bytes
   */
  public int byteCount = 0;


  private SocketPipe(final String host, final int port, final int mode)
    throws Exception
  {
    super("");
    this.mode = mode;
    // The connection is opened in the constructor, so an unreachable host throws before there is
    // any thread to start.
    socket = new Socket(host, port);
    input = socket.getInputStream();
  } // SocketPipe()


  private final void closeQuietly()
  {
    try { input.close(); } catch (Exception ignore) {}
    try { socket.close(); } catch (Exception ignore) {}
    socket = null;
  } // closeQuietly()


  public SocketPipe(final String host, final int port,
                    final OutputStream output)
    throws Exception
  {
    this(host, port, 1);
    this.output = output;
  } // SocketPipe()


  public SocketPipe(final String host, final int port,
                    final OutputStream main,
                    final OutputStream secondary)
    throws Exception
  {
    this(host, port, 2);
    this.output = main;
    this.secondaryOutput = secondary;
  } // SocketPipe()


  public SocketPipe(final String host, final int port,
                    final OutputStream output,
                    final EncodedString collected)
    throws Exception
  {
    this(host, port, 5);
    this.output = output;
    this.collected = collected;
  } // SocketPipe()


  public SocketPipe(final String host, final int port,
                    final EncodedString collected)
    throws Exception
  {
    this(host, port, 3);
    this.collected = collected;
  } // SocketPipe()


  private final void pipeToOutput()
    throws Exception
  {
    byte[] chunk = new byte[32768];
    int read;
    while ((read = input.read(chunk, 0, 32768)) != -1)
    {
      byteCount += read;
      output.write(chunk, 0, read);
    }

    output.flush();
  } // pipeToOutput()


  private final void pipeToTwoOutputs()
    throws Exception
  {
    byte[] chunk = new byte[32768];
    int read;
    while ((read = input.read(chunk, 0, 32768)) != -1)
    {
      byteCount += read;
      // A write failure on either output is swallowed for each chunk, so one broken output does
      // not stop the other from receiving the rest.
      try { output.write(chunk, 0, read); }
      catch (Exception ex) {}
      try { secondaryOutput.write(chunk, 0, read); }
      catch (Exception ex2) {}
    }

    output.flush();
    secondaryOutput.flush();
  } // pipeToTwoOutputs()


  private final byte[] readAll()
     throws Exception
  {
    byte[] data = new byte[32768];
    int capacity = 32768;
    int read;
    int free = 32768;
    // Reads straight into the array at byteCount, which doubles as the fill position; when the
    // array is exactly full its capacity doubles, for example from 32768 to 65536 after the first
    // 32768 bytes.
    while ((read = input.read(data, byteCount, free)) != -1)
    {
      byteCount += read;
      if (capacity == byteCount)
      {
        capacity += capacity;
        byte[] dataTmp = new byte[capacity];
        System.arraycopy(data, 0, dataTmp, 0, byteCount);
        data = dataTmp;
      }
      free = capacity - byteCount;
    }
    // Trims the array to the exact count, so collected gets only the bytes read.
    if (capacity != byteCount)
    {
      byte[] dataTmp = new byte[byteCount];
      System.arraycopy(data, 0, dataTmp, 0, byteCount);
      data = dataTmp;
    }
    collected.setData(data);
    return data;
  } // readAll()


  public final void run()
  {
    try
    {
      switch (mode)
      {
        case 1:
          pipeToOutput();
          break;
        case 2:
          pipeToTwoOutputs();
          break;
        case 3:
          readAll();
          break;
        case 5:
          byte[] data = readAll();
          // byteCount equals data.length here, because readAll trimmed the array.
          output.write(data, 0, byteCount);
          output.flush();
          break;
        default:
      }
    } catch (Exception ignore) {}
    // Also runs after any failure, since the catch above swallows every exception.
    closeQuietly();
  } // run()

} // SocketPipe
