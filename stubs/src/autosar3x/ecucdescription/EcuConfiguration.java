// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.ecucdescription.EcuConfiguration; only the members this product calls.
package autosar3x.ecucdescription;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * The configuration of one ECU.
 */
public class EcuConfiguration extends Identifiable {
}
