// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a C folder.
package org.eclipse.cdt.core.model;

/**
 * A folder of the C model: its children are its sub-folders (as containers) and its C files (as
 * translation units). Its other files are non-C resources.
 */
public interface ICContainer extends ICElement, IParent {

	/**
	 * The files of this folder that are not translation units.
	 */
	Object[] getNonCResources() throws CModelException;
}
