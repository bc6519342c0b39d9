// Stand-in for Eclipse CDT (org.eclipse.cdt.ui), which no registry serves: the CDT UI plug-in's
// entry point.
package org.eclipse.cdt.ui;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;

/**
 * Access to the CDT UI services used here: logging.
 */
public class CUIPlugin {

	private CUIPlugin() {
	}

	/**
	 * Writes a status to the error log.
	 */
	public static void log(IStatus status) {
		ILog.of(CUIPlugin.class).log(status);
	}
}
