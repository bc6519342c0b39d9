// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.components.PPortPrototype; only the members this product calls.
package autosar3x.swcomponent.components;

import autosar3x.swcomponent.portinterface.PortInterface;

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
		// Notifies no adapters here, unlike the Artop setter.
		providedInterface = newProvidedInterface;
	}
}
