// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the C model's exception.
package org.eclipse.cdt.core.model;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/**
 * A failure of a C model operation, such as reading a file or a folder.
 */
public class CModelException extends CoreException {

	private static final long serialVersionUID = 1L;

	/**
	 * Wraps a core exception.
	 */
	public CModelException(CoreException e) {
		super(e.getStatus());
	}

	/**
	 * An exception with the given status.
	 */
	public CModelException(IStatus status) {
		super(status);
	}
}
