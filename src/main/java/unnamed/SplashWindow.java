/*
 * Borderless startup window showing a drawn logo, a title and a progress line that grows with each
 * step. The first paint draws everything into an off-screen image. Later paints only add the
 * current progress line and copy the image to the screen. The caller gives the step count at
 * construction, calls incrementProgress or setProgress (each of which repaints), and calls close
 * when done.
 */
package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Stroke;
import java.awt.Window;

public class SplashWindow extends Window {
   public Color borderColor = new Color(150, 0, 0);
   public Font font = new Font("Hevetica", 0, 15);
   public int progress;
   public static final Stroke stroke = new BasicStroke(2.0F, 0, 2);
   public float scale;
   public int textWidth;
   public int height = 50;
   public int width = 130;
   public Image buffer;
   public Graphics2D bufferGraphics;

   /**
    * Sizes the window from the measured text width plus 32 for the logo and 10 on each side; 76 is
    * used when font metrics fail. scale is pixels per step from integer division: 76 + 32 = 108
    * with 10 steps gives 10, not 10.8. A steps value of 0 throws ArithmeticException. The window
    * is centred and clamped so it never starts beyond the top or left edge.
    */
   public SplashWindow(int steps) {
      super(new Frame("MM3-WebAssistant"));
      FontMetrics metrics;
      try {
         metrics = this.getFontMetrics(this.font);
         this.textWidth = metrics.stringWidth("WebAssisntat");
      } catch (Exception e) {
         this.textWidth = 76;
      }

      this.textWidth = 32 + this.textWidth;
      this.width = 10 + this.textWidth + 10;
      this.scale = (float)(this.textWidth / steps);
      this.setSize(this.width, this.height);
      Dimension screenSize = this.getToolkit().getScreenSize();
      int left = (screenSize.width >> 1) - (this.width >> 1);
      int top = (screenSize.height >> 1) - (this.height >> 1);
      if (left < 0) {
         left = 0;
      }

      if (top < 0) {
         top = 0;
      }

      this.setLocation(left, top);
   }

   public final void close() {
      this.dispose();
   }

   public final void incrementProgress() {
      this.setProgress(this.progress + 1);
   }

   public final void setProgress(int progress) {
      this.progress = progress;
      this.repaint();
   }


   public final void paint(Graphics graphics) {
      if(this.buffer == null) {
         graphics.setColor(this.borderColor);
         graphics.fillRect(0, 0, this.width, this.height);
         this.buffer = this.createImage(this.width, this.height);
         this.bufferGraphics = (Graphics2D)this.buffer.getGraphics();
         this.bufferGraphics.setColor(this.borderColor);
         this.bufferGraphics.fillRect(0, 0, this.width, this.height);
         this.bufferGraphics.setColor(Color.white);
         // Two W shapes stacked 12 pixels apart, with one T to their right.
         this.drawWLetter(this.bufferGraphics, 10, 10);
         this.drawWLetter(this.bufferGraphics, 10, 22);
         this.drawTLetter(this.bufferGraphics, 24, 10);
         this.bufferGraphics.setFont(this.font);
         this.bufferGraphics.drawString("WebAssistant", 42, 31);
         this.bufferGraphics.setStroke(stroke);
      }

      if(this.bufferGraphics != null) {
         // The line is drawn onto the buffer and never erased, so each paint only extends it.
         // Example: progress 5 with scale 10 draws from x 10 to x 60.
         int barLength = (int)((float)this.progress * this.scale);
         this.bufferGraphics.drawLine(10, 39, 10 + barLength, 39);
         graphics.drawImage(this.buffer, 0, 0, this);
      }

   }

   /**
    * Calls paint directly and skips the default background clear, so the buffer is copied without
    * a blank frame in between.
    */
   public final void update(Graphics graphics) {
      this.paint(graphics);
   }

   /**
    * Draws each stroke twice on adjacent rows or columns, giving two-pixel lines. It draws a top
    * bar, a short stem down to y+11, a full-height stem down to y+21, and cross bars at y+10 and
    * y+20.
    */
   private final void drawTLetter(Graphics graphics, int x, int y) {
      graphics.drawLine(x + 2, y, x + 8, y);
      graphics.drawLine(x + 2, y + 1, x + 8, y + 1);
      graphics.drawLine(x + 5, y, x + 5, y + 11);
      graphics.drawLine(x + 6, y, x + 6, y + 11);
      graphics.drawLine(x + 7, y, x + 7, y + 21);
      graphics.drawLine(x + 8, y, x + 8, y + 21);
      graphics.drawLine(x, y + 10, x + 8, y + 10);
      graphics.drawLine(x, y + 11, x + 8, y + 11);
      graphics.drawLine(x, y + 20, x + 8, y + 20);
      graphics.drawLine(x, y + 21, x + 8, y + 21);
   }

   /**
    * x++ as the third argument yields the old value, so each line is vertical at column x and then
    * the next line moves one column right. The twelve columns follow the pattern long, long,
    * short, short, long, long, short, short, then four long. Long lines end at y+9 and short ones
    * at y+3.
    */
   private final void drawWLetter(Graphics graphics, int x, int y) {
      int shortEnd = y + 3;
      int longEnd = y + 9;
      graphics.drawLine(x, y, x++, longEnd);
      graphics.drawLine(x, y, x++, longEnd);
      graphics.drawLine(x, y, x++, shortEnd);
      graphics.drawLine(x, y, x++, shortEnd);
      graphics.drawLine(x, y, x++, longEnd);
      graphics.drawLine(x, y, x++, longEnd);
      graphics.drawLine(x, y, x++, shortEnd);
      graphics.drawLine(x, y, x++, shortEnd);
      graphics.drawLine(x, y, x++, longEnd);
      graphics.drawLine(x, y, x++, longEnd);
      graphics.drawLine(x, y, x++, longEnd);
      graphics.drawLine(x, y, x, longEnd);
   }
}
