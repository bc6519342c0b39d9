// Stands in for the AUTOSAR metamodel (Artop) type autosar21.system.swmapping.SwCompToEcuMapping; only the members this product calls.
package autosar21.system.swmapping;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A mapping of software components to an ECU.
 */
public class SwCompToEcuMapping extends Identifiable {
}
