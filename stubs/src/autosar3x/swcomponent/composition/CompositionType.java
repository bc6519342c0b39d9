// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.composition.CompositionType; only the members this product calls.
package autosar3x.swcomponent.composition;

import autosar3x.swcomponent.components.ComponentType;

/**
 * A composition of component prototypes.
 */
public class CompositionType extends ComponentType {
}
