/*
 * Stand-in for the vendor's dialog fields (com.calveria.eclipse.dialogs), which no registry
 * serves. Only the members that the plug-in and the field stand-ins call are here.
 */
package com.calveria.eclipse.dialogs;

import org.eclipse.jface.dialogs.IMessageProvider;

/**
 * A field of a {@link CustomDialog} or a form: an SWT field that can check its value.
 */
public interface IField extends com.calveria.swt.dialogs.IField {

	/**
	 * Checks the value of an enabled field with its validator.
	 *
	 * @return the validator that refused the value (its message tells why), or null when the value
	 *         is good, the field has no validator or is disabled
	 */
	IMessageProvider validate();
}
