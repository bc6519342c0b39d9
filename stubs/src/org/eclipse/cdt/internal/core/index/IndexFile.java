// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a file of the index and
// its location.
package org.eclipse.cdt.internal.core.index;

import org.eclipse.cdt.core.index.IIndexFile;
import org.eclipse.cdt.core.index.IIndexFileLocation;
import org.eclipse.core.resources.IFile;

/**
 * A workspace file of the index, which is also its own location.
 */
public class IndexFile implements IIndexFile, IIndexFileLocation {

	private final IFile file;

	/**
	 * The index file of a workspace file.
	 */
	public IndexFile(IFile file) {
		this.file = file;
	}

	@Override
	public IIndexFileLocation getLocation() {
		return this;
	}

	@Override
	public String getFullPath() {
		return file.getFullPath().toString();
	}
}
