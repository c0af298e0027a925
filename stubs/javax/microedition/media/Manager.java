/*
 * Camera stand-in: MicroEmulator's own Manager, which this class replaces on the classpath
 * (target/classes comes before the MicroEmulator jar), returns null for every locator. The
 * program asks only for "capture://video", which gives the stand-in camera (CameraPlayer).
 */
package javax.microedition.media;

import java.io.IOException;

public final class Manager {

   public static Player createPlayer(String locator) throws IOException, MediaException {
      if("capture://video".equals(locator)) {
         return new CameraPlayer();
      }

      // Null also gives MediaException here; JSR-135 throws IllegalArgumentException.
      throw new MediaException("no player for " + locator);
   }
}
