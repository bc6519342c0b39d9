// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.commonstructure.implementation.Code; only the members this product calls.
package autosar3x.commonstructure.implementation;

import autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import org.eclipse.emf.common.util.EList;

/**
 * A code descriptor of an implementation.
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
