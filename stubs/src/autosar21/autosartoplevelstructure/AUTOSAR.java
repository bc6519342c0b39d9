// Stands in for the AUTOSAR metamodel (Artop) type autosar21.autosartoplevelstructure.AUTOSAR; only the members this product and the .arxml reader use.
package autosar21.autosartoplevelstructure;

import asim.stubs.emf.StandInEObject;
import autosar21.genericstructure.infrastructure.arpackage.ARPackage;
import org.eclipse.emf.common.util.EList;

/**
 * The root of the model read from one .arxml file.
 */
public class AUTOSAR extends StandInEObject {

	/** The top-level AR packages. */
	protected final EList<ARPackage> topLevelPackages = containment();

	/**
	 * @return the top-level AR packages, contained
	 */
	public EList<ARPackage> getTopLevelPackages() {
		return topLevelPackages;
	}
}
