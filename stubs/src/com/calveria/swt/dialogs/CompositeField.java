/*
 * Stand-in for the vendor's SWT field library (com.calveria.swt.dialogs), which no registry
 * serves. Only the members that the plug-in calls are here.
 */
package com.calveria.swt.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/**
 * A titled block of fields. Changes of the inner fields reach the listeners of the block with the
 * inner field as source; enabling the block enables every inner field.
 */
public class CompositeField extends AbstractField {

	private final IField[] fields;

	private boolean group;

	private Composite composite;

	/**
	 * @param label the title of the block
	 * @param fields the inner fields
	 */
	public CompositeField(String label, IField[] fields) {
		super(label);
		this.fields = fields;
		for (IField field : fields) {
			field.addPropertyChangeListener(event -> firePropertyChange(event));
		}
	}

	/**
	 * @return the inner fields
	 */
	protected IField[] getFields() {
		return fields;
	}

	/**
	 * @param group whether the block is drawn as a framed group with its title on the frame
	 */
	public void setGroup(boolean group) {
		this.group = group;
	}

	@Override
	public void createWidgets(Composite parent) {
		if (group) {
			Group frame = new Group(parent, SWT.NONE);
			frame.setText(getLabel() == null ? "" : getLabel()); //$NON-NLS-1$
			composite = frame;
		} else {
			composite = new Composite(parent, SWT.NONE);
		}
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, COLUMNS, 1));
		composite.setLayout(new GridLayout(COLUMNS, false));
		if (!group && getLabel() != null) {
			Label title = new Label(composite, SWT.NONE);
			title.setText(getLabel());
			title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, COLUMNS, 1));
		}
		for (IField field : fields) {
			field.createWidgets(composite);
		}
		refresh(false);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		for (IField field : fields) {
			field.setEnabled(enabled);
		}
	}

	@Override
	public void refresh(boolean layout) {
		if (composite == null || composite.isDisposed()) {
			return;
		}
		for (IField field : fields) {
			field.refresh(false);
		}
		if (layout) {
			composite.getParent().layout(true, true);
		}
	}
}
