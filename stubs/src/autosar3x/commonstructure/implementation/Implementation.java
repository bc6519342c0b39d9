// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.commonstructure.implementation.Implementation; only the members this product calls.
package autosar3x.commonstructure.implementation;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import org.eclipse.emf.common.util.EList;

/**
 * An implementation.
 */
public abstract class Implementation extends Identifiable {

	/** The code descriptors. */
	protected final EList<Code> codeDescriptors = containment();

	/**
	 * @return the code descriptors, contained
	 */
	public EList<Code> getCodeDescriptors() {
		return codeDescriptors;
	}
}
