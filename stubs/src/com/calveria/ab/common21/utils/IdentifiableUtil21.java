// Stands in for the vendor's com.calveria.ab.common21.utils.IdentifiableUtil21 (AUTOSAR 2.1 helpers); only the members this product calls.
package com.calveria.ab.common21.utils;

import asim.stubs.arxml.ArxmlModels;
import autosar21.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * Helpers for AUTOSAR 2.1 identifiables.
 */
public final class IdentifiableUtil21 {

	/**
	 * Only static members.
	 */
	private IdentifiableUtil21() {
	}

	/**
	 * @param identifiable an identifiable
	 * @return its path /pkg/sub/Short: the short names of its packages and containers and its own
	 */
	public static String getFullyQualifiedName(Identifiable identifiable) {
		return ArxmlModels.pathOf(identifiable);
	}
}
