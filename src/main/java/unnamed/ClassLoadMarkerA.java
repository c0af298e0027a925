/*
 * Passes the tag "cl" to CalraRel.classLoaded on class initialization and on each
 * staticClinitSuperClone call.
 */
package unnamed;

import calrarel.CalraRel;

public final class ClassLoadMarkerA {
	static {
		CalraRel.classLoaded("cl");
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("cl");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
