/*
 * Tests login and networking against a local GameServer that answers from
 * stubs/server/replies.txt, started on port 0 and reached on the port start returns. setUp starts
 * the panels, clears proxyThread and deletes the "kop" store, so no settings saved by an earlier
 * test remain. tearDown drops the proxy thread and stops the server. Replies arrive on another
 * thread, so tests poll shared AppContext fields through waitFor.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.GameServer;

/** Login and the network: sendLogin through ProxyThread to the server stand-in, settings, proxy sections. */
public class LoginTest {

   private GameServer server;
   private int port;

   @Before
   public void setUp() throws Exception {
      // list.dat's settings, the canvas and the panel manager, without the frame loop
      Panels.start();
      // With no proxy thread, the next command makes a new one for this test's server.
      AppContext.proxyThread = null;
      try {
         RecordStore.deleteRecordStore("kop");
      } catch (Exception e) {
         // none saved yet
      }

      server = new GameServer("stubs/server/replies.txt");
      // The server's log goes to a discarded buffer.
      server.log = new PrintStream(new ByteArrayOutputStream());
      port = server.start(0);
   }

   @After
   public void tearDown() {
      AppContext.proxyThread = null;
      server.stop();
   }

   /**
    * loadDataFiles is private, so it is called by reflection; it reloads list.dat's settings.
    */
   private static void loadDataFiles() throws Exception {
      Method method = AppContext.class.getDeclaredMethod("loadDataFiles");
      method.setAccessible(true);
      method.invoke(null);
   }

   /**
    * Checks every 50 ms, up to 100 times (about 5 s), and fails with what if done[0] never turns
    * true. done is a one-element array so the anonymous Runnable can set it.
    */
   private static void waitFor(String what, boolean[] done, Runnable check) throws InterruptedException {
      for(int i = 0; i < 100 && !done[0]; ++i) {
         Thread.sleep(50L);
         check.run();
      }

      assertTrue(what, done[0]);
   }

   @Test
   public void newAccountLogsInFromTheServerListToTheMap() throws Exception {
      // Points section s1 at this test's server port.
      AppContext.putSetting("newproxy", "#s1_h127.0.0.1:" + port);
      LoginScene scene = new LoginScene();
      AppContext.currentScene = scene;
      // nothing open: the server list; its first row ("[1gs#s1]") logs in
      scene.processVector(AppContext.messages);
      assertTrue(((Menu)Panels.top()).rootMenu);
      AppContext.menuPanel.handleKey('1');
      assertEquals("gs#s1", AppContext.serverAddress);
      final boolean[] done = new boolean[1];
      waitFor("the login reply", done, new Runnable() {
         public void run() {
            // toastTimer back below zero is taken as the login reply having been handled.
            done[0] = AppContext.toastTimer < 0;
         }
      });
      // The server must see, in order: "new", a line starting with the version string, "#maps 60"
      // and "#chs".
      assertEquals("new", server.received.elementAt(0));
      assertTrue(((String)server.received.elementAt(1)).startsWith(AppContext.getVersionString(null)));
      assertEquals("#maps 60", server.received.elementAt(2));
      assertEquals("#chs", server.received.elementAt(3));
      assertTrue(((String)AppContext.messages.elementAt(0)).startsWith("<cid>"));
      byte[] packet = (byte[])AppContext.messages.elementAt(1);
      assertEquals(1, packet[2]);
      // A packet starts with a two-byte big-endian length counting the bytes after it; byte 2 is
      // the packet number, here 1.
      assertEquals(packet.length, (packet[0] << 8 | packet[1] & 255) + 2);
      // the account handed out is kept for the next start
      assertEquals("demo", AppContext.getSetting("usr"));
      // Handling the queued messages returns 1 and switches to MapScene2.
      assertEquals(1, scene.processVector(AppContext.messages));
      assertTrue(AppContext.currentScene instanceof MapScene2);

      AppContext.enqueueCommand("#map 60 t1.sj");
      done[0] = false;
      waitFor("the map bytes", done, new Runnable() {
         public void run() {
            // The "#map" reply is stored as cacheKey and cacheValue, and the wait ends when
            // cacheKey is set.
            done[0] = AppContext.cacheKey != null;
         }
      });
      assertEquals("t1.sj", AppContext.cacheKey);
      assertArrayEquals(server.answer("#map 60 t1.sj"), AppContext.cacheValue);
   }

   @Test
   public void settingsFromTheServerAreSavedOverListDatDefaults() throws Exception {
      String servers = AppContext.getSetting("servers");
      assertEquals("#s1_h127.0.0.1:8765", AppContext.getSetting("newproxy"));
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      String[] frames = {"<set newproxy>#s1_h127.0.0.1:9", "<set usr>u1", "<pmg>hi"};
      for(int i = 0; i < frames.length; ++i) {
         byte[] text = frames[i].getBytes("UTF-8");
         // Each frame is a two-byte big-endian length of the text plus one, then a zero byte, then
         // the UTF-8 text; "<pmg>hi" is 7 bytes, so its frame starts 0, 8, 0.
         reply.write((text.length + 1) >> 8);
         reply.write(text.length + 1);
         reply.write(0);
         reply.write(text);
      }

      ProxyThread.readReply(reply.toByteArray());
      // Both "<set ...>" frames become settings, so only "<pmg>hi" reaches the queue.
      assertEquals(1, AppContext.messages.size());
      assertEquals("<pmg>hi", AppContext.messages.elementAt(0));
      // a fresh start: list.dat first, then "kop" over it
      AppContext.settings = new Vector();
      loadDataFiles();
      assertNull(AppContext.getSetting("usr"));
      AppContext.loadSettings();
      assertEquals("#s1_h127.0.0.1:9", AppContext.getSetting("newproxy"));
      assertEquals("u1", AppContext.getSetting("usr"));
      // A key the server did not set keeps list.dat's value.
      assertEquals(servers, AppContext.getSetting("servers"));
   }

   @Test
   public void newproxySectionIsPickedByServerAddress() throws Exception {
      // Two sections, each opened by '#' and a name. Because serverAddress ends in "#s1", that
      // section's h entry gives the hosts and its s entry the skins. The "#a" section's port 1 and
      // skin X go unused.
      AppContext.putSetting("newproxy", "#a_h127.0.0.1:1|sX#s1_h127.0.0.1:" + port + "|sY");
      AppContext.serverAddress = "gs#s1";
      AppContext.enqueueCommand("~5");
      assertTrue(AppContext.proxyThread != null);
      assertArrayEquals(new String[]{"127.0.0.1:" + port}, AppContext.hostNames);
      assertArrayEquals(new String[]{"Y"}, AppContext.skinNames);
      final boolean[] done = new boolean[1];
      waitFor("the reply", done, new Runnable() {
         public void run() {
            done[0] = AppContext.toastTimer < 0;
         }
      });
      // The command's leading '~' is not sent; the server receives "5".
      assertEquals("5", server.received.elementAt(0));

      // a section that is not there, and an address with no '#' after its start: nothing is sent
      String[] addresses = {"gs#s2", "gs", "#s1"};
      for(int i = 0; i < addresses.length; ++i) {
         AppContext.proxyThread = null;
         AppContext.serverAddress = addresses[i];
         AppContext.enqueueCommand("~5");
         // For each address, no proxy thread is made, nothing is queued, and toastTimer stays -1.
         assertNull(addresses[i], AppContext.proxyThread);
         assertEquals(0, AppContext.sendQueue.size());
         assertEquals(-1, AppContext.toastTimer);
      }
   }
}
