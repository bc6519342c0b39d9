// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the index manager.
package org.eclipse.cdt.core.index;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Gives the index of a C project.
 */
public interface IIndexManager {

	/**
	 * The index of the project's files.
	 */
	IIndex getIndex(ICProject project) throws CoreException;
}
