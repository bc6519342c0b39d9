// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.components.PortPrototype; only the members this product and the .arxml reader use.
package autosar3x.swcomponent.components;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A port of a component type.
 */
public abstract class PortPrototype extends Identifiable {
}
