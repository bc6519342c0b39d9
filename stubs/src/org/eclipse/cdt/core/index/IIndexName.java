// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a place where the index
// found a name.
package org.eclipse.cdt.core.index;

import org.eclipse.core.runtime.CoreException;

/**
 * An occurrence of a binding's name in a file.
 */
public interface IIndexName {

	/**
	 * Whether the occurrence is the binding's definition.
	 */
	boolean isDefinition();

	/**
	 * The file of the occurrence.
	 */
	IIndexFile getFile() throws CoreException;

	/**
	 * Offset of the name in the file.
	 */
	int getNodeOffset();

	/**
	 * Length of the name.
	 */
	int getNodeLength();
}
