// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the filter of index
// look-ups.
package org.eclipse.cdt.core.index;

import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.core.runtime.CoreException;

/**
 * Chooses the bindings a look-up returns; by default all.
 */
public abstract class IndexFilter {

	/**
	 * Whether a binding is returned; true unless a subclass decides otherwise.
	 */
	public boolean acceptBinding(IBinding binding) throws CoreException {
		return true;
	}
}
