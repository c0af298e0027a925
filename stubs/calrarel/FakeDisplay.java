/*
 * Stand-in for the calrarel host layer's display wrapper, over the MIDlet's real Display.
 * cmdMINIMIZE is the command the host added to forms for sending the MIDlet to the background.
 */
package calrarel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class FakeDisplay {

   public static Command cmdMINIMIZE = new Command("Minimize", Command.SCREEN, 99);

   private final Display display;

   public FakeDisplay(Display display) {
      this.display = display;
   }

   public void setCurrent(Displayable d) {
      if(display != null) {
         display.setCurrent(d);
      }
   }
}
