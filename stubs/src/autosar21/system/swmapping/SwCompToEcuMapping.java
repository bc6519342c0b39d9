// Stands in for the AUTOSAR metamodel (Artop) type autosar21.system.swmapping.SwCompToEcuMapping; only the members this product calls.
package autosar21.system.swmapping;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;
import autosar21.swcomponent.composition.ComponentPrototype;
import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;

/**
 * A mapping of software components to an ECU.
 */
public class SwCompToEcuMapping extends Identifiable {

	/** The component prototypes mapped to the ECU (references). */
	protected final EList<ComponentPrototype> components = new BasicEList<ComponentPrototype>();

	/**
	 * @return the component prototypes mapped to the ECU, not contained
	 */
	public EList<ComponentPrototype> getComponents() {
		// Unlike EMF reference lists, this BasicEList accepts duplicates and resolves no proxies.
		return components;
	}
}
