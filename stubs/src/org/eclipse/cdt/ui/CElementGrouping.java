// Stand-in for Eclipse CDT (org.eclipse.cdt.ui), which no registry serves: the grouping nodes of C
// views (such as the include group of a file).
package org.eclipse.cdt.ui;

import org.eclipse.ui.model.WorkbenchAdapter;

/**
 * A node grouping C elements in a view. This model makes no groupings; the type exists for the
 * viewers that hide them.
 */
public abstract class CElementGrouping extends WorkbenchAdapter {
}
