package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.GameServer;

/** The map scene on the stand-in server's map: loading, drawing, walking, talking, combat, packets. */
public class MapSceneTest {

   private GameServer server;
   private MapScene2 scene;

   @Before
   public void setUp() throws Exception {
      Device.init();
      // The canvas without its constructor, which would start the frame loop that eats messages.
      Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
      field.setAccessible(true);
      Object unsafe = field.get(null);
      // The statics the constructor would set are all filled below by hand, because the scene
      // reads them.
      AppContext.instance = (AppContext)unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, AppContext.class);
      AppContext.messages = new Vector();
      AppContext.sendQueue = new Vector();
      AppContext.settings = new Vector();
      AppContext.byteCache = new Vector();
      AppContext.commandStack = new java.util.Stack();
      AppContext.imageCache = new Hashtable();
      // A fixed seed keeps each run's random choices the same.
      AppContext.random = new Random(1);
      AppContext.sessionId = "";
      AppContext.toastTimer = -1;
      AppContext.inputLocked = false;
      AppContext.keyHeld = false;
      AppContext.labelMode = 3;
      AppContext.font = Font.getDefaultFont();
      AppContext.fontHeight = AppContext.font.getHeight();
      // The pixel checks below assume this 128x160 screen.
      AppContext.screenWidth = 128;
      AppContext.screenHeight = 160;
      AppContext.backBuffer = Image.createImage(128, 160);
      AppContext.backGraphics = AppContext.backBuffer.getGraphics();
      AppContext.menuPanel = new TextUtil();
      // a proxy that is never started: what is sent stays in sendQueue
      AppContext.proxyThread = new ProxyThread();
      server = new GameServer("stubs/server/replies.txt");
      scene = new MapScene2();
      AppContext.currentScene = scene;
   }

   @After
   public void tearDown() {
      AppContext.proxyThread = null;
      AppContext.currentScene = null;
   }

   /** One pass of AppContext.run's frame for the current scene, with key (-1000: none). */
   private static void frame(int key) {
      // As in the run loop, messages come first. A frame still busy with messages drops the key,
      // so key frames here follow a message-free frame.
      ++AppContext.frameCount;
      Renderable current = AppContext.currentScene;
      if(current.processVector(AppContext.messages) == 0) {
         current.handleKey(key);
      }

      current.draw(AppContext.backGraphics);
   }

   /** The server's replies to command, as ProxyThread hands them to the scene. */
   private void reply(String command) throws Exception {
      // readReply splits the server's framed bytes into AppContext.messages, as the proxy does.
      ProxyThread.readReply(server.answer(command));
   }

   private void login() throws Exception {
      reply("new");
      // Handling the "new" reply must ask for map 60's bytes.
      assertEquals(-1, scene.processVector(AppContext.messages));
      assertTrue(AppContext.sendQueue.contains("#map 60 t1.sj"));
      // ProxyThread's handling of the "#map" reply
      AppContext.cacheValue = server.answer("#map 60 t1.sj");
      AppContext.cacheKey = "t1.sj";
      frame(-1000);
      // This clears the login's sends, so each test sees only its own.
      AppContext.sendQueue.removeAllElements();
   }

   private SpriteRegistry sprite(int id) {
      for(int i = 0; i < scene.sprites.size(); i++) {
         SpriteRegistry s = (SpriteRegistry)scene.sprites.elementAt(i);
         if(s.spriteId == id) {
            return s;
         }
      }

      return null;
   }

   private static int rgb(int x, int y) {
      int[] pixel = new int[1];
      AppContext.backBuffer.getRGB(pixel, 0, 1, x, y, 1, 1);
      return pixel[0] & 0xffffff;
   }

   /** Packet 7: sprite id stands at (col, row) facing down. */
   private static byte[] place(int id, int col, int row) {
      // {0, 7} is the length of the 7 bytes after it: type 7, then id, column, row and three zero
      // bytes.
      return new byte[]{0, 7, 7, (byte)id, (byte)col, (byte)row, 0, 0, 0};
   }

   @Test
   public void mapPacketAndItsMapReplyGiveADrawnSceneWithSprites() throws Exception {
      login();
      assertEquals(0, AppContext.messages.size());
      assertEquals(12, scene.mapCols);
      assertEquals(4, scene.sprites.size());
      SpriteRegistry player = sprite(1);
      assertSame(player, scene.focusSprite);
      assertEquals(5, player.tileX);
      assertEquals("10", player.tagText);
      assertEquals("路飞", player.labels[0]);
      // the other player: id 0x3002 is sprite 2 with name colour 3, and a walk to do
      assertEquals(0x00ff00, sprite(2).colors[0]);
      // its first direction is under way
      assertEquals("556622211", sprite(2).extraText);
      assertTrue(sprite(1001).turning);

      frame(-1000);
      // the view starts at (16, 0): the wall of cell (1, 0) in the corner, the player's blue coat
      // in cell (5, 5) with its foot at 12 px into the cell
      assertEquals(0x787878, rgb(2, 2));
      // The view starts at x 16, so cell (5, 5) covers screen x 64..79 and y 80..95. Point (70,
      // 85) falls inside it.
      assertEquals(0x2850dc, rgb(70, 85));
      assertEquals(20, player.labelOffsetY);
   }

   @Test
   public void aStepIntoAWallIsRefusedAndAFreeStepIsMadeAndSent() throws Exception {
      login();
      SpriteRegistry player = sprite(1);
      AppContext.messages.addElement(place(1, 1, 5));
      frame(-1000);
      // Stepping left from column 1 is refused. The player only turns to face left (frame 4), and
      // nothing is sent.
      frame(Canvas.KEY_NUM4);
      assertEquals(2, player.targetX);
      assertEquals(4, player.frame);
      assertEquals(0, AppContext.sendQueue.size());

      frame(Canvas.KEY_NUM6);
      assertEquals("w 2 5", AppContext.sendQueue.elementAt(0));
      frame(-1000);
      // One frame moves the player from column 1 (xHalf 2) to xHalf 3 in the walking-right frame
      // 7. Two more frames reach column 2 and the standing frame 6.
      assertEquals(3, player.xHalf);
      assertEquals(7, player.frame);
      frame(-1000);
      frame(-1000);
      assertEquals(2, player.tileX);
      assertEquals(6, player.frame);
   }

   @Test
   public void talkingShowsTheNpcDialogOrSendsO1ForAnObjectWithout() throws Exception {
      login();
      AppContext.messages.addElement(place(1, 7, 3));
      frame(-1000);
      // Facing up from (7, 3) reaches an NPC with a dialog. It is shown locally, and the player
      // stays at row 3.
      frame(Canvas.KEY_NUM2);
      assertEquals("<pmg>船长：东边那块石板下藏着海军，小心！", AppContext.messages.lastElement());
      assertEquals(3, sprite(1).tileY);
      AppContext.messages.removeAllElements();

      AppContext.messages.addElement(place(1, 2, 8));
      frame(-1000);
      frame(Canvas.KEY_NUM8);
      // Facing down from (2, 8), the object has no dialog, so "o 1 1002" goes to the server. Input
      // stays locked until its reply.
      assertEquals("o 1 1002", AppContext.sendQueue.elementAt(0));
      assertTrue(AppContext.inputLocked);
      assertEquals(8, sprite(1).tileY);
   }

   @Test
   public void theCombatSlabStartsACombatWhoseEndBringsTheMapBack() throws Exception {
      login();
      AppContext.messages.addElement(place(1, 8, 5));
      frame(-1000);
      // The two empty frames let the step up onto the slab finish before "t l 2001" is sent.
      frame(Canvas.KEY_NUM2);
      frame(-1000);
      frame(-1000);
      assertEquals("t l 2001", AppContext.sendQueue.lastElement());
      assertTrue(AppContext.inputLocked);

      reply("t l 2001");
      frame(-1000);
      assertTrue(AppContext.currentScene instanceof CombatState);
      assertEquals(20, ((CombatState)AppContext.currentScene).monsterId);
      assertEquals(20, MapScene2.killCycle);
      // After 21 frames, the 20 of killCycle and one more, the combat has sent "kill 20".
      for(int i = 0; i <= 20; i++) {
         frame(-1000);
      }

      assertEquals("kill 20", AppContext.sendQueue.lastElement());
      reply("kill 20");
      frame(-1000);
      assertSame(scene, AppContext.currentScene);
      // The map needs a second frame before input unlocks and the victory message is queued.
      frame(-1000);
      assertFalse(AppContext.inputLocked);
      assertEquals("<pmg>你打败了海军士兵！", AppContext.messages.elementAt(0));
      assertEquals(8, sprite(1).tileX);
   }

   @Test
   public void packetNumbersAreOneByteOr127AndALittleEndianShortAndStringsCarryTheirLength() throws Exception {
      login();
      // packet 4, two sprites: name [0x80 + n][n - 1 bytes of UTF-8][one more byte], then
      // painter, facing, id, column, row; id 300 in the 127 form, the rest in one byte
      byte[] packet = {0, 26, 4,
            (byte)0x84, 'a', 'b', 'c', 0, 11, 2, 127, 44, 1, 3, 6,
            (byte)0x87, (byte)0xe5, (byte)0xb0, (byte)0x8f, (byte)0xe6, (byte)0x98, (byte)0x8e, 0, 12, 4, 9, 4, 7};
      // Length 26 is 1 type byte, 12 for the first sprite and 13 for the second. In the first, 127
      // marks the two-byte id 44 + 1 * 256 = 300.
      AppContext.messages.addElement(packet);
      frame(-1000);
      SpriteRegistry first = sprite(300);
      assertEquals("abc", first.labels[0]);
      assertEquals("11", first.tagText);
      assertEquals(2, first.frame);
      assertEquals(3, first.tileX);
      assertEquals(6, first.tileY);
      SpriteRegistry second = sprite(9);
      assertEquals("小明", second.labels[0]);
      assertEquals(4, second.tileX);
      assertEquals(7, second.tileY);
   }

   @Test
   public void aSpriteWalksItsDirectionsOneHalfCellAFrameWithItsFacing() throws Exception {
      login();
      SpriteRegistry other = sprite(2);
      AppContext.messages.addElement(place(2, 3, 4));
      frame(-1000);
      // Starting at (3, 4), or yHalf 8, one frame gives yHalf 9 and two give row 5. Then xHalf
      // goes from 6 to 5, and then column 2 is reached.
      other.extraText = "62";
      // down: two half cells walking (frame 1), then left (frame 5), then it stands facing left
      frame(-1000);
      assertEquals(9, other.yHalf);
      assertEquals(1, other.frame);
      frame(-1000);
      assertEquals(5, other.tileY);
      frame(-1000);
      assertEquals(5, other.xHalf);
      assertEquals(5, other.frame);
      frame(-1000);
      frame(-1000);
      assertEquals(2, other.tileX);
      assertEquals(4, other.frame);
      // Once its directions are used up, tick returns 0.
      assertEquals(0, other.tick(scene));
   }

   @Test
   public void idsWithColourBitsGiveTheNameColourAndTheIdBelow4096() throws Exception {
      login();
      // packet 4: id 0x9005 (the short is negative; colour 9 is entry 1) and id 0x1000, in the 127 form
      AppContext.messages.addElement(new byte[]{0, 21, 4,
            (byte)0x82, 'a', 0, 11, 0, 127, 0x05, (byte)0x90, 3, 6,
            (byte)0x82, 'b', 0, 11, 0, 127, 0x00, 0x10, 4, 7});
      frame(-1000);
      assertEquals(0xffff00, sprite(5).colors[0]);
      assertEquals(0xffff00, sprite(0).colors[0]);
   }

   @Test
   public void beforeTheFocusSpriteIsThereAStepKeyAndAStoryEndPassItBy() throws Exception {
      // a map and no characters yet: packet 1 names the map, whose bytes came with the "#map" reply
      AppContext.cacheValue = server.answer("#map 60 t1.sj");
      AppContext.cacheKey = "t1.sj";
      AppContext.messages.addElement(new byte[]{0, 7, 1, (byte)0x85, 't', '1', '.', 'm', 'j'});
      frame(-1000);
      assertEquals(12, scene.mapCols);
      AppContext.sendQueue.removeAllElements();
      // There is no focus sprite yet, so a step key must send nothing.
      frame(Canvas.KEY_NUM4);
      assertEquals(0, AppContext.sendQueue.size());

      AppContext.messages.addElement("<a>w 1");
      for(int i = 0; i < 3; i++) {
         // Within three frames the story ends and "storyend" is sent, even with no character on
         // the map.
         frame(-1000);
      }

      assertEquals("storyend", AppContext.sendQueue.lastElement());
      assertEquals(null, scene.storyLines);
   }

   @Test
   public void aStoryTextOfNoDurationStaysUntilThePlayerClosesIt() throws Exception {
      login();
      AppContext.messages.addElement("<a>s 0 <pmg>石板上刻着字……");
      for(int i = 0; i < 5; i++) {
         // With no duration, five frames pass without the text closing or "storyend" being sent.
         frame(-1000);
      }

      assertEquals(1, AppContext.menuPanel.entries.size());
      assertEquals(0, AppContext.sendQueue.size());
      // the key goes to the top window first, as in AppContext.run
      AppContext.menuPanel.handleKey(Canvas.KEY_NUM5);
      frame(-1000);
      frame(-1000);
      assertEquals(0, AppContext.menuPanel.entries.size());
      assertEquals("storyend", AppContext.sendQueue.lastElement());
   }

   @Test
   public void replacedTilesInTheStillViewAreDrawnAtOnce() throws Exception {
      login();
      frame(-1000);
      assertEquals(0x787878, rgb(2, 2));
      // packet 23: the wall cell (1, 0) in the view's corner becomes grass
      AppContext.messages.addElement(new byte[]{0, 5, 23, 1, 0, 0, 0});
      frame(-1000);
      assertEquals(0x5aaa46, rgb(2, 2));
      // packet 25: the grass cell (7, 9) gets the flowers that (6, 9) has
      AppContext.messages.addElement(new byte[]{0, 5, 25, 7, 9, 0, 0});
      frame(-1000);
      // Cell (7, 9) is drawn at x 96..111, y 144..159, and its source (6, 9) at x 80..95. Every
      // pixel must match.
      for(int y = 144; y < 160; y++) {
         for(int x = 0; x < 16; x++) {
            assertEquals(rgb(80 + x, y), rgb(96 + x, y));
         }
      }
   }
}
