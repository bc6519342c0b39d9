// Stands in for the AUTOSAR metamodel (Artop) type autosar21.util.Autosar21ReleaseDescriptor; only the members this product calls.
package autosar21.util;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;

/**
 * The descriptor of AUTOSAR release 2.1.
 */
public class Autosar21ReleaseDescriptor extends AutosarReleaseDescriptor {

	/** The only instance. */
	public static final Autosar21ReleaseDescriptor INSTANCE = new Autosar21ReleaseDescriptor();

	/**
	 * Only {@link #INSTANCE} exists.
	 */
	private Autosar21ReleaseDescriptor() {
	}
}
