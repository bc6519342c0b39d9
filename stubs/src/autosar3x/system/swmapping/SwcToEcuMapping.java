// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.system.swmapping.SwcToEcuMapping; only the members this product calls.
package autosar3x.system.swmapping;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.composition.ComponentPrototype;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * A mapping of software components to an ECU.
 */
public class SwcToEcuMapping extends Identifiable {

	/** The component prototypes mapped to the ECU (references). */
	protected final EList<ComponentPrototype> components = new BasicEList<ComponentPrototype>();

	/**
	 * @return the component prototypes mapped to the ECU, not contained
	 */
	public EList<ComponentPrototype> getComponents() {
		return components;
	}
}
