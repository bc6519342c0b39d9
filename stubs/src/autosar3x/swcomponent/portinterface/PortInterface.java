// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.portinterface.PortInterface; only the members this product and the .arxml reader use.
package autosar3x.swcomponent.portinterface;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * An interface that ports require or provide.
 */
public abstract class PortInterface extends Identifiable {
}
