// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.system.SystemMapping; only the members this product and the .arxml reader use.
package autosar3x.system;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.system.swmapping.SwcToEcuMapping;
import org.eclipse.emf.common.util.EList;

/**
 * The mappings of a system.
 */
public class SystemMapping extends Identifiable {

	/** The software component to ECU mappings. */
	protected final EList<SwcToEcuMapping> swMappings = containment();

	/**
	 * @return the software component to ECU mappings, contained
	 */
	public EList<SwcToEcuMapping> getSwMappings() {
		return swMappings;
	}
}
