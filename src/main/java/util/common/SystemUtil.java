/*
 * Gathers system helpers behind a shared instance and two static console streams. The console is
 * created and registered once, when the class loads, and out and err write to it. Each dialog
 * method hands its work to the UI thread, through syncExec when it needs an answer and asyncExec
 * for the error dialog, and carries results back in one-element arrays. The source and include
 * lists of a simulation project are each stored as one property, joined with ";", through
 * FileManagement.
 */
package util.common;

import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;

import com.calveria.ab.asim.ui.Activator;

/**
 * System helpers of ASim: the ASim console streams, dates, dialogs that can be opened from any
 * thread, and the lists of C sources and include folders of a simulation project.
 */
public class SystemUtil {

	/** The shared instance. */
	public static final SystemUtil eINSTANCE = new SystemUtil();

	/** The name of the ASim console. */
	private static final String CONSOLE_NAME = "Standard console";

	/** The separator of the paths of a list kept as one project property. */
	private static final String LIST_SEPARATOR = ";";

	/**
	 * Must stay above out and err: static fields initialize in textual order, so both streams need
	 * this console to exist already, and placing it below would give them null.
	 */
	private static final MessageConsole console = createConsole();

	/** The output stream of the ASim console. */
	public static final PrintStream out = new PrintStream(console.newMessageStream(), true);

	/** The error stream of the ASim console. */
	public static final PrintStream err = new PrintStream(console.newMessageStream(), true);

	/**
	 * Private so that eINSTANCE stays the only instance.
	 */
	private SystemUtil() {
	}

	private static MessageConsole createConsole() {
		// No image descriptor is given for the console.
		MessageConsole messageConsole = new MessageConsole(CONSOLE_NAME, null);
		// Registering makes the console appear in the console view and lets showConsoleByName find
		// it by its name.
		ConsolePlugin.getDefault().getConsoleManager().addConsoles(new IConsole[] { messageConsole });
		return messageConsole;
	}

