/*
 * Stand-in for the calrarel host layer's MIDlet base class. It is a real
 * javax.microedition.midlet.MIDlet so that MicroEmulator runs it; platformRequest and
 * notifyDestroyed are MIDlet's own (MicroEmulator only shows a requested address, it opens none).
 */
package calrarel;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
