/*
 * Drives TextUtil, the panel manager, through markup messages and keys. Most tests queue strings
 * in AppContext.messages, or call openMenu/createPanel directly, and then step Panels.frame: the
 * key, then the messages, then drawing. Assertions read the window stack (entries), the outgoing
 * sendQueue and commandStack. The first test instead runs the real MIDlet start with its frame
 * loop thread, and stops that thread at the end.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Iterator;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The start, the first-run box, and the menus and boxes that markup messages open. */
public class TextUtilTest {

   /**
    * Panels.start gives each test a fresh menuPanel and commandStack over reset statics.
    */
   @Before
   public void setUp() throws Exception {
      Panels.start();
   }

   @Test
   public void startShowsTheRulesBoxWhoseEnterGoesToTheServerList() throws Exception {
      try {
         // Removing the saved account makes this a first run, which is what puts up the rules box.
         RecordStore.deleteRecordStore("kop");
      } catch (Exception e) {
         // no account saved yet
      }

      (new AppMIDlet()).startApp();
      // startApp returns before the loop thread has built a window, so this polls up to 100 × 50
      // ms, about 5 s.
      for(int i = 0; i < 100 && (AppContext.menuPanel == null || AppContext.menuPanel.entries.isEmpty()); ++i) {
         Thread.sleep(50L);
      }

      Menu box = (Menu)Panels.top();
      // softKeys holds id/label pairs (see markupOptions), so indexes 1 and 3 are the two labels.
      assertEquals("进入", box.softKeys[1]);
      assertEquals("退出", box.softKeys[3]);
      // The frame loop reads lastKey on its own; the wait below ends once it has moved to
      // LoginScene and opened a window there.
      AppContext.lastKey = -6;
      for(int i = 0; i < 100 && !(AppContext.currentScene instanceof LoginScene && AppContext.menuPanel.entries.size() > 0); ++i) {
         Thread.sleep(50L);
      }

      assertTrue(((Menu)Panels.top()).rootMenu);
      // ends the frame loop
      Thread loop = null;
      // The frame loop thread is found by any stack frame in AppContext.run.
      for(Iterator threads = Thread.getAllStackTraces().entrySet().iterator(); threads.hasNext(); ) {
         java.util.Map.Entry entry = (java.util.Map.Entry)threads.next();
         StackTraceElement[] stack = (StackTraceElement[])entry.getValue();
         for(int i = 0; i < stack.length; ++i) {
            if(stack[i].getClassName().equals("unnamed.AppContext") && stack[i].getMethodName().equals("run")) {
               loop = (Thread)entry.getKey();
            }
         }
      }

      // its end prints the exception that ends it
      PrintStream err = System.err;
      System.setErr(new PrintStream(new ByteArrayOutputStream()));
      // Nulling backGraphics ends the loop with an exception. System.err is swapped first so that
      // printout stays out of the test output, and it is restored after a join of at most 2 s.
      AppContext.backGraphics = null;
      loop.join(2000L);
      System.setErr(err);
      assertFalse(loop.isAlive());
   }

   @Test
   public void exitOpensTheQuitScreen() {
      AppContext.messages.addElement("<rule0");
      Panels.frame(-1000);
      assertTrue(Panels.top() instanceof QuitScreen2);
   }

   @Test
   public void menuMessageOpensAListWhoseDigitSendsPrefixAndCommand() {
      // The (x:) option gives the prefix "shop ", and 服务 is one header row ahead of two command
      // rows, so items holds 3.
      AppContext.messages.addElement("<menu(x:shop )>服务|[sell]卖出|[grid]格子");
      Panels.frame(-1000);
      Menu menu = (Menu)Panels.top();
      assertEquals(1, menu.headerCount);
      assertEquals(3, menu.items.size());
      // Key '2' picks the second command row; prefix + command gives "shop grid", and the menu
      // closes.
      Panels.frame('2');
      assertEquals("shop grid", AppContext.sendQueue.lastElement());
      assertTrue(AppContext.menuPanel.entries.isEmpty());
      // no window: the key goes back to the scene
      assertEquals('2', AppContext.menuPanel.handleKey('2'));
   }

