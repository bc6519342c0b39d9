// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.genericstructure.infrastructure.arpackage.ARPackage; only the members this product calls.
package autosar3x.genericstructure.infrastructure.arpackage;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import org.eclipse.emf.common.util.EList;

/**
 * An AUTOSAR package.
 */
public class ARPackage extends Identifiable {

	/** The elements of this package. */
	protected final EList<Identifiable> elements = containment();

	/**
	 * @return the elements of this package, contained
	 */
	public EList<Identifiable> getElements() {
		return elements;
	}

	/** The sub-packages of this package. */
	protected final EList<ARPackage> subPackages = containment();

	/**
	 * @return the sub-packages of this package, contained
	 */
	public EList<ARPackage> getSubPackages() {
		return subPackages;
	}
}
