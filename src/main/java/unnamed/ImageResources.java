/*
 * Reads 41 GIF images from /image.dat into the static images array when constructed. Entries 14
 * and 15 also become AWT Images. iconAt wraps any entry in an ImageIcon.
 */
package unnamed;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ImageResources {

  public static byte[][] images;
  public static Image firstImage;
  public static Image secondImage;


  public  ImageResources() throws Exception {
    images = readImages( getClass().getResourceAsStream( "/image.dat" ) );
    firstImage = Toolkit.getDefaultToolkit().createImage( images[14] );
    secondImage = Toolkit.getDefaultToolkit().createImage( images[15] );
  }

  public static Icon iconAt( int index ) {
    return new ImageIcon( images[index] );
  }

  public static byte[][] readImages( InputStream stream ) throws Exception {
    int symbol;
    StringBuffer buffer = new StringBuffer();

    // skip the header line
    while ( ( symbol = stream.read() ) != '\n' )
      buffer.append( (char)symbol );

    byte[][] list = new byte[41][];
    // Entries fill the array from the end, so the first image in the file becomes images[40].
    for ( int i = 41; i-- > 0; ) {
      // Reads a 4-byte big-endian length and adds 6 for the signature. For example, bytes 0,0,1,0
      // give 256 + 6 = 262.
      int count = ( stream.read() << 24 ) + ( stream.read() << 16 ) + ( stream.read() << 8 ) + stream.read() + 6;
      list[i] = new byte[count];
      // restore the "GIF89a" signature, which the data file omits
      list[i][0] = 71; list[i][1] = 73; list[i][2] = 70; list[i][3] = 56; list[i][4] = 57; list[i][5] = 97;
      // Bytes fill from the last index down to 6, so the file holds each image's body in reverse
      // order.
      while ( --count > 5 )
        list[i][count] = (byte)stream.read();
    }

    stream.close();

    return list;
  }
}