   @Test
   public void serverListRowWithoutACommandDoesNothing() {
      // The rows are header 服务器, then 维护中 with no command, then 一区 with command 1#a, so key '1'
      // lands on 维护中.
      Menu servers = AppContext.menuPanel.openMenu("<menu>服务器|维护中|[1#a]一区", true);
      servers.rootMenu = true;
      Panels.frame('1');
      assertTrue(AppContext.menuPanel.entries.contains(servers));
      assertEquals(0, AppContext.sendQueue.size());
   }

   @Test
   public void messageBoxHoldsTheNextMessageUntilAKeyClosesIt() {
      AppContext.messages.addElement("<pmg>一");
      AppContext.messages.addElement("<smg>二");
      // One frame takes one message: the pmg box opens and the smg message waits in messages.
      Panels.frame(-1000);
      assertEquals(1, AppContext.menuPanel.entries.size());
      assertEquals(1, AppContext.messages.size());
      // A frame handles its key before its messages, so '0' closes the box and the same frame
      // opens the smg box in its place.
      Panels.frame('0');
      assertEquals(1, AppContext.menuPanel.entries.size());
      assertTrue(((RichText)((Menu)Panels.top()).items.elementAt(0)).markup.indexOf("二") > 0);
   }

   @Test
   public void closingAGroupBringsBackTheLowerOne() {
      // Key '1' closes group b, but its markup stays on commandStack. After c opens and key -7
      // closes it, b is rebuilt from that stack.
      String lower = "<menu(g:b)>甲|[1]一";
      AppContext.messages.addElement(lower);
      Panels.frame(-1000);
      Panels.frame('1');
      AppContext.messages.addElement("<menu(g:c)>乙|[2]二");
      Panels.frame(-1000);
      Panels.frame(-7);
      assertEquals(1, AppContext.menuPanel.entries.size());
      assertEquals('b', ((Menu)Panels.top()).groupChar);
      assertEquals(lower, AppContext.commandStack.peek());
   }

   @Test
   public void aLowerGroupTakesThePlaceOfAllHigherOnes() {
      // Opening b after c leaves only b's markup on commandStack.
      AppContext.messages.addElement("<menu(g:c)>乙|[2]二");
      Panels.frame(-1000);
      String lower = "<menu(g:b)>甲|[1]一";
      AppContext.messages.addElement(lower);
      Panels.frame(-1000);
      assertEquals(1, AppContext.commandStack.size());
      assertEquals(lower, AppContext.commandStack.peek());
   }

   @Test
   public void markupOptions() {
      TextUtil panels = AppContext.menuPanel;
      Menu box = panels.createPanel("<qmsg(x:p )(c:[1]好|[0]不)(i)>题\u001d头\u001a二|[a]甲", true);
      assertEquals(4, box.menuType);
      assertEquals("p ", box.prefix);
      assertArrayEquals(new String[]{"1", "好", "0", "不"}, box.softKeys);
      assertEquals(-1, box.backgroundType);
      assertEquals("题", box.title);
      // a box scrolls all its lines: no header rows
      assertEquals(0, box.headerCount);
      assertEquals(3, box.items.size());
      // The [a] row is the third line, yet it carries number 1.
      RichText row = (RichText)box.items.elementAt(2);
      assertEquals("a", row.itemId);
      assertTrue(row.markup.indexOf("1.甲") > 0);
      assertTrue(panels.busy);

      // With false the menu is built but not pushed onto entries. (nonum) puts X after a tab with
      // no number, and the empty title leaves no header row.
      Menu options = panels.openMenu("<menu(s)(nonum)(tou:5)(c:[ a]A|[ b]B|[ c]C)>|[x]X", false);
      assertEquals(31, options.menuType);
      assertEquals(3, options.menuOptions.length);
      assertEquals(-3, options.backgroundType);
      assertEquals(0, options.headerCount);
      assertTrue(((RichText)options.items.elementAt(0)).markup.indexOf("\tX") > 0);
      assertFalse(panels.entries.contains(options));

      // <smg> gives type 2, and addText pushes a type-6 panel on top.
      assertEquals(2, panels.createPanel("<smg>x", false).menuType);
      panels.addText("旁白");
      assertEquals(6, ((Menu)Panels.top()).menuType);
   }
}
