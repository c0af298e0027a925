package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map's tile set: from /d/N.tij after its 2 header bytes, or from bytes inside the map.
 * Its bytes: [frameCount], then a PNG of 16x16 tiles, one column a tile and one row an
 * animation frame (frameCount rows).
 */
public final class TileImage {

   public int frameCount;
   public Image image;

   public TileImage(byte[] data, int offset, int length) {
      // The first byte is read unsigned, so a frame count above 127 stays positive.
      frameCount = data[offset] & 0xff;
      image = Image.createImage(data, offset + 1, length - 1);
   }

   /** Draws tile tileIndex at (x, y), in the frame that frameCounter has reached (two ticks a frame). */
   public final void drawFrame(Graphics g, int x, int y, int tileIndex, int frameCounter) {
      // Each frame lasts two ticks. With 3 frames, frameCounter 7 gives 7 / 2 % 3 = 0.
      int frame = frameCount > 1 ? frameCounter / 2 % frameCount : 0;
      g.setClip(x, y, 16, 16);
      // The clip keeps a single 16x16 cell, and the sheet is shifted to bring that cell to (x, y).
      // Tile 3 in frame 1 draws the image at (x - 48, y - 16).
      g.drawImage(image, x - 16 * (tileIndex & 0xff), y - 16 * frame, Graphics.TOP | Graphics.LEFT);
   }
}
