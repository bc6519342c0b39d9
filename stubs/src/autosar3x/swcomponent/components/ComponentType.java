// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.components.ComponentType; only the members this product calls.
package autosar3x.swcomponent.components;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A software component type.
 */
public abstract class ComponentType extends Identifiable {
}
