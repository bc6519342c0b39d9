// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.composition.ComponentPrototype; only the members this product and the .arxml reader use.
package autosar3x.swcomponent.composition;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.components.ComponentType;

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
		// Notifies no adapters here, unlike the Artop setter.
		type = newType;
	}
}
