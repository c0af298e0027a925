/*
 * Camera stand-in: the Player that Manager.createPlayer("capture://video") gives. Its
 * VideoControl (the player itself) shows a viewfinder Item with a moving scene while started,
 * and getSnapshot draws that scene on the spot and returns it as a PNG.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

final class CameraPlayer extends BasicPlayer implements VideoControl, Runnable {

   private Viewfinder viewfinder;

   public Control getControl(String type) {
      return type.endsWith("VideoControl") ? this : null;
   }

   public Control[] getControls() {
      return new Control[] {this};
   }

   public String getContentType() {
      return "video/x-camera";
   }

   public synchronized void start() throws MediaException {
      super.start();
      new Thread(this).start();
   }

   public void close() {
      setState(CLOSED);
   }

   /** Keeps the viewfinder moving while the player runs. */
   public void run() {
      while(getState() == STARTED) {
         if(viewfinder != null) {
            viewfinder.refresh();
         }

         try {
            Thread.sleep(200L);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /**
    * Ignores mode and arg and builds a new viewfinder on every call; JSR-135 throws
    * IllegalStateException when initDisplayMode is called again after a success.
    */
   public Object initDisplayMode(int mode, Object arg) {
      viewfinder = new Viewfinder();
      return viewfinder;
   }

   /**
    * Ignores its argument, unlike JSR-135, where setVisible(false) hides the video.
    */
   public void setVisible(boolean visible) {
   }

   /**
    * Reads only width= and height= (default 160×120) and always returns PNG whatever encoding is
    * asked; JSR-135 throws MediaException for an unsupported format.
    */
   public byte[] getSnapshot(String imageType) throws MediaException {
      int width = param(imageType, "width=", 160);
      int height = param(imageType, "height=", 120);
      Image image = Image.createImage(width, height);
      drawScene(image.getGraphics(), width, height, System.currentTimeMillis());
      int[] rgb = new int[width * height];
      image.getRGB(rgb, 0, width, 0, 0, width, height);
      BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      picture.setRGB(0, 0, width, height, rgb, 0, width);
      try {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         ImageIO.write(picture, "png", out);
         return out.toByteArray();
      } catch (Exception e) {
         throw new MediaException(e.toString());
      }
   }

   private static int param(String imageType, String key, int otherwise) {
      int start = imageType == null ? -1 : imageType.indexOf(key);
      if(start < 0) {
         return otherwise;
      }

      start += key.length();
      int end = imageType.indexOf('&', start);
      return Integer.parseInt(end < 0 ? imageType.substring(start) : imageType.substring(start, end));
   }

   /** Sky, ground and a sun that crosses the picture every ten seconds. */
   static void drawScene(Graphics g, int width, int height, long time) {
      g.setColor(0x87CEEB);
      g.fillRect(0, 0, width, height);
      g.setColor(0x3C8D2F);
      g.fillRect(0, height * 2 / 3, width, height - height * 2 / 3);
      int size = height / 4;
      int x = (int)(time / 100L % 100L) * (width - size) / 99;
      g.setColor(0xFFD700);
      g.fillArc(x, height / 6, size, size, 0, 360);
   }

   private static final class Viewfinder extends CustomItem {

      Viewfinder() {
         super(null);
      }

      void refresh() {
         repaint();
      }

      protected int getMinContentWidth() {
         return 160;
      }

      protected int getMinContentHeight() {
         return 120;
      }

      protected int getPrefContentWidth(int height) {
         return 160;
      }

      protected int getPrefContentHeight(int width) {
         return 120;
      }

      protected void paint(Graphics g, int width, int height) {
         drawScene(g, width, height, System.currentTimeMillis());
         g.setColor(0xFFFFFF);
         g.drawRect(width / 2 - 10, height / 2 - 10, 20, 20);
      }
   }
}
