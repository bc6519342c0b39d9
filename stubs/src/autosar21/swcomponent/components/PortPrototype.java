// Stands in for the AUTOSAR metamodel (Artop) type autosar21.swcomponent.components.PortPrototype; only the members this product and the .arxml reader use.
package autosar21.swcomponent.components;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A port of a component type.
 */
public abstract class PortPrototype extends Identifiable {
}
