// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a C source or header
// file.
package org.eclipse.cdt.core.model;

/**
 * A C source or header file (.c or .h). Its children are the functions it defines, read from the
 * file text in the order they appear.
 */
public interface ITranslationUnit extends ICElement, IParent {

	/**
	 * The first child with this name (a function defined in the file), or null.
	 */
	ICElement getElement(String name) throws CModelException;

	/**
	 * The child whose text holds this offset (a function defined in the file), or null.
	 */
	ICElement getElementAtOffset(int offset) throws CModelException;
}
