/*
 * Stand-in for the vendor's C code generator utilities (com.calveria.ab.ccg), which no registry
 * serves. Only the members that the plug-in calls are here.
 */
package com.calveria.ab.ccg;

/**
 * Switches off, around a generation, the workspace listeners of the vendor's other tools that
 * would react to every file the generation writes. None of those tools is installed here, so there
 * are no such listeners and both calls have nothing to do.
 */
public class Util {

	/**
	 * Switches the listeners off; pair each call with {@link #enableBrokenWorkspaceListeners()}.
	 */
	public static void disableBrokenWorkspaceListeners() {
		// no listener of the vendor's tools is registered here
	}

	/**
	 * Switches the listeners on again.
	 */
	public static void enableBrokenWorkspaceListeners() {
		// no listener of the vendor's tools is registered here
	}
}
