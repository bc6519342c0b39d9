// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile; only the members this product calls.
package autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A reference to a file of an implementation's code.
 */
public class Xfile extends Identifiable {

	/** The URL, contained. */
	protected Url url;

	/**
	 * @return the contained URL, or null
	 */
	public Url getUrl() {
		return url;
	}

	/**
	 * @param newUrl the URL, contained from now on
	 */
	public void setUrl(Url newUrl) {
		// Unlike generated EMF setters, sends no change notification.
		url = contain(url, newUrl);
	}
}
