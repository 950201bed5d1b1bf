package unnamed;

public class EncodedString
{
  public byte[] data;
  public String charset;
  
  
  /**
   * Erzeugt einen EncodedString mit unbekanntem Charset.
   */
  public EncodedString()
  { charset = null;
  }
  
  
  /**
   * Erzeugt einen EncodedString mit angegebenen Daten und Charset.
   * 
   * @param data Die Zeichensatzbytes.
   * @param charset Der Zeichensatznamen.
   */
  public EncodedString(byte[] data, String charset)
  {
    this.data = data;
    this.charset = charset;
  }
  
  
  /**
   * Gibt das Charset der Daten zurück.
   * 
   * @return Der Name des Zeichensatzes oder null.
   */
  public final String getCharset()
  { return charset;
  }
  
  
  /**
   * Setzt einen neuen Zeichensatz dieses Strings. Zeichensatz null fuehrt dazu das
   * ISO-8859-1 als Zeichensatz verwendet wird.
   *
   * @param charset Der neue Zeichensatznamen.
   */
  public final void setCharset(String charset)
  { this.charset = charset;
  }
  
  
  /**
   * Gibt an ob ein Zeichensatz gesetzt ist oder nicht.
   * 
   * @return Wahr wenn das Charset nicht null ist.
   */
  public final boolean hasCharset()
  {
    if (charset != null)
    { return true;
    }
    return false;
  }
  
  
  /**
   * Setzt die Daten fuer den Speicherstring.
   * 
   * @param data Das Byte-Array des Speicherstrings.
   */
  public final void setData(byte[] data)
  {
    this.data = data;
    this.charset = null;
  }
  
  
  /**
   * Codiert den String mit dem gesetzten Zeichensatz bzw. mit ISO-8859-1 in das Byte-Array.
   * 
   * @param text Der Text der codiert werden soll.
   */
  public final void setText(String text)
  {
    if (charset != null)
    {
      try
      {
        data = text.getBytes(charset);
        return;
      }
      catch (Exception ex)
      {}
    }
    try
    { data = text.getBytes("ISO-8859-1");
    }
    catch (Exception ex)
    { data = text.getBytes(); // Systemstandard
    }
  }
  
  
  /**
   * Gibt das Byte-Array dieses Datastrings zurueck.
   * 
   * @return Das Byte-Array des Codes oder null.
   */
  public final byte[] getData()
  { return data;
  }
  
  
  /**
   * Dekodiert und gibt die Daten in einem String zurück der mit
   * <code>charset</code> codiert worden ist.
   * 
   * @return Der nicht null String.
   */
  public final String toString()
  {
    if (charset != null)
    {
      try
      {
        return new String(data, charset);
      }
      catch (Exception ex)
      {}
    }
    
    try
    {
      return new String(data, "ISO-8859-1");
    }
    catch (Exception ex)
    { return (data != null) ? new String(data) : ""; // Systemstandard
    }
  }
  
  
  /**
   * Liefert die Laenge der codierten Daten zurueck.
   * 
   * @return Die Bytelaenge des internen Byte-Arrays.
   */
  public final int getLength()
  {
    if (data != null)
    {
      return data.length;
    }
    return 0;
  }
}
