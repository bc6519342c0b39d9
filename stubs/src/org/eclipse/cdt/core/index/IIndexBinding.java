// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a binding found in the
// index.
package org.eclipse.cdt.core.index;

import org.eclipse.cdt.core.dom.ast.IBinding;

/**
 * A binding of the index: a function defined in the project's files.
 */
public interface IIndexBinding extends IBinding {
}
