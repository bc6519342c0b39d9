// Stands in for the AUTOSAR metamodel (Artop) type autosar21.swcomponent.components.PPortPrototype; only the members this product and the .arxml reader use.
package autosar21.swcomponent.components;

import autosar21.swcomponent.portinterface.PortInterface;

/**
 * A provide port of a component type.
 */
public class PPortPrototype extends PortPrototype {

	/** The provided interface (a reference). */
	protected PortInterface providedInterface;

	/**
	 * @return the provided interface, or null
	 */
	public PortInterface getProvidedInterface() {
		return providedInterface;
	}

	/**
	 * @param newProvidedInterface the provided interface
	 */
	public void setProvidedInterface(PortInterface newProvidedInterface) {
		// Unlike generated EMF setters, sends no change notification.
		providedInterface = newProvidedInterface;
	}
}
