// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.system.swmapping.SwcToEcuMapping; only the members this product calls.
package autosar3x.system.swmapping;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A mapping of software components to an ECU.
 */
public class SwcToEcuMapping extends Identifiable {
}
