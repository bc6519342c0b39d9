// Stands in for the AUTOSAR metamodel (Artop) type autosar21.swcomponent.portinterface.PortInterface; only the members this product and the .arxml reader use.
package autosar21.swcomponent.portinterface;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * An interface that ports require or provide.
 */
public abstract class PortInterface extends Identifiable {
}
