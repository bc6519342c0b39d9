/*
 * Turns CustomDialog into an IRunnableContext. createDialogArea adds a ProgressMonitorPart under
 * the fields and remembers the field composite. run disables the fields and the button bar and
 * runs the operation through ModalContext with the progress part as its monitor. It then restores
 * the controls. Both fields are set only in createDialogArea, so run works only once the dialog is
 * open.
 */
package fenroNix.common;

import com.calveria.eclipse.dialogs.CustomDialog;
import com.calveria.eclipse.dialogs.IField;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.operation.ModalContext;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog of fields with a progress bar under them, in which long operations started from the
 * dialog run. While one runs, the fields and buttons are disabled and the progress bar shows its
 * progress; a cancelable one can be stopped with the progress bar's stop button.
 */
public class DialogWithProgress extends CustomDialog implements IRunnableContext {

	/** The progress bar, made with the dialog area. */
	private ProgressMonitorPart progressMonitorPart;

	/** The composite of the fields. */
	private Control fieldArea;

	/**
	 * @param parentShell the parent shell, or null for the active workbench shell
	 * @param windowTitle the text of the window's title bar
	 * @param title the title shown in the title area
	 * @param message the message shown under the title while all fields are good
	 * @param fields the fields, shown in this order
	 */
	public DialogWithProgress(Shell parentShell, String windowTitle, String title, String message, IField... fields) {
		super(parentShell, windowTitle, title, message, fields);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Control[] children = area.getChildren();
		// Takes the last child of the area as the field composite, which depends on CustomDialog
		// adding its fields last; the progress part is added only after this.
		fieldArea = children[children.length - 1];
		// Made after the fields so that it sits under them; true gives it a stop button.
		progressMonitorPart = new ProgressMonitorPart(area, null, true);
		// Fills the width and stays at the bottom without taking extra height.
		progressMonitorPart.setLayoutData(new GridData(SWT.FILL, SWT.END, true, false));
		return area;
	}

	/**
	 * Runs the operation in the dialog, which must be open; it returns when the operation ends.
	 *
	 * @param fork true to run the operation in another thread (the dialog keeps responding)
	 * @param cancelable whether the operation can be stopped
	 * @param runnable the operation
	 * @throws InvocationTargetException wraps what the operation throws
	 * @throws InterruptedException if the operation was stopped
	 */
	@Override
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable) throws InvocationTargetException, InterruptedException {
		Control buttonBar = getButtonBar();
		fieldArea.setEnabled(false);
		buttonBar.setEnabled(false);
		if (cancelable) {
			// With null, the progress part's own stop button cancels the run; the finally block
			// detaches it again.
			progressMonitorPart.attachToCancelComponent(null);
		}
		try {
			// With fork false, the operation runs in the UI thread while ModalContext keeps events
			// flowing. What the operation throws reaches the caller as InvocationTargetException,
			// and a cancel as InterruptedException.
			ModalContext.run(runnable, fork, progressMonitorPart, getShell().getDisplay());
		} finally {
			// The dialog may be closed during the run, which disposes its widgets; the restore is
			// then skipped so no disposed control is touched.
			if (!progressMonitorPart.isDisposed()) {
				if (cancelable) {
					progressMonitorPart.removeFromCancelComponent(null);
				}
				progressMonitorPart.done();
				// The cancel flag is cleared so that the next run does not start out canceled.
				progressMonitorPart.setCanceled(false);
				fieldArea.setEnabled(true);
				buttonBar.setEnabled(true);
			}
		}
	}
}
