// Stands in for the AUTOSAR metamodel (Artop) type autosar21.swcomponent.implementation.Code; only the members this product calls.
package autosar21.swcomponent.implementation;

import autosar21.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar21.genericstructure.infrastructure.identifiable.Identifiable;
import org.eclipse.emf.common.util.EList;

/**
 * The code descriptor of an implementation.
 */
public class Code extends Identifiable {

	/** The files of this code. */
	protected final EList<Xfile> xfiles = containment();

	/**
	 * @return the files of this code, contained
	 */
	public EList<Xfile> getXfiles() {
		return xfiles;
	}
}
