// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the CDT core plug-in's
// entry point.
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.internal.core.index.IndexManager;

/**
 * Access to the CDT core services used here: the index manager.
 */
public class CCorePlugin {

	/**
	 * Made when this class loads, unlike CDT, whose index manager is created and started by the
	 * running core plug-in.
	 */
	private static final IIndexManager INDEX_MANAGER = new IndexManager();

	private CCorePlugin() {
	}

	/**
	 * The index manager.
	 */
	public static IIndexManager getIndexManager() {
		return INDEX_MANAGER;
	}
}
