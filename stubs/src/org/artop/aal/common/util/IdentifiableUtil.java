// Stands in for Artop's org.artop.aal.common.util.IdentifiableUtil; only the members this product calls.
package org.artop.aal.common.util;

import org.eclipse.emf.ecore.EObject;

import asim.stubs.arxml.ArxmlModels;

/**
 * Release-independent helpers for AUTOSAR identifiables.
 */
public final class IdentifiableUtil {

	/**
	 * Only static members.
	 */
	private IdentifiableUtil() {
	}

	/**
	 * @param identifiable an identifiable of release 2.1 or 3.x
	 * @return its short name, or null if the object is none
	 */
	public static String getShortName(Object identifiable) {
		return identifiable instanceof EObject ? ArxmlModels.shortNameOf((EObject) identifiable) : null;
	}
}
