// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.components.RPortPrototype; only the members this product calls.
package autosar3x.swcomponent.components;

import autosar3x.swcomponent.portinterface.PortInterface;

/**
 * A require port of a component type.
 */
public class RPortPrototype extends PortPrototype {

	/** The required interface (a reference). */
	protected PortInterface requiredInterface;

	/**
	 * @return the required interface, or null
	 */
	public PortInterface getRequiredInterface() {
		return requiredInterface;
	}

	/**
	 * @param newRequiredInterface the required interface
	 */
	public void setRequiredInterface(PortInterface newRequiredInterface) {
		// Notifies no adapters here, unlike the Artop setter.
		requiredInterface = newRequiredInterface;
	}
}
