/*
 * Registers with CalraRel under a fixed key when loaded and on each staticClinitSuperClone call.
 */
package unnamed;

import calrarel.CalraRel;

/**
 * 只向 CalraRel 登记类已加载.
 */
public final class LoaderStubB {
   static {
      CalraRel.classLoaded("O0O0");
   }
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("O0O0");
   }
   public static void staticSuperCleaningRoutine() {}
}