	/**
	 * Formats the current date.
	 * @param pattern a {@link SimpleDateFormat} pattern
	 * @return the current date in the pattern
	 */
	public String date(String pattern) {
		// A new format is made on each call because SimpleDateFormat is not thread-safe; e.g.
		// "yyyyMMdd" gives eight digits.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * Tells whether a file name is the name of a C source file.
	 * @param fileName a file name
	 * @return <code>true</code> if the name ends with <code>.c</code>
	 */
	public boolean isCFile(String fileName) {
		// The test is case-sensitive, so "a.C" is not taken as a C file.
		return fileName.endsWith(".c");
	}

	/**
	 * Opens an information dialog on the UI thread and waits until it is closed.
	 * @param title the title of the dialog
	 * @param message the message
	 */
	public void openInformationDialog(final String title, final String message) {
		// syncExec blocks the calling thread until the dialog is closed; on the UI thread itself
		// it runs directly.
		getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openInformation(getShell(), title, message);
			}
		});
	}

	/**
	 * Opens a warning dialog on the UI thread and waits until it is closed.
	 * @param title the title of the dialog
	 * @param message the message
	 */
	public void openWarningDialog(final String title, final String message) {
		getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openWarning(getShell(), title, message);
			}
		});
	}

	/**
	 * Opens an error dialog on the UI thread and waits until it is closed.
	 * @param title the title of the dialog
	 * @param message the message
	 */
	public void openErrorDialog(final String title, final String message) {
		getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				MessageDialog.openError(getShell(), title, message);
			}
		});
	}

	/**
	 * Asks a Yes/No question on the UI thread.
	 * @param title the title of the dialog
	 * @param message the question
	 * @return <code>true</code> if the user answered Yes
	 */
	public boolean openQuestionDialog(final String title, final String message) {
		// An anonymous class can only use final locals, so the answer goes out through an array
		// and is read once syncExec has returned.
		final boolean[] answer = new boolean[1];
		getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				answer[0] = MessageDialog.openQuestion(getShell(), title, message);
			}
		});
		return answer[0];
	}

	/**
	 * Asks a Yes/No/Cancel question on the UI thread, with a "Remember my decision" toggle. When
	 * the toggle is checked, Yes stores {@link MessageDialogWithToggle#ALWAYS} and No stores
	 * {@link MessageDialogWithToggle#NEVER} under the key, so the question is not asked again.
	 * @param title the title of the dialog
	 * @param message the question
	 * @param store the preference store that remembers the decision
	 * @param key the preference key of the decision
	 * @return {@link org.eclipse.jface.dialogs.IDialogConstants#YES_ID}, <code>NO_ID</code>,
	 *         <code>CANCEL_ID</code>, or {@link org.eclipse.swt.SWT#DEFAULT} if the dialog was
	 *         closed without an answer
	 */
	public int openQuestionRememberMyDecisionDialog(final String title, final String message, final IPreferenceStore store, final String key) {
		final int[] answer = new int[1];
		getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				answer[0] = MessageDialogWithToggle.openYesNoCancelQuestion(getShell(), title, message,
						"Remember my decision", false, store, key).getReturnCode();
			}
		});
		// The toggle writes into the store; the save runs on the calling thread, and only when the
		// store reports a change. A store that is not persistent keeps the decision in memory
		// only.
		if (store.needsSaving() && store instanceof IPersistentPreferenceStore) {
			try {
				((IPersistentPreferenceStore) store).save();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return answer[0];
	}

	/**
	 * Lets the user choose a directory, on the UI thread.
	 * @param title the title of the dialog
	 * @param message the message of the dialog
	 * @param initialDirectory the directory first shown, or <code>null</code>
	 * @return the chosen directory, <code>null</code> if the dialog was cancelled
	 */
	public String openDirectoryDialog(final String title, final String message, final String initialDirectory) {
		final String[] directory = new String[1];
		getDisplay().syncExec(new Runnable() {
			@Override
			public void run() {
				DirectoryDialog dialog = new DirectoryDialog(getShell());
				dialog.setText(title);
				dialog.setMessage(message);
				// A null filter path leaves the dialog at its default directory.
				dialog.setFilterPath(initialDirectory);
				directory[0] = dialog.open();
			}
		});
		return directory[0];
	}

	/**
	 * Shows an ASim error to the user and gives it as an error status. The dialog is opened on the
	 * UI thread without waiting, so that it can be called while the workspace or a model is locked.
	 * @param message the error message
	 * @param exception the cause, or <code>null</code>
	 * @return the error status
	 */
	public static IStatus aSimErrorDialog(String message, Throwable exception) {
		final IStatus status = new Status(IStatus.ERROR, Activator.PLUGIN_ID, message, exception);
		// asyncExec returns at once, so the status is returned before the dialog appears.
		getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				ErrorDialog.openError(getShell(), "ASim Error", null, status);
			}
		});
		return status;
	}

	/**
	 * Brings a console to the front of the console view, opening the view if needed.
	 * @param name the name of the console
	 */
	public void showConsoleByName(String name) {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		// The first console with that name is shown; with no match nothing happens.
		for (IConsole existing : manager.getConsoles()) {
			if (name.equals(existing.getName())) {
				manager.showConsoleView(existing);
				return;
			}
		}
	}

	/**
	 * @param project an ASim project
	 * @return the fully qualified name of the component the project simulates (its
	 *         <code>SIMULATED_COMPONENT</code> property)
	 */
	public String getSimulatedComponent(IProject project) {
		return FileManagement.getProperty(project, "SIMULATED_COMPONENT");
	}

	/**
	 * @param project a simulation project
	 * @return the C source files and folders chosen for the project (file system paths)
	 */
	public List<String> getSourceList(IProject project) {
		return getList(project, "SOURCE_LIST");
	}

	/**
	 * Records the C source files and folders chosen for a simulation project.
	 * @param project a simulation project
	 * @param sourceList the file system paths
	 */
	public void setSourceList(IProject project, List<String> sourceList) {
		setList(project, "SOURCE_LIST", sourceList);
	}

	/**
	 * @param project a simulation project
	 * @return the include folders chosen for the project (file system paths)
	 */
	public List<String> getIncludeList(IProject project) {
		return getList(project, "INCLUDE_LIST");
	}

	/**
	 * Records the include folders chosen for a simulation project.
	 * @param project a simulation project
	 * @param includeList the file system paths
	 */
	public void setIncludeList(IProject project, List<String> includeList) {
		setList(project, "INCLUDE_LIST", includeList);
	}

	/**
	 * A missing property gives an empty list. Empty entries are dropped, so "a.c;;inc" gives [a.c,
	 * inc], and a path holding ";" comes back as two entries.
	 */
	private List<String> getList(IProject project, String key) {
		List<String> list = new ArrayList<String>();
		String value = FileManagement.getProperty(project, key);
		if (value != null) {
			for (String path : value.split(LIST_SEPARATOR)) {
				if (!path.isEmpty()) {
					list.add(path);
				}
			}
		}
		return list;
	}

	private void setList(IProject project, String key, List<String> list) {
		// An empty list is stored as an empty string, which getList reads back as an empty list.
		FileManagement.setProperty(project, key, String.join(LIST_SEPARATOR, list));
	}

	private static Display getDisplay() {
		// Needs a running workbench.
		return PlatformUI.getWorkbench().getDisplay();
	}

	private static Shell getShell() {
		// The modal dialog shell provider gives the shell to parent the dialogs on, whichever
		// thread asked for them.
		return PlatformUI.getWorkbench().getModalDialogShellProvider().getShell();
	}
}
