// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a source root.
package org.eclipse.cdt.internal.core.model;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ISourceRoot;
import org.eclipse.core.resources.IContainer;

/**
 * The top of a C project's source tree; here always the project itself.
 */
public class SourceRoot extends CContainer implements ISourceRoot {

	/**
	 * The source root of the given C project on the given container.
	 */
	public SourceRoot(ICElement parent, IContainer container) {
		super(parent, container);
	}
}
