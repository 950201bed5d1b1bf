/*
 * Abstract wrapper around an InputStream, adding counted skipping, plain chunk reads and reads
 * that loop until a requested length or the end of the stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple InputReader encapsulation class
 */
public abstract class InputReader
{
  public byte[] buffer = new byte[100];

  public InputStream input;


  public InputReader(final InputStream input)
  {
    super();
    this.input = input;
  }


  public final void close()
    throws IOException
  {
    input.close();
  } // close()


  /**
   * @return number of bytes skipped before the end of the stream
   */
  public final int skip(final int skip)
    throws IOException
  {
    // Reads one byte at a time, so skipping 5 on a 3-byte stream returns 3.
    for (int skipped = 0; skipped < skip; ++skipped)
      if (input.read() == -1)
        return skipped;

    return skip;
  } // skip()


  public final int readChunk(final byte[] chunk, final int offset,
                             final int length)
    throws IOException
  {
    return input.read(chunk, offset, length);
  } // readChunk()


  public final int readFully(final byte[] chunk, final int length)
    throws IOException
  {
    int good = 0;
    int read;
    int toRead = length;
    int index = 0;
    // One read may return fewer bytes than asked, so this loops; the total falls short of length
    // only at end of stream.
    while (toRead > 0 && (read = input.read(chunk, index, toRead)) != -1)
    {
      good += read;
      toRead -= read;
      index += read;
    }

    return good;
  } // readFully()

} // InputReader
