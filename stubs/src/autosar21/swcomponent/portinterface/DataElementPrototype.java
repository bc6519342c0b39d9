// Stands in for the AUTOSAR metamodel (Artop) type autosar21.swcomponent.portinterface.DataElementPrototype; only the members this product and the .arxml reader use.
package autosar21.swcomponent.portinterface;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A data element of a sender-receiver port interface.
 */
public class DataElementPrototype extends Identifiable {
}
