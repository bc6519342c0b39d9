// Stands in for the AUTOSAR metamodel (Artop) type autosar21.swcomponent.composition.CompositionType; only the members this product calls.
package autosar21.swcomponent.composition;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A composition of component prototypes.
 */
public class CompositionType extends Identifiable {
}
