// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: an element with a place
// in a file.
package org.eclipse.cdt.core.model;

/**
 * A C model element located in the text of a translation unit.
 */
public interface ISourceReference {

	/**
	 * The element's place in the file text, as read at the last parse of the file.
	 */
	ISourceRange getSourceRange() throws CModelException;
}
