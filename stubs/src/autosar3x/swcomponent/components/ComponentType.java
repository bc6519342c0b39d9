// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.components.ComponentType; only the members this product calls.
package autosar3x.swcomponent.components;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import org.eclipse.emf.common.util.EList;

/**
 * A software component type.
 */
public abstract class ComponentType extends Identifiable {

	/** The ports of this component type. */
	protected final EList<PortPrototype> ports = containment();

	/**
	 * @return the ports of this component type, contained
	 */
	public EList<PortPrototype> getPorts() {
		return ports;
	}
}
