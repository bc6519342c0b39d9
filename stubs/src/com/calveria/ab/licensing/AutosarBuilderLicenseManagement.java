/*
 * Stand-in for the vendor's licence manager (a licence server client). No licence server can be
 * had here, so this stand-in always refuses: every token comes back not checked out.
 */
package com.calveria.ab.licensing;

/**
 * Licence manager stand-in that refuses every token.
 */
public class AutosarBuilderLicenseManagement {

	private static final AutosarBuilderLicenseManagement DEFAULT = new AutosarBuilderLicenseManagement();

	/**
	 * A licence token; {@link #checkout} tells whether it was granted.
	 */
	public static class Token {

		/** Whether the token was granted: always false here. */
		public final boolean checkout = false;
	}

	/**
	 * @return the licence manager
	 */
	public static AutosarBuilderLicenseManagement getDefault() {
		return DEFAULT;
	}

	/**
	 * Asks for a token of the named feature.
	 *
	 * @param feature the feature name, such as "ASIM"
	 * @return a token that is never checked out
	 */
	public Token getToken(String feature) {
		return new Token();
	}

	/**
	 * Asks for the tokens of the named features.
	 *
	 * @param features the feature names
	 * @return false: no licence is granted
	 */
	public boolean checkOutLicenses(String[] features) {
		return false;
	}
}
