// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the index of a C project.
package org.eclipse.cdt.core.index;

import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The functions defined in the .c and .h files of a C project, looked up by name. Each look-up
 * reads the files as they are now.
 */
public interface IIndex {

	/**
	 * The bindings with exactly this name that the filter accepts: one function binding when some
	 * file of the project defines the name, otherwise none.
	 */
	IIndexBinding[] findBindings(char[] name, IndexFilter filter, IProgressMonitor monitor) throws CoreException;

	/**
	 * The declarations of a binding; here its definitions, one per defining file place.
	 */
	IIndexName[] findDeclarations(IBinding binding) throws CoreException;
}
