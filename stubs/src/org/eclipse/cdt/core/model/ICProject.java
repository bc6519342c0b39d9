// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the C counterpart of a
// workspace project.
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

/**
 * The C view of a workspace project. Its children are its source roots.
 */
public interface ICProject extends ICElement, IParent {

	/**
	 * The workspace project.
	 */
	IProject getProject();

	/**
	 * The source roots of the project. The project itself is its single source root, so every
	 * folder of it is a C container.
	 */
	ISourceRoot[] getSourceRoots() throws CModelException;
}
