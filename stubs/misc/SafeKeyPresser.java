/*
 * Stand-in for the calrarel host layer's key runner: delivers one key event to a canvas on the
 * thread that runs it. kind is 0 for a press, 1 for a repeat and 2 for a release.
 */
package misc;

import calrarel.misc.PublicKeys;

public class SafeKeyPresser implements Runnable {

   private final PublicKeys target;
   private final int keyCode;
   private final int kind;

   public SafeKeyPresser(PublicKeys target, int keyCode, int kind) {
      this.target = target;
      this.keyCode = keyCode;
      this.kind = kind;
   }

   public void run() {
      if(kind == 0) {
         target.___keyPressed(keyCode);
      } else if(kind == 1) {
         target.___keyRepeated(keyCode);
      } else {
         target.___keyReleased(keyCode);
      }
   }
}
