// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a C model change event.
package org.eclipse.cdt.core.model;

import java.util.EventObject;

/**
 * A change of the C model; its source is the delta of the model root.
 */
public class ElementChangedEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * An event for the given root delta.
	 */
	public ElementChangedEvent(ICElementDelta delta) {
		// Carries no event type, unlike CDT's events.
		super(delta);
	}

	/**
	 * The delta of the C model root.
	 */
	public ICElementDelta getDelta() {
		return (ICElementDelta) getSource();
	}
}
