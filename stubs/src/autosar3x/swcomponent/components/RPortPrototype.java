// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.components.RPortPrototype; only the members this product calls.
package autosar3x.swcomponent.components;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A require port of a component type.
 */
public class RPortPrototype extends Identifiable {
}
