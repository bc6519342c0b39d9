// Stands in for the AUTOSAR metamodel (Artop) type autosar21.system.SystemMapping; only the members this product and the .arxml reader use.
package autosar21.system;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;
import autosar21.system.swmapping.SwCompToEcuMapping;
import org.eclipse.emf.common.util.EList;

/**
 * The mappings of a system.
 */
public class SystemMapping extends Identifiable {

	/** The software component to ECU mappings. */
	protected final EList<SwCompToEcuMapping> swMappings = containment();

	/**
	 * @return the software component to ECU mappings, contained
	 */
	public EList<SwCompToEcuMapping> getSwMappings() {
		return swMappings;
	}
}
