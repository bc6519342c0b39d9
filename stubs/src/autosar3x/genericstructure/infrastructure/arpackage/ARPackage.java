// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.genericstructure.infrastructure.arpackage.ARPackage; only the members this product calls.
package autosar3x.genericstructure.infrastructure.arpackage;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * An AUTOSAR package.
 */
public class ARPackage extends Identifiable {
}
