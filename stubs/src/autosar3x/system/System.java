// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.system.System; only the members this product and the .arxml reader use.
package autosar3x.system;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A system: the mapping of its software to ECUs.
 */
public class System extends Identifiable {

	/** The mapping of this system, contained. */
	protected SystemMapping mapping;

	/**
	 * @return the mapping of this system, or null
	 */
	public SystemMapping getMapping() {
		return mapping;
	}

	/**
	 * @param newMapping the mapping of this system, contained from now on
	 */
	public void setMapping(SystemMapping newMapping) {
		mapping = contain(mapping, newMapping);
	}
}
