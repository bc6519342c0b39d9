/*
 * Stand-in for the vendor's SWT field library (com.calveria.swt.dialogs), which no registry
 * serves. Only the members that the plug-in calls are here.
 */
package com.calveria.swt.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;

/**
 * A labelled one-line text input with optional action buttons. Every change of its text, typed
 * or set, is told to the listeners as property "value".
 */
public class TextField extends AbstractField {

	private String value;

	private boolean readOnly;

	private Control labelControl;

	private Text text;

	/**
	 * @param label the text shown before the input
	 */
	public TextField(String label) {
		this(label, ""); //$NON-NLS-1$
	}

	/**
	 * @param label the text shown before the input
	 * @param value the first value
	 */
	public TextField(String label, String value) {
		super(label);
		this.value = value;
	}

	/**
	 * @return the current text
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the text, shows it and tells the listeners (property "value").
	 *
	 * @param value the new text
	 */
	public void setValue(String value) {
		String oldValue = this.value;
		this.value = value;
		String shown = value == null ? "" : value; //$NON-NLS-1$
		if (text != null && !text.isDisposed() && !text.getText().equals(shown)) {
			text.setText(shown);
		}
		firePropertyChange("value", oldValue, value); //$NON-NLS-1$
	}

	/**
	 * Sets the text to the decimal form of a number.
	 *
	 * @param value the number
	 */
	public void setDoubleValue(double value) {
		setValue(String.valueOf(value));
	}

	/**
	 * @param readOnly whether the text can only be read, not typed
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		refresh(false);
	}

	@Override
	public void createWidgets(Composite parent) {
		labelControl = createLabel(parent);
		labelControl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		text = new Text(parent, SWT.BORDER | SWT.SINGLE);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, COLUMNS - 2, 1);
		data.widthHint = 200;
		text.setLayoutData(data);
		text.setText(value == null ? "" : value); //$NON-NLS-1$
		text.addModifyListener(event -> {
			String oldValue = TextField.this.value;
			TextField.this.value = text.getText();
			firePropertyChange("value", oldValue, TextField.this.value); //$NON-NLS-1$
		});
		createActionBar(parent, false);
		refresh(false);
	}

	@Override
	public void refresh(boolean layout) {
		if (text == null || text.isDisposed()) {
			return;
		}
		String shown = value == null ? "" : value; //$NON-NLS-1$
		if (!text.getText().equals(shown)) {
			text.setText(shown);
		}
		text.setEditable(!readOnly);
		text.setEnabled(isEnabled());
		labelControl.setEnabled(isEnabled());
		refreshActions();
		if (layout) {
			text.getParent().layout(true);
		}
	}
}
