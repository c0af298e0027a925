/*
 * A fixed 128x160 full-screen canvas that holds the client's shared static state and runs its one
 * frame loop. The constructor builds the back buffer and starts a thread on run(). run() shows a
 * splash image, loads masked data files and the saved settings, then repeats a cycle of about 100
 * ms: it passes lastKey and the messages vector to menuPanel and currentScene, draws both into
 * backGraphics, and has paint copy that buffer to the screen. Outgoing text goes through
 * enqueueCommand into sendQueue, and a ProxyThread is started only when a host section can be
 * parsed from the "newproxy" setting. Key events reach lastKey through the ___key methods, which
 * the frame loop then reads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import misc.SafeKeyPresser;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * All state other than the frame result, the sprite list and the tokenizer is static, so every
 * scene and helper reads and writes the same fields; Runnable supplies the frame-loop thread that
 * the constructor starts.
 */
public final class AppContext extends Canvas implements Runnable, PublicKeys {

   static {
      // The tag "bm" passed here is the same one used when opening the record store and reading
      // resources.
      CalraRel.classLoaded("bm");
   }

   public static AppContext instance;
   public static Displayable currentDisplayable;
   public static Font font;
   public static int fontHeight;
   public static Image backBuffer;
   public static Graphics backGraphics;
   public static int screenWidth;
   public static int screenHeight;
   public static int confirmTextWidth;
   /**
    * Incremented once per frame by run(); ___keyPressed ignores keys while it is still zero.
    */
   public static volatile int frameCount;
   public static FakeMIDlet midlet;
   public static FakeDisplay display;
   public static String serverAddress;
   public static int listIndex;
   public static Vector messages = new Vector();
   public static Vector sendQueue = new Vector();
   /**
    * -1000 means no pending key. ___keyPressed sets it, and each frame it is replaced by the
    * return values of the handleKey calls.
    */
   public static volatile int lastKey;
   public static volatile boolean keyHeld;
   // alternating name / data pairs, most recently used at the end
   public static Vector byteCache = new Vector();
   public static Renderable currentScene;
   public static TextUtil menuPanel;
   public static String sessionId = "";
   public static ProxyThread proxyThread;
   public static Random random;
   /**
    * While true, ___keyPressed drops key presses.
    */
   public static volatile boolean inputLocked;
   /**
    * Holds strings that carry "(g:" followed by a one-character priority, ordered by
    * pushByPriority.
    */
   public static Stack commandStack;
   // alternating key / value pairs
   public static Vector settings;
   /**
    * -1 hides the progress bar and is the only range in which keys are accepted; 1 to 82 makes the
    * bar cycle; 201 to 282 fills it once and then holds it full.
    */
   public static int toastTimer = -1;
   /**
    * Maps an image name to the image loaded from "/csys/<name>.dat", so each file is decoded at
    * most once.
    */
   public static Hashtable imageCache;
   public static String[] itemNames;
   public static String[] monsterNames;
   public static String[] mapNames;
   /**
    * Replaced by the "setting" value at startup; the login text under the progress bar is drawn
    * only when this is above 1.
    */
   public static int settingLevel = 2;
   public static boolean awaitingMap;
   public static byte labelMode;
   public static boolean autoMode;
   public static String cacheKey;
   public static byte[] cacheValue;
   /**
    * Reset to 0 each frame. A non-zero result from the scene's processVector skips the scene's key
    * handling and menuPanel's message processing for that frame.
    */
   public byte actionResult;
   public Vector sprites;
   public static volatile long tickCounter = 1L;
   public static String[] hostNames;
   public static String[] skinNames;
   public static boolean inStory;
   public static Vector notifications = new Vector();
   public static int sessionState = 0;
   public static String extraParams;
   /**
    * Counted down one per frame while the progress bar shows, and forced to -1 when the bar is
    * hidden; values above 600 select the retry text.
    */
   public static int loginCounter;
   /**
    * The first three characters of getVersionString(null), taken at startup.
    */
   public static String versionPrefix;
   public static LoginScene loginScene;
   /**
    * Text, read position and delimiter used by initTokenizer, nextToken and nextInt; they are per
    * instance, unlike the rest of the state.
    */
   private String tokenSource;
   private int tokenPos;
   private String tokenDelimiter;


   /**
    * Every field the frame thread reads is set before the thread starts on the constructor's last
    * line.
    */
   public AppContext(FakeMIDlet midlet, FakeDisplay display) {
      this.setFullScreenMode(true);
      AppContext.midlet = midlet;
      AppContext.display = display;
      instance = this;
      currentDisplayable = this;
      font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fontHeight = font.getHeight();
      // The logical screen is fixed at 128x160 whatever the real canvas size, and the back buffer
      // matches it, so paint copies it unscaled from the top-left corner.
      screenWidth = 128;
      screenHeight = 160;
      // Width of a fixed two-character label in the small font.
      confirmTextWidth = font.stringWidth("\u786e\u5b9a");
      backBuffer = Image.createImage(screenWidth, screenHeight);
      backGraphics = backBuffer.getGraphics();
      backGraphics.setFont(font);
      imageCache = new Hashtable();
      // These replace the vectors built by the static initializers, so each construction starts
      // with empty queues and settings.
      sendQueue = new Vector();
      settings = new Vector();
      commandStack = new Stack();
      random = new Random();
      this.sprites = new Vector();
      // Sets lastKey to the no-key value so the first frame does not act on a stale key.
      lastKey = -1000;
      labelMode = 3;
      (new Thread(this)).start();
   }

