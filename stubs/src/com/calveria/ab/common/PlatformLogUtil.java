/*
 * Stand-in for the vendor's common platform logging helper (com.calveria.ab.common), which no
 * registry serves. Only the member that the plug-in calls is here; it hands on to the Artop
 * logging stand-in, which does the same work.
 */
package com.calveria.ab.common;

import org.eclipse.core.runtime.Plugin;

/**
 * Writes to the Eclipse error log.
 */
public class PlatformLogUtil {

	/**
	 * Logs a throwable as an error in the log of a plug-in.
	 *
	 * @param plugin the plug-in whose log is written
	 * @param throwable the throwable
	 */
	public static void logAsError(Plugin plugin, Throwable throwable) {
		org.artop.ecl.platform.util.PlatformLogUtil.logAsError(plugin, throwable);
	}
}
