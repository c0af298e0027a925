package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation set read from c/NAME.chj (AppContext.loadAnimation): pieces cut from one picture,
 * and animations that show one piece a frame at an offset from the drawing point.
 * A map character is drawn with its foot at the drawing point, and its animation is its facing
 * (SpriteRegistry.frame): 0/1 down, 2/3 up, 4/5 left, 6/7 right, the odd ones walking.
 *
 * .chj: [pieceCount][animCount], then 4 unsigned bytes a piece: x, y, w, h (its place in the
 * picture), then for each animation [frameCount] and 3 bytes a frame: piece, dx, dy (signed: the
 * piece's top left from the drawing point), then the picture (PNG) to the end.
 */
public final class GlyphPainter {

   public String name;
   // the box that holds every frame: width and height, and its top left from the drawing point
   public int width;
   public int height;
   public int left;
   public int top;
   public Image image;
   // x, y, w, h of each piece
   public short[] pieces;
   // for each animation: piece, dx, dy of each frame
   public byte[][] anims;

   public GlyphPainter(byte[] data, String name) {
      this.name = name;
      // The first two bytes are the counts, so the piece data starts at offset 2.
      int pos = 2;
      // Counts are read as unsigned bytes, so a file holds at most 255 pieces and 255 animations.
      pieces = new short[(data[0] & 0xff) * 4];
      for(int i = 0; i < pieces.length; i++) {
         pieces[i] = (short)(data[pos++] & 0xff);
      }

      anims = new byte[data[1] & 0xff][];
      int right = 0;
      int bottom = 0;
      for(int i = 0; i < anims.length; i++) {
         anims[i] = new byte[(data[pos++] & 0xff) * 3];
         System.arraycopy(data, pos, anims[i], 0, anims[i].length);
         pos += anims[i].length;
         for(int j = 0; j < anims[i].length; j += 3) {
            // The piece number is an unsigned byte and must be below the piece count, or
            // pieces[piece + 2] throws ArrayIndexOutOfBoundsException.
            int piece = (anims[i][j] & 0xff) * 4;
            // left and top start at 0 and right and bottom at 0, so the box always contains the
            // drawing point. With one 16x24 piece at dx -8, dy -20: left -8, top -20, width 16,
            // height 24.
            if(anims[i][j + 1] < left) {
               left = anims[i][j + 1];
            }

            if(anims[i][j + 2] < top) {
               top = anims[i][j + 2];
            }

            if(anims[i][j + 1] + pieces[piece + 2] > right) {
               right = anims[i][j + 1] + pieces[piece + 2];
            }

            if(anims[i][j + 2] + pieces[piece + 3] > bottom) {
               bottom = anims[i][j + 2] + pieces[piece + 3];
            }
         }
      }

      width = right - left;
      height = bottom - top;
      // The picture is whatever follows the last frame, up to the end of the data.
      image = Image.createImage(data, pos, data.length - pos);
   }

   /** Draws piece n with its top left at (x, y). */
   public final void drawPiece(Graphics g, int x, int y, int n) {
      if(n < 0 || n * 4 >= pieces.length) {
         return;
      }

      // The clip shows only the piece while the whole picture is shifted so the piece lands at (x,
      // y). The clip is left set for the caller.
      g.setClip(x, y, pieces[n * 4 + 2], pieces[n * 4 + 3]);
      g.drawImage(image, x - pieces[n * 4], y - pieces[n * 4 + 1], Graphics.TOP | Graphics.LEFT);
   }

   /** Draws the frame of animation anim that tick has reached (a frame lasts two ticks). */
   public final void drawGlyphs(Graphics g, int x, int y, int anim, int tick) {
      if(anim < 0 || anim >= anims.length) {
         anim = 0;
      }

      if(anims.length == 0 || anims[anim].length == 0) {
         return;
      }

      byte[] frames = anims[anim];
      // Each frame lasts two ticks. For 3 frames, tick 7 gives 7/2 = 3, and 3 % 3 = 0.
      int f = tick / 2 % (frames.length / 3);
      // Java's % keeps the sign of a negative tick. For example, tick -3 gives -1, which is moved
      // to frame 2 of 3.
      if(f < 0) {
         f += frames.length / 3;
      }

      drawPiece(g, x + frames[f * 3 + 1], y + frames[f * 3 + 2], frames[f * 3] & 0xff);
   }

   /**
    * Draws a map character at its cell (x, y: the cell's left, the foot's height) by its facing,
    * and gives it this set's size for the culling and the name tag once it has none.
    */
   public final void drawLabel(Graphics g, SpriteRegistry sprite, int x, int y, int tick) {
      // A spriteWidth of 0 means no size has been given yet, so only the first painter to draw the
      // sprite sets it.
      if(sprite.spriteWidth == 0) {
         sprite.spriteWidth = width;
         sprite.labelOffsetY = -top;
      }

      drawGlyphs(g, x + 8, y, sprite.frame, tick);
   }

   /** Draws animation 0 as an icon standing in a box of boxHeight at (x, y) (RichText's {.name}). */
   public final void draw(Graphics g, int x, int y, int boxHeight) {
      // Puts the box's left at x and its bottom at y + boxHeight. With top -20 and height 24, the
      // drawing point is 4 px above the box bottom.
      drawGlyphs(g, x - left, y + boxHeight - (top + height), 0, AppContext.frameCount);
   }
}
