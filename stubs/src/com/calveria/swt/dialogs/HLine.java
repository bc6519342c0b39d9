/*
 * Stand-in for the vendor's SWT field library (com.calveria.swt.dialogs), which no registry
 * serves. Only the members that the plug-in calls are here.
 */
package com.calveria.swt.dialogs;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A horizontal separator line across all columns.
 */
public class HLine extends AbstractField {

	/**
	 * Creates the line.
	 */
	public HLine() {
		super(null);
	}

	@Override
	public void createWidgets(Composite parent) {
		Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		line.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, COLUMNS, 1));
	}

	/**
	 * A line has nothing to refresh.
	 */
	@Override
	public void refresh(boolean layout) {
	}
}
