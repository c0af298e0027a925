/*
 * Stand-in for the calrarel host layer, which is not available: the host that the converted
 * MIDlet ran inside. Each member does the plain thing through MicroEmulator's own
 * javax.microedition classes; the host's extra bookkeeping (class tags, key hooks) is a no-op.
 */
package calrarel;

import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class CalraRel {

   public static PrintStream out = System.out;

   /** The host counted the classes it loaded; nothing here needs that. */
   public static void classLoaded(String tag) {
   }

   public static RecordStore openRecordStore(String name, boolean create, String tag) throws RecordStoreException {
      return RecordStore.openRecordStore(name, create);
   }

   public static void deleteRecordStore(String name, String tag) throws RecordStoreException {
      RecordStore.deleteRecordStore(name);
   }

   /** Resolves every name from the root of the classpath, as the original jar did. */
   public static InputStream getResourceAsStream(Class c, String name, String tag) {
      return c.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
   }

   /** The host could take a key before the canvas; this one takes none. */
   public static boolean keyPressed(Displayable canvas, int keyCode) {
      return false;
   }

   public static boolean keyReleased(Displayable canvas, int keyCode) {
      return false;
   }

   public static boolean keyRepeated(Displayable canvas, int keyCode) {
      return false;
   }

   /** The host sent the MIDlet to the background; MicroEmulator has no background. */
   public static void midletMinimized() {
      out.println("midlet minimized");
   }
}