   /**
    * Keypad digits 2, 4, 5, 6 and 8 become UP, LEFT, FIRE, RIGHT and DOWN; for example KEY_NUM5
    * gives FIRE. Other codes go through getGameAction, and any exception (instance not yet set, or
    * a code the canvas rejects) gives -1.
    */
   public static int mapKeyCode(int keyCode) {
      try {
         switch(keyCode) {
         case Canvas.KEY_NUM2:
            return Canvas.UP;
         case Canvas.KEY_NUM4:
            return Canvas.LEFT;
         case Canvas.KEY_NUM5:
            return Canvas.FIRE;
         case Canvas.KEY_NUM6:
            return Canvas.RIGHT;
         case Canvas.KEY_NUM8:
            return Canvas.DOWN;
         default:
            return instance.getGameAction(keyCode);
         }
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Only copies the finished back buffer; all drawing happens on the frame thread through
    * backGraphics.
    */
   public final void paint(Graphics g) {
      if(backBuffer != null) {
         g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Each event starts its own thread with a SafeKeyPresser, passing 0 here, 1 for repeats and 2
    * for releases.
    */
   protected void keyPressed(int keyCode) {
      (new Thread(new SafeKeyPresser(this, keyCode, 0))).start();
   }

   protected void keyReleased(int keyCode) {
      (new Thread(new SafeKeyPresser(this, keyCode, 2))).start();
   }

   public static void showDisplayable(Displayable d) {
      display.setCurrent(d);
      currentDisplayable = d;
   }

   /**
    * Writes every setting as a UTF-8 "key:value" line ending in a newline byte into one record of
    * store "kop"; for pairs a=1 and b=2 the record holds "a:1\nb:2\n". It returns true on success
    * and false on any exception, and the store is closed in both cases.
    */
   public static boolean saveSettings() {
      RecordStore store = null;

      boolean result;
      try {
         store = CalraRel.openRecordStore("kop", true, "bm");
         byte[] data = new byte[0];

         // Settings are stored as alternating key and value strings, so i steps by 2 and i + 1 is
         // the value.
         for(int i = 0; i < settings.size(); i += 2) {
            String entry = (new StringBuffer()).append((String)settings.elementAt(i)).append(":").append((String)settings.elementAt(i + 1)).toString();
            byte[] bytes = entry.getBytes("UTF-8");
            // One extra byte for the newline that ends the entry.
            byte[] grown = new byte[data.length + bytes.length + 1];
            System.arraycopy(data, 0, grown, 0, data.length);
            System.arraycopy(bytes, 0, grown, data.length, bytes.length);
            grown[grown.length - 1] = 10;
            data = grown;
         }

         // The first save adds the record; later saves overwrite record ID 1, the ID RMS gives the
         // first record of a new store.
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         return true;
      } catch (Exception e) {
         e.printStackTrace();
         result = false;
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            ;
         }

      }

      return result;
   }

   /**
    * Parses the record that saveSettings writes, line by line, and puts each line through
    * putSetting, so keys already present get the stored value and new ones are appended. Empty
    * lines are skipped, text after the last newline is never read, and a line with no colon makes
    * substring throw, which ends the load at that line.
    */
   public static void loadSettings() {
      RecordStore store = null;
      if(settings == null) {
         settings = new Vector();
      }

      try {
         store = CalraRel.openRecordStore("kop", true, "bm");
         if(store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            int lineStart = 0;

            for(int i = 0; i < record.length; ++i) {
               if(record[i] == 10) {
                  if(i > lineStart) {
                     byte[] line = new byte[i - lineStart];
                     System.arraycopy(record, lineStart, line, 0, line.length);
                     String entry = new String(line, "UTF-8");
                     // Splits at the first colon only, so "a:b:c" gives key "a" and value "b:c";
                     // keys cannot contain a colon, values can.
                     int separator = entry.indexOf(":");
                     putSetting(entry.substring(0, separator), entry.substring(separator + 1));
                  }

                  lineStart = i + 1;
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if(store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
            ;
         }

      }

   }

   /**
    * Linear scan over the even (key) slots; returns null when the key is absent, and s must not be
    * null.
    */
   public static String getSetting(String s) {
      for(int i = 0; i < settings.size(); i += 2) {
         if(s.equals(settings.elementAt(i))) {
            return (String)settings.elementAt(i + 1);
         }
      }

      return null;
   }

   /**
    * An existing key keeps its position and only its value changes; a new key is appended as a
    * key/value pair.
    */
   public static void putSetting(String key, String value) {
      for(int i = 0; i < settings.size(); i += 2) {
         if(key.equals(settings.elementAt(i))) {
            settings.setElementAt(value, i + 1);
            return;
         }
      }

      settings.addElement(key);
      settings.addElement(value);
   }

   /**
    * Reads the whole resource in 128-byte chunks; any exception, such as a failed open or read,
    * gives null instead of a partial result.
    */
   public static byte[] readResource(String name) {
      InputStream in = null;
      try {
         byte[] buffer = new byte[128];
         in = CalraRel.getResourceAsStream(instance.getClass(), name, "bm");
         ByteArrayOutputStream out = new ByteArrayOutputStream();

         int read;
         while((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
         }

         return out.toByteArray();
      } catch (Exception e) {
         return null;
      } finally {
         if(in != null) {
            try {
               in.close();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Unmasks list.dat and splits it on newline bytes. Each empty line closes a section: section 0
    * fills itemNames, 1 monsterNames, 2 mapNames, and 3 is read as alternating key and value lines
    * for putSetting. Lines after the last empty line, and any section past 3, are discarded. For
    * "a\nb\n\nc\n\n" the result is itemNames {a, b} and monsterNames {c}. Exceptions propagate to
    * run, which then stops before the frame loop.
    */
   private static void loadDataFiles() throws Exception {
      byte[] data = readResource("/csys/list.dat");
      // The key is the low byte of the file length; a 300-byte file is unmasked with 44.
      xorMaskBytes(data, (byte)(data.length & 255));
      int pos = 0;
      Vector lines = new Vector();
      int section = 0;

      while(pos < data.length) {
         int end;
         for(end = pos; end < data.length && data[end] != 10; ++end) {
            ;
         }

         // end == pos means the byte at pos is itself a newline, so the line is empty.
         if(end == pos) {
            // an empty line ends the current section
            ++pos;
            if(section == 0) {
               itemNames = new String[lines.size()];
               lines.copyInto(itemNames);
            } else if(section == 1) {
               monsterNames = new String[lines.size()];
               lines.copyInto(monsterNames);
            } else if(section == 2) {
               mapNames = new String[lines.size()];
               lines.copyInto(mapNames);
            } else if(section == 3) {
               // An odd number of lines in this section makes elementAt(i + 1) throw.
               for(int i = 0; i < lines.size(); i += 2) {
                  putSetting((String)lines.elementAt(i), (String)lines.elementAt(i + 1));
               }
            }

            lines.removeAllElements();
            ++section;
         } else {
            byte[] line = new byte[end - pos];
            System.arraycopy(data, pos, line, 0, line.length);
            lines.addElement(new String(line, "UTF-8"));
            pos = end + 1;
         }
      }

   }

   /**
    * Same masking scheme as list.dat: the path is "/csys/<name>.dat", unmasked with its length
    * byte, then decoded; any failure gives null.
    */
   public static Image loadImage(String name) {
      try {
         byte[] data = readResource((new StringBuffer()).append("/csys/").append(name).append(".dat").toString());
         xorMaskBytes(data, (byte)(data.length & 255));
         return Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         return null;
      }
   }

   private static Image getCachedImage(String s) {
      Image image;
      if((image = (Image)imageCache.get(s)) == null) {
         image = loadImage(s);
         imageCache.put(s, image);
      }

      return image;
   }

   /**
    * Searches from the newest pair backward; a hit moves the pair to the end so it becomes the
    * most recent. For [a, A, b, B], looking up "a" leaves [b, B, a, A] and returns A; a miss
    * returns null and changes nothing.
    */
   public static byte[] getCachedBytes(String key) {
      for(int i = byteCache.size() - 2; i >= 0; i -= 2) {
         if(key.equals((String)byteCache.elementAt(i))) {
            byte[] data = (byte[])byteCache.elementAt(i + 1);
            String name = (String)byteCache.elementAt(i);
            // The value is removed before the name so that index i still points at the name.
            byteCache.removeElementAt(i + 1);
            byteCache.removeElementAt(i);
            byteCache.addElement(name);
            byteCache.addElement(data);
            return data;
         }
      }

      return null;
   }

   /**
    * Stores cacheKey/cacheValue, which the caller must set first, in byteCache and reports the
    * cached names to the server as "#maps <limit> <names>", with limit taken from "#maps" or
    * defaulting to "60". An existing name keeps its slot and gets the new data; a new name is
    * appended. Both fields are cleared afterwards.
    */
   public static void saveMapCache() {
      // More than 16 elements means more than eight pairs, so the oldest pair at the front is
      // dropped before the new entry is added.
      if(byteCache.size() > 16) {
         byteCache.removeElementAt(1);
         byteCache.removeElementAt(0);
      }

      StringBuffer names = new StringBuffer();
      boolean found = false;

      for(int i = 0; i < byteCache.size(); i += 2) {
         String name;
         if((name = (String)byteCache.elementAt(i)).equals(cacheKey)) {
            found = true;
            byteCache.setElementAt(cacheValue, i + 1);
         }

         // Every existing name is followed by a comma; a newly added key is appended without one.
         names.append(name);
         names.append(",");
      }

      if(!found) {
         byteCache.addElement(cacheKey);
         byteCache.addElement(cacheValue);
         names.append(cacheKey);
      }

      String limit;
      if((limit = getSetting("#maps")) == null) {
         limit = "60";
      }

      // The command starts with '#', so enqueueCommand sends it unchanged.
      enqueueCommand((new StringBuffer()).append("#maps ").append(limit).append(" ").append(names.toString()).toString());
      cacheKey = null;
      cacheValue = null;
   }

   /**
    * The "ico" sheet is a grid nine icons wide of 16x16 cells. Clipping to one cell and shifting
    * the sheet puts the chosen cell at (x, y): index 11 is column 2, row 1, so the sheet is drawn
    * at (x-32, y-16).
    */
   public final void drawIcon(Graphics g, int x, int y, int iconIndex) {
      g.setClip(x, y, 16, 16);
      g.drawImage(getCachedImage("ico"), x - iconIndex % 9 * 16, y - iconIndex / 9 * 16, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * "si" is a single row of 9x9 icons, so only the x offset changes with the index.
    */
   public final void drawSmallIcon(Graphics g, int x, int y, int iconIndex) {
      g.setClip(x, y, 9, 9);
      g.drawImage(getCachedImage("si"), x - iconIndex * 9, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * The top 9-pixel row of "jd" is the 86x9 frame. The fill is the image band starting 9 pixels
    * down, drawn 2 pixels inside and clipped to percent pixels wide; shifting it by percent-17
    * makes the fill's right end move with the value. The 82-pixel inner width matches the largest
    * value run() passes, 282 % 100.
    */
   private void drawProgressBar(Graphics g, int x, int y, int percent) {
      g.setClip(x, y, 86, 9);
      g.drawImage(getCachedImage("jd"), x, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(x + 2, y + 2, percent, 5);
      g.drawImage(getCachedImage("jd"), x + 2 + percent - 17, y - 9 + 2, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Uses the "comm" image as background. When both labels are given and both is true, one
    * full-width bar holds them at the left and right edges. Otherwise each non-null label gets a
    * tab sized to its text width plus a 5-pixel end cap cut from the image's right edge.
    */
   public final void drawBottomBar(Graphics g, String left, String right, boolean both) {
      Image image = getCachedImage("comm");
      g.setColor(5249536);
      int width;
      if(left != null && right != null && both) {
         g.setClip(0, screenHeight - 22, screenWidth, 22);
         g.drawImage(image, 0, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
         g.drawString(left, 3, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
         g.drawString(right, screenWidth - 3, screenHeight - 18, Graphics.TOP | Graphics.RIGHT);
      } else {
         if(left != null) {
            width = font.stringWidth(left);
            g.setClip(0, screenHeight - 22, width + 5, 22);
            g.drawImage(image, 0, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
            // Drawing the image with its right edge at width + 10 shows only its last 5 columns in
            // this 5-pixel clip, closing the tab.
            g.setClip(width + 5, screenHeight - 22, 5, 22);
            g.drawImage(image, width + 10 - image.getWidth(), screenHeight - 22, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, screenHeight - 22, width + 5, 20);
            g.drawString(left, 5, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
         }

         if(right != null) {
            width = font.stringWidth(right);
            g.setClip(screenWidth - width - 10, screenHeight - 22, width + 5, 22);
            g.drawImage(image, screenWidth - width - 10, screenHeight - 22, Graphics.TOP | Graphics.LEFT);
            g.setClip(screenWidth - 5, screenHeight - 22, 5, 22);
            g.drawImage(image, screenWidth - image.getWidth(), screenHeight - 22, Graphics.TOP | Graphics.LEFT);
            g.setClip(screenWidth - width - 5, screenHeight - 22, width + 5, 20);
            g.drawString(right, screenWidth - width - 5, screenHeight - 18, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   /**
    * Fills the area in 32-pixel bands, each showing image rows 2 to 33 because the image is drawn
    * 2 pixels above the band; a final band covers h % 32. For h = 70 there are two full bands and
    * one 6-pixel band.
    */
   public final void drawTiledImage(Graphics g, String name, int x, int y, int w, int h) {
      int tiles = h / 32;

      int i;
      for(i = 0; i < tiles; ++i) {
         g.setClip(x, y, w, 32);
         g.drawImage(getCachedImage(name), x, y - 2, Graphics.TOP | Graphics.LEFT);
         y += 32;
      }

      if(h % 32 != 0) {
         g.setClip(x, y, w, h % 32);
         g.drawImage(getCachedImage(name), x, y - 2, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Same banding as drawTiledImage, but "ba" is centered horizontally and each band shows its top
    * 32 rows.
    */
   public final void drawBackgroundTiles(Graphics g, int x, int y, int w, int h) {
      int tilesV = h / 32;

      for(int i = 0; i < tilesV; ++i) {
         g.setClip(x, y, w, 32);
         g.drawImage(getCachedImage("ba"), x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
         y += 32;
      }

      if(h % 32 != 0) {
         g.setClip(x, y, w, h % 32);
         g.drawImage(getCachedImage("ba"), x + w / 2, y, Graphics.HCENTER | Graphics.TOP);
      }

   }

   public final void drawFrameBackground(Graphics g, int x, int y) {
      g.setClip(x, y, 144, 98);
      g.drawImage(getCachedImage("fback"), x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawMenuFrame(Graphics g, int x, int y) {
      g.setClip(x, y, 80, 151);
      g.drawImage(getCachedImage("fmenu"), x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Covers the screen with 48x48 tiles of "b2"; at 128x160 that is 3 columns (x 0, 48, 96) and 4
    * rows (y 0, 48, 96, 144), with the last row and column clipped by the canvas.
    */
   public final void drawTiledBackground(Graphics g) {
      Image image = getCachedImage("b2");

      for(int row = 0; row < screenHeight / 48 + 1; ++row) {
         int y;
         if((y = row * 48) >= screenHeight) {
            break;
         }

         for(int col = 0; col < screenWidth / 48 + 1; ++col) {
            int x;
            if((x = col * 48) >= screenWidth) {
               break;
            }

            g.setClip(x, y, 48, 48);
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   /**
    * "num" holds 7x9 glyphs: digits 0 to 9 in columns 0 to 9, '-' in column 10, and '+' and ':'
    * both in column 11, while style picks the 9-pixel row. Any other character draws nothing but
    * still advances 7 pixels; for "12" the '1' cell is shown by drawing the strip at x-7.
    */
   public final void drawNumber(Graphics g, int x, int y, String text, int style) {
      Image image = getCachedImage("num");

      for(int i = 0; i < text.length(); ++i) {
         char c = text.charAt(i);
         g.setClip(x, y, 7, 9);
         if(c >= 48 && c <= 57) {
            g.drawImage(image, x - 7 * (c - 48), y - 9 * style, Graphics.TOP | Graphics.LEFT);
         } else if(c == 45) {
            g.drawImage(image, x - 70, y - 9 * style, Graphics.TOP | Graphics.LEFT);
         } else if(c == 43) {
            g.drawImage(image, x - 77, y - 9 * style, Graphics.TOP | Graphics.LEFT);
         } else if(c == 58) {
            g.drawImage(image, x - 77, y - 9 * style, Graphics.TOP | Graphics.LEFT);
         }

         x += 7;
      }

   }

   /**
    * Clips to a full-width band one font height tall at y; null text draws nothing.
    */
   public static void drawTextLine(Graphics g, int x, int y, String text, int color, int anchor) {
      if(text != null) {
         g.setClip(0, y, screenWidth, fontHeight);
         g.setColor(color);
         g.drawString(text, x, y, anchor);
      }

   }

   /**
    * Top and bottom edges come from "heng", centered and clipped 5 pixels in from each side; the
    * bottom one is drawn 12 pixels above y2 so that its lower band shows. Side edges come from
    * "shu", the right one drawn at x2-10 so that its columns 5 to 9 land in the 5-pixel clip.
    */
   public final void drawBorder(Graphics g, int x1, int y1, int x2, int y2) {
      Image hengImg = getCachedImage("heng");
      g.setClip(x1 + 5, y1, x2 - x1 - 8, 6);
      g.drawImage(hengImg, x1 + (x2 - x1) / 2, y1, Graphics.HCENTER | Graphics.TOP);
      g.setClip(x1 + 5, y2 - 6, x2 - x1 - 8, 6);
      g.drawImage(hengImg, x1 + (x2 - x1) / 2, y2 - 12, Graphics.HCENTER | Graphics.TOP);
      Image shuImg = getCachedImage("shu");
      g.setClip(x1, y1, 5, y2 - y1);
      g.drawImage(shuImg, x1, y1, Graphics.TOP | Graphics.LEFT);
      g.setClip(x2 - 5, y1, 5, y2 - y1);
      g.drawImage(shuImg, x2 - 10, y1, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Draws nothing when SpriteRegistry has no entry for the name.
    */
   public static void drawSprite(Graphics g, int x, int y, String name) {
      GlyphPainter anim;
      if((anim = SpriteRegistry.lookup(name)) != null) {
         anim.draw(g, x, y, 24);
      }

   }

   // Reads the "s" (skin) and "h" (host) entries of the section that follows keyPrefix.
   private boolean parseHostSection(String input, String keyPrefix) {
      // The marker always ends with '_', so a prefix "#x" and "#x_" match the same text.
      String marker = keyPrefix.endsWith("_")?keyPrefix:(new StringBuffer()).append(keyPrefix).append("_").toString();
      int start;
      if((start = input.indexOf(marker)) < 0) {
         return false;
      } else {
         int end;
         // Searching from start + 2 keeps the marker's own first character, which is '#' in the
         // prefix built by enqueueCommand, from being taken as the section's end; the section
         // otherwise runs to the end of the input.
         if((end = input.indexOf("#", start + 2)) < 0) {
            end = input.length();
         }

         String section = input.substring(start + marker.length(), end);
         Vector skins = new Vector();
         Vector hosts = new Vector();
         this.initTokenizer(section, 0, "|");

         String token;
         // Tokens are '|'-separated; a leading 's' adds a skin name, 'h' a host, and anything else
         // is ignored. nextToken returns null for an empty field, so "sA|hB||hC" yields skin A and
         // host B only.
         while((token = this.nextToken()) != null) {
            char type = token.charAt(0);
            String value = token.substring(1);
            if(type == 115) {
               skins.addElement(value);
            } else if(type == 104) {
               hosts.addElement(value);
            }
         }

         hostNames = new String[hosts.size()];
         hosts.copyInto(hostNames);
         skinNames = new String[skins.size()];
         skins.copyInto(skinNames);
         return true;
      }
   }

   /**
    * The first character chooses the route. 27: the rest goes to messages and nothing is sent. 28:
    * a setting named by the rest is delivered to messages if it exists, otherwise "cache <name>"
    * is sent. '~' and '`': the rest is sent, with toastTimer 1 for a cycling bar or 201 for a bar
    * that fills once. Anything else: the whole text is sent and toastTimer is left alone. An empty
    * command throws.
    */
   public static void enqueueCommand(String command) {
      char prefix;
      if((prefix = command.charAt(0)) == 27) {
         if(command.length() > 1) {
            messages.addElement(command.substring(1));
         }

      } else {
         String value;
         if(prefix == 28) {
            if((value = getSetting(command.substring(1))) != null) {
               messages.addElement(value);
               // The answer was local, so nothing was queued and no proxy is needed.
               return;
            }

            sendQueue.addElement((new StringBuffer()).append("cache ").append(command.substring(1)).toString());
            toastTimer = 1;
         } else if(prefix == 126) {
            sendQueue.addElement(command.substring(1));
            toastTimer = 1;
         } else if(prefix == 96) {
            sendQueue.addElement(command.substring(1));
            toastTimer = 201;
         } else {
            sendQueue.addElement(command);
         }

         int start;
         // A proxy is started only if serverAddress has a '#' after its first character and the
         // part from that '#' names a section in "newproxy". Otherwise the whole queue is dropped
         // and the bar hidden.
         if(proxyThread == null && sendQueue.size() > 0) {
            value = getSetting("newproxy");
            if(serverAddress != null && (start = serverAddress.indexOf("#")) > 0) {
               String section = serverAddress.substring(start);
               if(instance.parseHostSection(value, section)) {
                  proxyThread = new ProxyThread();
                  proxyThread.start();
               } else {
                  sendQueue.removeAllElements();
                  toastTimer = -1;
               }
            } else {
               sendQueue.removeAllElements();
               toastTimer = -1;
            }
         }
      }
   }

   /**
    * Startup order matters: data files are loaded before the saved settings, so stored values
    * override the section-3 defaults in list.dat, and both come before the version and "setting"
    * values are read. Without a "usr" setting a welcome message is queued for menuPanel instead of
    * creating the login scene.
    */
   public final void run() {
      try {
         Image splash = loadImage("first");
         backGraphics.drawImage(splash, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
         this.repaint();
         this.serviceRepaints();
         Thread.sleep(1000L);
         loadDataFiles();
         loadSettings();
         versionPrefix = getVersionString(null).substring(0, 3);
         String level;
         if((level = getSetting("setting")) != null) {
            // A value that is not a number throws here and ends the thread before the frame loop.
            settingLevel = Integer.parseInt(level);
         }

         menuPanel = new TextUtil();
         if(getSetting("usr") == null) {
            messages.addElement("<pmg(i)(c:[1]进入|[0]退出)(x:\u001b<rule)>\u001d{chat}欢迎进入《海贼王》网络游戏。\u001a  《玩家守则》已于海贼王官网\u001b1http://www.game.example\u001ba公布，进入游戏后即被默认阅读并同意此守则，请自觉遵守。\u001a\u001b1  每周一上午\u001b9为例行停机维护时间，如果无法登陆，请换个时间再试。");
         } else {
            loginScene = new LoginScene();
            currentScene = loginScene;
         }

         while(true) {
            ++frameCount;
            long frameStart = System.currentTimeMillis();
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            this.actionResult = 0;
            // menuPanel sees the key first; its return value replaces lastKey and is what the
            // scene then receives.
            if(lastKey != -1000) {
               lastKey = menuPanel.handleKey(lastKey);
            }

            if(currentScene != null) {
               this.actionResult = currentScene.processVector(messages);
               if(this.actionResult == 0) {
                  lastKey = currentScene.handleKey(lastKey);
               }
            }

            if(this.actionResult == 0) {
               menuPanel.processVector(messages);
            }

            // The scene is drawn first so that menuPanel appears on top of it.
            if(currentScene != null) {
               currentScene.draw(backGraphics);
            }

            menuPanel.draw(backGraphics);
            // The bar width is toastTimer % 100, stepping by 3 each frame: from 1 it runs 1, 4, …
            // 82 and wraps back to 1; from 201 it climbs to 282 and stays there.
            if(toastTimer > 0) {
               this.drawProgressBar(backGraphics, screenWidth / 2 - 44, screenHeight * 3 / 4, toastTimer % 100);
               toastTimer += 3;
               if(toastTimer > 200) {
                  if(toastTimer > 282) {
                     toastTimer = 282;
                  }
               } else if(toastTimer > 82) {
                  toastTimer = 1;
               }

               if(loginCounter >= 0 && settingLevel > 1) {
                  String text = null;
                  if(loginCounter > 600) {
                     text = "再次尝试登录！";
                  } else if(loginCounter >= 0) {
                     // loginCounter * 100 / 1000 is loginCounter / 10, so 350 shows 35.
                     text = (new StringBuffer()).append("登录中....").append(loginCounter * 100 / 1000).toString();
                  }

                  drawOutlinedText(backGraphics, screenWidth / 2, screenHeight * 3 / 4 + 6, text, Graphics.HCENTER | Graphics.TOP);
                  if(loginCounter > 0) {
                     --loginCounter;
                  }
               }
            } else {
               // With the bar hidden, -1 turns off the login text until something sets
               // loginCounter again.
               loginCounter = -1;
            }

            this.repaint();
            this.serviceRepaints();
            long elapsed;
            // Frames are paced to 100 ms; an overrunning frame still sleeps 10 ms so the key
            // threads get time.
            if((elapsed = System.currentTimeMillis() - frameStart) < 100L) {
               Thread.sleep(100L - elapsed);
            } else {
               Thread.sleep(10L);
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static void sendLogin() {
      proxyThread = null;
      menuPanel.connected = false;
      menuPanel.state = 0;
      byteCache.removeAllElements();
      menuPanel.busy = false;
      menuPanel.entries.removeAllElements();
      menuPanel.activeHandler = null;
      String usr = getSetting("usr");
      String pwd = getSetting("pwd");
      String version = getVersionString(null);
      String clientInfo = (new StringBuffer()).append(version).append(".").append(getSetting("ver")).append("\u001d").append(ChatPanel.currentChannel).toString();
      String credentials = "new";
      if(usr != null && pwd != null) {
         credentials = (new StringBuffer()).append(usr).append("\u001f").append(pwd).append("\u001eds").toString();
      }

      if(extraParams != null) {
         clientInfo = (new StringBuffer()).append(clientInfo).append("|").append(extraParams).toString();
      }

      String request = (new StringBuffer()).append(credentials).append("\n").append(clientInfo).toString();
      String limit;
      if((limit = getSetting("#maps")) == null) {
         limit = "60";
      }

      request = (new StringBuffer()).append(request).append("\n#maps ").append(limit).append("\n#chs").toString();
      sessionId = "";
      listIndex = 0;
      enqueueCommand(request);
      toastTimer = 1;
   }

   /**
    * Unmasks and trims ver.dat and puts the "uaver" setting (updated first when newVersion is
    * given) in place of the fifth dot-separated field. "a.b.c.d.e.f" with uaver "9" gives
    * "a.b.c.d.9.f"; with only four dots everything after the fourth is replaced, and with fewer
    * the value is appended after a dot.
    */
   public static String getVersionString(String newVersion) {
      byte[] data = readResource("/csys/ver.dat");
      xorMaskBytes(data, (byte)(data.length & 255));
      String result;
      String base = (result = new String(data)).trim();
      int dots = 0;
      int fourthDot = -1;
      int fifthDot = -1;

      for(int i = 0; i < base.length(); ++i) {
         if(base.charAt(i) == 46) {
            if(++dots == 4) {
               fourthDot = i;
            }

            if(dots == 5) {
               fifthDot = i;
               break;
            }
         }
      }

      if(newVersion != null) {
         putSetting("uaver", newVersion);
      }

      String theVersion = getSetting("uaver");
      if(fourthDot > 0 && fifthDot > 0) {
         result = (new StringBuffer()).append(base.substring(0, fourthDot)).append(".").append(theVersion).append(base.substring(fifthDot)).toString();
      } else if(fourthDot > 0 && fifthDot < 0) {
         result = (new StringBuffer()).append(base.substring(0, fourthDot)).append(".").append(theVersion).toString();
      } else {
         result = (new StringBuffer()).append(base).append(".").append(theVersion).toString();
      }

      return result;
   }

   // Each byte is XORed with the previous encoded byte; the first one with the length.
   public static byte[] chainXorBytes(byte[] data) {
      // For bytes [5, 7] the key is 2: 5^2 = 7, then 7^7 = 0, giving [7, 0]; xorMaskBytes(data, 2)
      // turns that back into [5, 7].
      byte key = (byte)(data.length & 255);
      for(int i = 0; i < data.length; ++i) {
         data[i] = (byte)(data[i] ^ key);
         key = data[i];
      }

      return data;
   }

   // Reverses the chained XOR applied by chainXorBytes.
   public static void xorMaskBytes(byte[] data, byte key)
   {
      int i;
      // Runs from the end so that each byte is XORed with its predecessor while that predecessor
      // is still encoded.
      for (i = data.length - 1; i > 0; --i) {
         data[i] = (byte) (data[i] ^ data[i - 1]);
      }

      if (data.length > 0) {
         data[0] = (byte) (data[0] ^ key);
      }

   }

   /**
    * Each stacked string must contain "(g:" followed by its priority character. Priority 'a'
    * clears the stack. Otherwise a higher priority is pushed on top, an equal one replaces the
    * top, and a lower one pops the top and compares again, being pushed once the stack is empty.
    * Without "(g:" in the top string, indexOf gives -1 and the character at index 2 is read
    * instead.
    */
   public static void pushByPriority(String msg, char priority) {
      if(commandStack.empty()) {
         commandStack.addElement(msg);
      } else if(priority == 97) {
         commandStack.removeAllElements();
         commandStack.addElement(msg);
      } else {
         char topPriority;
         do {
            String top;
            int index = (top = (String)commandStack.peek()).indexOf("(g:") + 3;
            topPriority = top.charAt(index);
            if(priority > topPriority) {
               commandStack.push(msg);
            } else if(priority == topPriority) {
               commandStack.pop();
               commandStack.push(msg);
            } else {
               commandStack.pop();
               if(commandStack.empty()) {
                  commandStack.push(msg);
                  break;
               }
            }
         } while(priority < topPriority);

      }
   }

   /**
    * Reads "c/<s>.chj" and hands the bytes to GlyphPainter without unmasking; an unreadable file
    * gives null.
    */
   public static GlyphPainter loadAnimation(String s) {
      byte[] data;
      if((data = readResource((new StringBuffer()).append("c/").append(s).append(".chj").toString())) != null) {
         return new GlyphPainter(data, s);
      } else {
         return null;
      }
   }

   /**
    * Returns the text up to the next delimiter, which is taken as one character since the position
    * skips only one past it. Adjacent delimiters return null but still advance, so null does not
    * always mean the end: "a||b" gives "a", null, "b", then null for good because the position
    * moves past the end.
    */
   public final String nextToken() {
      int index = this.tokenSource.indexOf(this.tokenDelimiter, this.tokenPos);
      String token = null;
      if(index == this.tokenPos) {
         this.tokenPos = index + 1;
      } else if(index > this.tokenPos) {
         token = this.tokenSource.substring(this.tokenPos, index);
         this.tokenPos = index + 1;
      } else if(this.tokenPos < this.tokenSource.length()) {
         token = this.tokenSource.substring(this.tokenPos);
         this.tokenPos = this.tokenSource.length() + 1;
      }

      return token;
   }

   /**
    * A missing or non-numeric token gives 0, the same as a real 0.
    */
   public final int nextInt() {
      try {
         return Integer.parseInt(this.nextToken());
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Must be called before nextToken or nextInt; startPos lets parsing begin partway into the
    * text.
    */
   public final void initTokenizer(String text, int startPos, String delimiter) {
      this.tokenSource = text;
      this.tokenPos = startPos;
      this.tokenDelimiter = delimiter;
   }

   /**
    * Four black copies offset by one pixel form the outline under the white text; the clip is
    * reset to the full screen first.
    */
   public static void drawOutlinedText(Graphics g, int x, int y, String text, int anchor) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);
      g.setColor(16777215);
      g.drawString(text, x, y, anchor);
   }

   public static void clearScreen(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Like drawBorder with 4-pixel "heng2"/"shu2" edges; the side clips stop one pixel short of the
    * top and bottom.
    */
   public final void drawSmallBorder(Graphics g, int x1, int y1, int x2, int y2) {
      Image hengImg = getCachedImage("heng2");
      g.setClip(x1 + 4, y1, x2 - x1 - 8, 4);
      g.drawImage(hengImg, x1 + (x2 - x1) / 2, y1, Graphics.HCENTER | Graphics.TOP);
      g.setClip(x1 + 4, y2 - 4, x2 - x1 - 8, 4);
      g.drawImage(hengImg, x1 + (x2 - x1) / 2, y2 - 4, Graphics.HCENTER | Graphics.TOP);
      Image shuImg = getCachedImage("shu2");
      g.setClip(x1, y1 + 1, 4, y2 - y1 - 2);
      g.drawImage(shuImg, x1, y1, Graphics.TOP | Graphics.LEFT);
      g.setClip(x2 - 4, y1 + 1, 4, y2 - y1 - 2);
      g.drawImage(shuImg, x2 - 4, y1, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Gives each static field that has an initializer its initial value again and repeats the
    * static block's classLoaded call.
    */
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("bm");
      messages = new Vector();
      sendQueue = new Vector();
      byteCache = new Vector();
      sessionId = "";
      toastTimer = -1;
      settingLevel = 2;
      tickCounter = 1L;
      notifications = new Vector();
      sessionState = 0;
   }

   /**
    * Repeats use mode 1; the matching ___keyRepeated adds no local handling.
    */
   protected void keyRepeated(int keyCode) {
      (new Thread(new SafeKeyPresser(this, keyCode, 1))).start();
   }

   /**
    * Only the latest accepted key is kept: a second press before the frame loop reads lastKey
    * replaces the first.
    */
   public void ___keyPressed(int keyCode) {
      if (!CalraRel.keyPressed(this, keyCode)) {
         // Keys are ignored before the first frame, while toastTimer is zero or more, and while
         // input is locked. CalraRel sees each key first and may consume it.
         if (toastTimer < 0 && frameCount > 0 && !inputLocked) {
            lastKey = keyCode;
            keyHeld = true;
         }

      }
   }

   public void ___keyReleased(int keyCode) {
      if (!CalraRel.keyReleased(this, keyCode)) {
         // Clears keyHeld on any release that CalraRel does not consume, whichever key it is.
         keyHeld = false;
      }
   }

   /**
    * Repeats that CalraRel does not consume are dropped and never reach lastKey.
    */
   public void ___keyRepeated(int keyCode) {
      if (!CalraRel.keyRepeated(this, keyCode)) {
         ;
      }
   }

   /**
    * Sets every static field to zero, null or false, including those with initializers: toastTimer
    * becomes 0 rather than -1, and lastKey 0 rather than the -1000 no-key value.
    */
   public static void staticSuperCleaningRoutine() {
      instance = null;
      currentDisplayable = null;
      font = null;
      fontHeight = 0;
      backBuffer = null;
      backGraphics = null;
      screenWidth = 0;
      screenHeight = 0;
      confirmTextWidth = 0;
      frameCount = 0;
      midlet = null;
      display = null;
      serverAddress = null;
      listIndex = 0;
      messages = null;
      sendQueue = null;
      lastKey = 0;
      keyHeld = false;
      byteCache = null;
      currentScene = null;
      menuPanel = null;
      sessionId = null;
      proxyThread = null;
      random = null;
      inputLocked = false;
      commandStack = null;
      settings = null;
      toastTimer = 0;
      imageCache = null;
      itemNames = null;
      monsterNames = null;
      mapNames = null;
      settingLevel = 0;
      awaitingMap = false;
      labelMode = 0;
      autoMode = false;
      cacheKey = null;
      cacheValue = null;
      tickCounter = 0L;
      hostNames = null;
      skinNames = null;
      inStory = false;
      notifications = null;
      sessionState = 0;
      extraParams = null;
      loginCounter = 0;
      versionPrefix = null;
      loginScene = null;
   }
}
