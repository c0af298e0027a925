package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import calrarel.FakeDisplay;

/** The canvas and the panel manager as AppContext.run sets them up, without its frame loop: tests do each frame. */
final class Panels {

   static TextUtil start() throws Exception {
      Device.init();
      AppContext.staticSuperCleaningRoutine();
      AppContext.staticClinitSuperClone();
      ChatPanel.staticSuperCleaningRoutine();
      // allocateInstance builds an AppContext without running any constructor, so the statics
      // below are set by hand instead of by its own setup.
      Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
      field.setAccessible(true);
      Object unsafe = field.get(null);
      AppContext.instance = (AppContext)unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, AppContext.class);
      AppContext.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      AppContext.fontHeight = AppContext.font.getHeight();
      // The same 128x160 as the image that frame draws on.
      AppContext.screenWidth = 128;
      AppContext.screenHeight = 160;
      AppContext.confirmTextWidth = AppContext.font.stringWidth("确定");
      AppContext.display = new FakeDisplay(null);
      AppContext.imageCache = new Hashtable();
      AppContext.settings = new Vector();
      AppContext.commandStack = new Stack();
      // invoke(null) works because loadDataFiles is static; setAccessible lets the test call it
      // whatever its access.
      Method load = AppContext.class.getDeclaredMethod("loadDataFiles");
      load.setAccessible(true);
      load.invoke(null);
      // Each test starts with no "imkop" record store left by an earlier one.
      try {
         RecordStore.deleteRecordStore("imkop");
      } catch (Exception e) {
         // none yet
      }

      // a proxy counts as running, so what is sent stays in sendQueue
      AppContext.proxyThread = new ProxyThread();
      return AppContext.menuPanel = new TextUtil();
   }

   /** One frame of the panel manager: the key (-1000 for none), the messages, the drawing. */
   static void frame(int key) {
      if(key != -1000) {
         AppContext.menuPanel.handleKey(key);
      }

      AppContext.menuPanel.processVector(AppContext.messages);
      AppContext.menuPanel.draw(Image.createImage(128, 160).getGraphics());
   }

   static Object top() {
      return AppContext.menuPanel.entries.lastElement();
   }

   /** Types into the form an "<input" message put on the screen and presses its OK. */
   static void answer(String text) throws Exception {
      Form form = (Form)AppContext.currentDisplayable;
      ((TextField)form.get(0)).setString(text);
      // MIDP gives no getter for a command listener, so it is read from Displayable's field.
      Field field = Displayable.class.getDeclaredField("listener");
      field.setAccessible(true);
      ((InputScreen2)field.get(form)).commandAction(new Command("确定", Command.OK, 1), form);
   }
}
