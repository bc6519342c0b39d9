// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the common
// interface of the C model elements.
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;

/**
 * An element of the C model: the model root, a C project, a source root or folder, a translation
 * unit (a .c or .h file) or a function defined in one. Elements are handles: two handles on the
 * same element are equal.
 */
public interface ICElement extends IAdaptable {

	/** Element type of the model root. */
	int C_MODEL = 10;
	/** Element type of a C project. */
	int C_PROJECT = 11;
	/** Element type of a source root or a folder below one. */
	int C_CCONTAINER = 12;
	/** Element type of the binary container of a project. */
	int C_VCONTAINER = 30;
	/** Element type of a translation unit. */
	int C_UNIT = 60;
	/** Element type of a function definition. */
	int C_FUNCTION = 74;

	/**
	 * The element's name: the project, folder or file name, or the function name.
	 */
	String getElementName();

	/**
	 * One of the {@code C_*} type constants.
	 */
	int getElementType();

	/**
	 * The element containing this one, null for the model root.
	 */
	ICElement getParent();

	/**
	 * The C project the element belongs to, null for the model root.
	 */
	ICProject getCProject();

	/**
	 * The workspace resource of the element; for a function, the file of its translation unit.
	 */
	IResource getResource();
}
