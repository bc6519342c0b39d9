// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the index manager.
package org.eclipse.cdt.internal.core.index;

import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexManager;
import org.eclipse.cdt.core.model.ICProject;

/**
 * Gives each C project an index over its current files.
 */
public class IndexManager implements IIndexManager {

	@Override
	public IIndex getIndex(ICProject project) {
		return new CIndex(project);
	}
}
