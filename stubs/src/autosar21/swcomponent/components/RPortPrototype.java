// Stands in for the AUTOSAR metamodel (Artop) type autosar21.swcomponent.components.RPortPrototype; only the members this product and the .arxml reader use.
package autosar21.swcomponent.components;

import autosar21.swcomponent.portinterface.PortInterface;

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
		// Unlike generated EMF setters, sends no change notification.
		requiredInterface = newRequiredInterface;
	}
}
