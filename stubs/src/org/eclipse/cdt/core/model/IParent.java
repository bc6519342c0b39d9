// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: C model elements that
// contain other elements.
package org.eclipse.cdt.core.model;

/**
 * A C model element with children.
 */
public interface IParent {

	/**
	 * The children of the element, computed from the workspace (and, for a translation unit, from
	 * the file text) at each call.
	 */
	ICElement[] getChildren() throws CModelException;

	/**
	 * Whether {@link #getChildren()} is not empty.
	 */
	boolean hasChildren();
}
