// Stands in for the AUTOSAR metamodel (Artop) type autosar21.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile; only the members this product calls.
package autosar21.genericstructure.commonpatterns.inlinetextmodel.inlines;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;
import java.util.HashMap;
import java.util.Map;

/**
 * A reference to a file of an implementation's code.
 */
public class Xfile extends Identifiable {

	/** Extension values by key. */
	protected final Map<String, Object> extensions = new HashMap<String, Object>();

	/**
	 * @return the extension values by key, such as the absolute name of the file
	 */
	public Map<String, Object> getExtensions() {
		return extensions;
	}
}
