// Stands in for the vendor's com.calveria.ab.common30.utils.IdentifiableUtil30 (AUTOSAR 3.x helpers); only the members this product calls.
package com.calveria.ab.common30.utils;

import asim.stubs.arxml.ArxmlModels;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * Helpers for AUTOSAR 3.x identifiables.
 */
public final class IdentifiableUtil30 {

	/**
	 * Only static members.
	 */
	private IdentifiableUtil30() {
	}

	/**
	 * @param identifiable an identifiable
	 * @return its path /pkg/sub/Short: the short names of its packages and containers and its own
	 */
	public static String getFullyQualifiedName(Identifiable identifiable) {
		return ArxmlModels.pathOf(identifiable);
	}

	/**
	 * @param identifiable an identifiable, may be null
	 * @return "Short (/pkg/sub)": its short name and the path of its container, just the short name
	 *         at the top, "" for null
	 */
	public static String getNameAndPath(Identifiable identifiable) {
		if (identifiable == null) {
			return "";
		}
		String path = identifiable.eContainer() == null ? "" : ArxmlModels.pathOf(identifiable.eContainer());
		return path.isEmpty() ? identifiable.getShortName() : identifiable.getShortName() + " (" + path + ")";
	}
}
