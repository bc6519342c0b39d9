// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a file of the index.
package org.eclipse.cdt.core.index;

import org.eclipse.core.runtime.CoreException;

/**
 * A file the index has read.
 */
public interface IIndexFile {

	/**
	 * Where the file is.
	 */
	IIndexFileLocation getLocation() throws CoreException;
}
