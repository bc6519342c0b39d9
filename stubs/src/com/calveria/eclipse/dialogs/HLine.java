/*
 * Stand-in for the vendor's dialog fields (com.calveria.eclipse.dialogs), which no registry
 * serves. Only the members that the plug-in calls are here.
 */
package com.calveria.eclipse.dialogs;

import org.eclipse.jface.dialogs.IMessageProvider;

/**
 * A horizontal separator line between dialog fields.
 */
public class HLine extends com.calveria.swt.dialogs.HLine implements IField {

	/**
	 * A line has no value: always good.
	 *
	 * @return null
	 */
	@Override
	public IMessageProvider validate() {
		return null;
	}
}
