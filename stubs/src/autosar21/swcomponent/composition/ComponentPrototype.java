// Stands in for the AUTOSAR metamodel (Artop) type autosar21.swcomponent.composition.ComponentPrototype; only the members this product and the .arxml reader use.
package autosar21.swcomponent.composition;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;
import autosar21.swcomponent.components.ComponentType;

/**
 * A component prototype of a composition.
 */
public class ComponentPrototype extends Identifiable {

	/** The type of this prototype (a reference). */
	protected ComponentType type;

	/**
	 * @return the type of this prototype, or null
	 */
	public ComponentType getType() {
		return type;
	}

	/**
	 * @param newType the type of this prototype
	 */
	public void setType(ComponentType newType) {
		// Unlike generated EMF setters, sends no change notification.
		type = newType;
	}
}
