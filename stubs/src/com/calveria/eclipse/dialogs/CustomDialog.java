/*
 * Stand-in for the vendor's dialog fields (com.calveria.eclipse.dialogs), which no registry
 * serves. Only the members that the plug-in (and DialogWithProgress) call are here.
 */
package com.calveria.eclipse.dialogs;

import java.beans.PropertyChangeListener;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A modal dialog with a title area that shows its fields one under the other. After every change
 * of a field all fields are checked: the first refusal is shown in the title area, and an error
 * disables the first button (OK). Button i returns i, so the first button returns
 * {@link #OK} and the second {@link #CANCEL}.
 */
public class CustomDialog extends TitleAreaDialog {

	private final String windowTitle;

	private final String title;

	private final String message;

	private final IField[] fields;

	private String[] buttonLabels = { IDialogConstants.OK_LABEL, IDialogConstants.CANCEL_LABEL };

	private final PropertyChangeListener validationListener = event -> validate();

	/**
	 * @param parentShell the parent shell, or null for the active workbench shell
	 * @param windowTitle the text of the window's title bar
	 * @param title the title shown in the title area
	 * @param message the message shown under the title while all fields are good
	 * @param fields the fields, shown in this order
	 */
	public CustomDialog(Shell parentShell, String windowTitle, String title, String message, IField[] fields) {
		super(parentShell);
		this.windowTitle = windowTitle;
		this.title = title;
		this.message = message;
		this.fields = fields;
	}

	/**
	 * Replaces the OK and Cancel buttons; set it before {@link #open()}.
	 *
	 * @param labels the button texts; button i returns i
	 */
	public void setButtonLabels(String[] labels) {
		this.buttonLabels = labels;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(windowTitle);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Composite composite = new Composite(area, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Four columns: label, two for the input, one for the action buttons.
		composite.setLayout(new GridLayout(4, false));
		for (IField field : fields) {
			field.createWidgets(composite);
			field.addPropertyChangeListener(validationListener);
		}
		setTitle(title);
		setMessage(message);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		for (int i = 0; i < buttonLabels.length; i++) {
			createButton(parent, i, buttonLabels[i], i == 0);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		setReturnCode(buttonId);
		close();
	}

	@Override
	protected Control createContents(Composite parent) {
		Control contents = super.createContents(parent);
		validate();
		return contents;
	}

	@Override
	public boolean close() {
		for (IField field : fields) {
			field.removePropertyChangeListener(validationListener);
		}
		return super.close();
	}

	/**
	 * Checks the fields in order and shows the first refusal, or the message when all are good.
	 */
	protected void validate() {
		if (getShell() == null || getShell().isDisposed()) {
			return;
		}
		IMessageProvider failed = null;
		for (IField field : fields) {
			failed = field.validate();
			if (failed != null) {
				break;
			}
		}
		if (failed == null) {
			setMessage(message);
		} else {
			setMessage(failed.getMessage(), failed.getMessageType());
		}
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null) {
			ok.setEnabled(failed == null || failed.getMessageType() != IMessageProvider.ERROR);
		}
	}
}
