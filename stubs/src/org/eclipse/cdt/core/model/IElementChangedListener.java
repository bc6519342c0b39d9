// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: listeners to C model
// changes.
package org.eclipse.cdt.core.model;

/**
 * Told of each change of the C model.
 */
public interface IElementChangedListener {

	/**
	 * Called after the workspace changed, with the delta of the C model root.
	 */
	void elementChanged(ElementChangedEvent event);
}
