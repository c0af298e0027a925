/*
 * Brings up MicroEmulator's default device once, without a window, so that the lcdui and RMS calls
 * in tests have a device. init is synchronized, and ready makes every later call return at once.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Sets up MicroEmulator's default device once, without a window, as org.microemu.app.Headless does. */
final class Device {

   private static boolean ready;

   static synchronized void init() throws Exception {
      if(ready) {
         return;
      }

      // Headless keeps its Common in a private field, so it is read by reflection.
      Field field = Headless.class.getDeclaredField("emulator");
      field.setAccessible(true);
      Common emulator = (Common)field.get(new Headless());
      List params = new ArrayList();
      // "--rms memory" keeps record stores in memory rather than on disk.
      params.add("--rms");
      params.add("memory");
      emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      ready = true;
   }
}
