// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.portinterface.DataElementPrototype; only the members this product calls.
package autosar3x.swcomponent.portinterface;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A data element of a sender-receiver port interface.
 */
public class DataElementPrototype extends Identifiable {

	/** Whether the element is queued; null when not set. */
	protected Boolean isQueued;

	/**
	 * @return whether the data element is queued, or null when not set
	 */
	public Boolean getIsQueued() {
		return isQueued;
	}

	/**
	 * @param newIsQueued whether the data element is queued, or null when not set
	 */
	public void setIsQueued(Boolean newIsQueued) {
		// Notifies no adapters here, unlike the Artop setter.
		isQueued = newIsQueued;
	}
}
