/*
 * Stand-in for Artop's platform logging helper (org.artop.ecl.platform.util.PlatformLogUtil), which no
 * registry serves: it writes an error to the plug-in's log.
 */
package org.artop.ecl.platform.util;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Logs throwables in a plug-in's log.
 */
public final class PlatformLogUtil {

	private PlatformLogUtil() {
	}

	/**
	 * Logs the throwable as an error of the plug-in.
	 *
	 * @param plugin the plug-in whose log receives the entry
	 * @param throwable what went wrong
	 */
	public static void logAsError(Plugin plugin, Throwable throwable) {
		plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(), String.valueOf(throwable.getMessage()), throwable));
	}
}
