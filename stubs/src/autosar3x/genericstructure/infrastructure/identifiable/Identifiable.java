// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.genericstructure.infrastructure.identifiable.Identifiable; only the members this product calls.
package autosar3x.genericstructure.infrastructure.identifiable;

import asim.stubs.emf.StandInEObject;

/**
 * An AUTOSAR element with a short name; the base of all named model elements.
 */
public abstract class Identifiable extends StandInEObject {

	/** The short name, unique among the siblings. */
	protected String shortName;

	/**
	 * @return the short name
	 */
	public String getShortName() {
		return shortName;
	}

	/**
	 * @param newShortName the new short name
	 */
	public void setShortName(String newShortName) {
		// Notifies no adapters here, unlike the Artop setter.
		shortName = newShortName;
	}
}
