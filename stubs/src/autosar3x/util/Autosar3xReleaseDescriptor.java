// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.util.Autosar3xReleaseDescriptor; only the members this product calls.
package autosar3x.util;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;

/**
 * The descriptor of AUTOSAR release 3.x.
 */
public class Autosar3xReleaseDescriptor extends AutosarReleaseDescriptor {

	/** The only instance. */
	public static final Autosar3xReleaseDescriptor INSTANCE = new Autosar3xReleaseDescriptor();

	/**
	 * Only {@link #INSTANCE} exists.
	 */
	private Autosar3xReleaseDescriptor() {
	}
}
