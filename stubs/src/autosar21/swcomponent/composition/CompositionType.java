// Stands in for the AUTOSAR metamodel (Artop) type autosar21.swcomponent.composition.CompositionType; only the members this product calls.
package autosar21.swcomponent.composition;

import autosar21.swcomponent.components.ComponentType;
import org.eclipse.emf.common.util.EList;

/**
 * A composition of component prototypes.
 */
public class CompositionType extends ComponentType {

	/** The component prototypes of this composition. */
	protected final EList<ComponentPrototype> components = containment();

	/**
	 * @return the component prototypes of this composition, contained
	 */
	public EList<ComponentPrototype> getComponents() {
		return components;
	}
}
