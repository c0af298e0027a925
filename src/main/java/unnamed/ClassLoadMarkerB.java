/*
 * Passes the tag "co" to CalraRel.classLoaded on class initialization and on each
 * staticClinitSuperClone call.
 */
package unnamed;

import calrarel.CalraRel;

public final class ClassLoadMarkerB {
	static {
		CalraRel.classLoaded("co");
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("co");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
