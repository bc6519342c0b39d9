// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the location of an index
// file.
package org.eclipse.cdt.core.index;

/**
 * The location of a file of the index.
 */
public interface IIndexFileLocation {

	/**
	 * The workspace path of the file, e.g. {@code /P/SWC_Sources/a.c}, or null for a file outside
	 * the workspace.
	 */
	String getFullPath();
}
