/*
 * Stand-in for the vendor's dialog fields (com.calveria.eclipse.dialogs), which no registry
 * serves: the label part of a field, which a caller may replace (see TextField#setFieldLabel).
 */
package com.calveria.eclipse.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Draws the label of a field; this one as plain text.
 */
public class FieldLabel {

	/**
	 * Creates the label control in the first column of a field.
	 *
	 * @param parent the parent composite
	 * @param text the label text
	 * @return the control
	 */
	public Control createControl(Composite parent, String text) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text == null ? "" : text); //$NON-NLS-1$
		return label;
	}
}
