package unnamed;

import javax.microedition.lcdui.Display;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;

/**
 * The start: the MIDlet that MicroEmulator runs. The game itself is the canvas AppContext, made
 * once on the first start; a resume shows again whatever was on the screen.
 */
public final class AppMIDlet extends FakeMIDlet {

   private boolean started;

   protected void startApp() {
      // startApp runs again on every resume, so the context is built only on the first call and
      // later calls just show the current screen again.
      if(!started) {
         started = true;
         new AppContext(this, new FakeDisplay(Display.getDisplay(this)));
         AppContext.showDisplayable(AppContext.instance);
      } else {
         AppContext.showDisplayable(AppContext.currentDisplayable);
      }
   }
}
