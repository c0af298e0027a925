package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The combat scene that "<r>combat N" starts (MapScene2): over the map's snapshot (image) the
 * player faces monster N (painter c/N.chj) while a bar runs down the kill cycle
 * (MapScene2.killCycle frames, "<r>killcycle"); when it has run out, "kill N" goes to the server.
 * The first message for the map (a packet or an "<r>" command) ends the combat: the map scene
 * that started it is current again and reads it.
 */
public final class CombatState implements Renderable {

   public int offsetX;
   public int offsetY;
   public short monsterId;
   public Image image;
   // the map scene to bring back: the current scene while MapScene2 makes this one
   private MapScene2 mapScene = AppContext.currentScene instanceof MapScene2 ? (MapScene2)AppContext.currentScene : new MapScene2();
   private int frames;
   private Image barBack = AppContext.loadImage("jd0");
   private Image bar = AppContext.loadImage("jd1");

   public final byte processVector(Vector messages) {
      for(int i = 0; i < messages.size(); i++) {
         Object message = messages.elementAt(i);
         // Any byte[] element, or any string starting "<r>", ends the combat at once. Other
         // strings are passed over.
         if(message instanceof byte[] || ((String)message).startsWith("<r>")) {
            AppContext.currentScene = mapScene;
            return -2;
         }
      }

      return 0;
   }

   public final int handleKey(int key) {
      // frames counts calls. The kill goes out exactly once, on the call where frames equals
      // killCycle before it is incremented. After that it is already past.
      if(frames++ == MapScene2.killCycle) {
         AppContext.enqueueCommand("~kill " + monsterId);
      }

      return -1000;
   }

   public final void draw(Graphics g) {
      // The border is drawn only when the snapshot is offset from the screen corner.
      if(offsetX != 0 || offsetY != 0) {
         AppContext.clearScreen(g);
         AppContext.instance.drawSmallBorder(g, offsetX - 4, offsetY - 4, AppContext.screenWidth - offsetX + 4, AppContext.screenHeight - offsetY + 4);
      }

      // The clip limits drawing to the snapshot. The bar below resets it before drawing.
      g.setClip(offsetX, offsetY, image.getWidth(), image.getHeight());
      g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
      int x = AppContext.screenWidth / 2;
      int y = AppContext.screenHeight / 2 + 16;
      GlyphPainter painter;
      // both walk on the spot toward each other: the monster facing left, the player right
      if((painter = SpriteRegistry.getPainter("" + monsterId)) != null) {
         painter.drawGlyphs(g, x + 28, y, 5, AppContext.frameCount);
      }

      SpriteRegistry player = mapScene.focusSprite;
      if(player != null && player.tagText != null && (painter = SpriteRegistry.getPainter(player.tagText)) != null) {
         painter.drawGlyphs(g, x - 28, y, 7, AppContext.frameCount);
      }

      // killCycle > 0 guards the division below. Once frames passes killCycle the bar is no longer
      // drawn.
      if(barBack != null && bar != null && MapScene2.killCycle > 0 && frames <= MapScene2.killCycle) {
         y = AppContext.screenHeight / 2 + 30;
         g.setClip(0, 0, AppContext.screenWidth, AppContext.screenHeight);
         g.drawImage(barBack, x, y, Graphics.HCENTER | Graphics.BOTTOM);
         // The visible part of the 87 px bar shrinks as frames grow. It starts 43 px left of
         // centre. With killCycle 40 and frames 10 it is 30*87/40 = 65 px wide.
         g.setClip(x - 43, 0, (MapScene2.killCycle - frames) * 87 / MapScene2.killCycle, AppContext.screenHeight);
         g.drawImage(bar, x, y, Graphics.HCENTER | Graphics.BOTTOM);
      }
   }
}
