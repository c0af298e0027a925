package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * A character on the map (a player below id 1000, an NPC or object from 1000 on), and the cache
 * of the painters (GlyphPainter, c/NAME.chj) that draw them.
 * Positions: tileX/tileY is the cell, xHalf/yHalf the position in half cells, targetX/targetY
 * the half-cell position it walks to. A direction is a game action: 1 up, 6 down, 2 left,
 * 5 right; extraText holds the directions still to walk, one digit each.
 */
public final class SpriteRegistry {

   public short spriteId;
   public int xHalf;
   public int yHalf;
   public int targetX;
   public int targetY;
   public int tileX;
   public int tileY;
   // facing: 0/1 down, 2/3 up, 4/5 left, 6/7 right, odd while walking
   public byte frame;
   // the facing as a direction
   public byte frameSet;
   public boolean visible;
   public boolean turning;
   public String npcText;
   public String extraText;
   // the painter's name
   public String tagText;
   public int spriteWidth;
   public int labelOffsetY;
   // the name tag for each AppContext.labelMode 0-2
   public String[] labels;
   public int[] colors;
   public int[] nameWidths;
   public String badge;
   public byte badgeColor;
   public byte badgeOffsetX;
   public byte badgeOffsetY;

   // painter name -> GlyphPainter, or "" for a name that has no .chj
   private static Hashtable painters = new Hashtable();
   // sprite id (Integer) / dialog pairs from "<r>intros"
   private static Vector intros = new Vector();

   /**
    * Once at its target: takes the next direction of extraText as the new target, or stands.
    * Gives 2 while the sprite is to move on (MapScene2 then moves it a half cell).
    */
   public final byte tick(MapScene2 scene) {
      // Still between cells: it keeps walking.
      if(xHalf != targetX || yHalf != targetY) {
         return 2;
      }

      if(extraText != null && extraText.length() > 0) {
         // A digit that is no direction is still used up, and the sprite then stands.
         int dir = extraText.charAt(0) - '0';
         extraText = extraText.substring(1);
         if(face(dir)) {
            // One step is two half cells, one cell. Walls are not checked here.
            targetX = xHalf + stepX(dir) * 2;
            targetY = yHalf + stepY(dir) * 2;
            frame |= 1;
            return 2;
         }
      }

      // Clearing the low bit gives the standing frame of the same facing.
      frame = (byte)(frame & ~1);
      return 0;
   }

   /**
    * The player's step in direction dir: it turns that way; a flag of its cell for this direction
    * goes to the server, an NPC or object in the way is talked to, and a free cell inside the map
    * (not a wall: cell byte 3's low 7 bits clear) becomes the target, told to the server as
    * "w COL ROW" when report is set. keyHeld changes nothing: MapScene2 repeats the step while the
    * key is held.
    */
   public final void onAction(int dir, MapScene2 scene, boolean report, boolean keyHeld) {
      if(!face(dir)) {
         return;
      }

      int flag;
      // A flag of 4000 or more goes to the server as "t l FLAG". Input stays locked and the toast
      // runs until the reply.
      if((flag = scene.findFlagValue(xHalf, yHalf, dir)) >= 4000) {
         AppContext.inputLocked = true;
         AppContext.enqueueCommand("t l " + flag);
         AppContext.toastTimer = 1;
         return;
      }

      // The cell comes from tileX/tileY, not from xHalf/yHalf, so the two must agree.
      int col = tileX + stepX(dir);
      int row = tileY + stepY(dir);
      if(col < 0 || row < 0 || col >= scene.mapCols || row >= scene.mapRows) {
         return;
      }

      // The sprite test comes before the wall test, so an NPC on a wall cell can still be talked
      // to.
      if(scene.triggerSpriteAt(col * 2, row * 2)) {
         return;
      }

      // Each cell takes four bytes of tileCells.
      if((scene.tileCells[(row * scene.mapCols + col) * 4 + 3] & 0x7f) != 0) {
         return;
      }

      targetX = col * 2;
      targetY = row * 2;
      frame |= 1;
      if(report) {
         // Reported in cells, while the target is kept in half cells.
         AppContext.enqueueCommand("w " + col + " " + row);
      }
   }

   // turns to dir, standing; false for no direction
   private boolean face(int dir) {
      if(dir == Canvas.DOWN) {
         frame = 0;
      } else if(dir == Canvas.UP) {
         frame = 2;
      } else if(dir == Canvas.LEFT) {
         frame = 4;
      } else if(dir == Canvas.RIGHT) {
         frame = 6;
      } else {
         return false;
      }

      frameSet = (byte)dir;
      return true;
   }

   private static int stepX(int dir) {
      return dir == Canvas.LEFT ? -1 : dir == Canvas.RIGHT ? 1 : 0;
   }

   private static int stepY(int dir) {
      return dir == Canvas.UP ? -1 : dir == Canvas.DOWN ? 1 : 0;
   }

   /** What talking to this NPC or object shows: its "<r>npc" text, else its "<r>intros" one. */
   public final String getDialog() {
      if(npcText != null) {
         return npcText;
      }

      // intros is a flat list of pairs: the id at the even index, its text right after it.
      for(int i = 0; i < intros.size(); i += 2) {
         if(((Integer)intros.elementAt(i)).intValue() == spriteId) {
            return (String)intros.elementAt(i + 1);
         }
      }

      return null;
   }

   /**
    * The name tags: up to three labels split at '|' (the last repeats), for AppContext.labelMode
    * 0-2; white for players, yellow for NPCs and objects.
    */
   public final void setSpriteName(String name, int id) {
      labels = new String[3];
      colors = new int[3];
      nameWidths = new int[3];
      for(int i = 0; i < 3; i++) {
         int end = name.indexOf('|');
         // The last label repeats: "A|B" gives A, B, B, and a name with no '|' is used three
         // times.
         labels[i] = end < 0 ? name : name.substring(0, end);
         if(end >= 0) {
            name = name.substring(end + 1);
         }

         // Only the low 12 bits of the id decide the colour: 4101 counts as 5, a player.
         colors[i] = (id & 0xfff) < 1000 ? 0xffffff : 0xffff00;
         nameWidths[i] = AppContext.font.stringWidth(labels[i]);
      }
   }

   /** A new map: its painters and intros go. */
   public static void reset() {
      painters.clear();
      intros.removeAllElements();
   }

   /** "<r>intros ID:TEXT": TEXT is what sprite ID says (see getDialog) until the next map. */
   public static void parseIntros(String s) {
      int colon = s.indexOf(':');
      // "<r>intros " is 10 characters, so the id runs from there to the colon.
      Integer id = new Integer(Integer.parseInt(s.substring(10, colon).trim()));
      int i = intros.indexOf(id);
      if(i >= 0) {
         // Removing twice at i takes out the id and its text, so a later intro for the same id
         // replaces the earlier one.
         intros.removeElementAt(i);
         intros.removeElementAt(i);
      }

      intros.addElement(id);
      intros.addElement(s.substring(colon + 1));
   }

   public static GlyphPainter getPainter(String name) {
      return lookup(name);
   }

   /** The painter of c/NAME.chj, loaded once; null when there is none. */
   public static GlyphPainter lookup(String name) {
      Object painter;
      if((painter = painters.get(name)) == null) {
         if((painter = AppContext.loadAnimation(name)) == null) {
            // "" marks a missing painter, so the file is not tried again until reset.
            painter = "";
         }

         painters.put(name, painter);
      }

      return painter instanceof GlyphPainter ? (GlyphPainter)painter : null;
   }
}
