/*
 * Stand-in for the vendor's common platform logging helper (com.calveria.ab.common), which no
 * registry serves. Only the member that the plug-in calls is here.
 */
package com.calveria.ab.common;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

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
		plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(), String.valueOf(throwable.getMessage()), throwable));
	}
}
