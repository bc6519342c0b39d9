// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Url; only the members this product calls.
package autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines;

import asim.stubs.emf.StandInEObject;
import java.net.URI;

/**
 * The URL of a file reference.
 */
public class Url extends StandInEObject {

	/** The location. */
	protected URI value;

	/**
	 * @return the location, or null
	 */
	public URI getValue() {
		return value;
	}

	/**
	 * @param newValue the location
	 */
	public void setValue(URI newValue) {
		// Unlike generated EMF setters, sends no change notification.
		value = newValue;
	}
}
