// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.components.PPortPrototype; only the members this product calls.
package autosar3x.swcomponent.components;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A provide port of a component type.
 */
public class PPortPrototype extends Identifiable {
}
