/*
 * Stand-in for the vendor's dialog fields (com.calveria.eclipse.dialogs), which no registry
 * serves. Only the members that the plug-in calls are here.
 */
package com.calveria.eclipse.dialogs;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.calveria.eclipse.dialogs.validators.ValueValidator;

/**
 * A labelled text input whose value a validator can check, and whose label can be replaced (for
 * instance by a hyperlink).
 */
public class TextField extends com.calveria.swt.dialogs.TextField implements IField {

	private ValueValidator<String> validator;

	private FieldLabel fieldLabel;

	/**
	 * @param label the text shown before the input
	 */
	public TextField(String label) {
		super(label);
	}

	/**
	 * @param validator checks the text in {@link #validate()}
	 */
	public void setValidator(ValueValidator<String> validator) {
		this.validator = validator;
	}

	/**
	 * @param fieldLabel draws the label instead of plain text; set it before the widgets are made
	 */
	public void setFieldLabel(FieldLabel fieldLabel) {
		this.fieldLabel = fieldLabel;
	}

	@Override
	protected Control createLabel(Composite parent) {
		if (fieldLabel != null) {
			return fieldLabel.createControl(parent, getLabel());
		}
		return super.createLabel(parent);
	}

	@Override
	public IMessageProvider validate() {
		if (!isEnabled() || validator == null || validator.isValid(getValue())) {
			return null;
		}
		return validator;
	}
}
