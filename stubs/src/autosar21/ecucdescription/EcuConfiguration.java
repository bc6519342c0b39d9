// Stands in for the AUTOSAR metamodel (Artop) type autosar21.ecucdescription.EcuConfiguration; only the members this product calls.
package autosar21.ecucdescription;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * The configuration of one ECU.
 */
public class EcuConfiguration extends Identifiable {
}
