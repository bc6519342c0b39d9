/*
 * Tests the Browse... buttons of the ASim project page by building the page in a throwaway shell
 * on the UI thread and running each button's handler. Each handler opens a modal list dialog, so
 * the helper first arms a timer. The timer runs from inside the dialog's event loop, reads the
 * dialog's table and closes the dialog, which lets the handler return.
 */
package fenvoVio.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

import util.AutosarTestProjects;

/**
 * The Browse... buttons of the ASim project page list the open AUTOSAR projects
 * (Autosar source project) and what the source project's model holds (Target component:
 * compositions, component types, mappings).
 */
public class NewFenvoVioPageTest {

	@Test
	public void browseListsProjectsAndModelElements() throws Exception {
		IProject source = AutosarTestProjects.importModel("FenvoModel", "autosar21");
		// A project without the AUTOSAR setup, which the project list must leave out.
		IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("FenvoPlain");
		plain.create(null);
		plain.open(null);
		try {
			// SWT widgets may only be built and used on the UI thread, so the whole page lives
			// inside this call.
			List<List<String>> listed = Display.getDefault().syncCall(() -> {
				Shell shell = new Shell();
				NewFenvoVioPage page = new NewFenvoVioPage("page", false);
				page.setInitialAutosarSourceProject("FenvoModel");
				page.createControl(shell);
				// components first: cancelling the project choice forgets the source project
				List<String> components = browse("Component selection", page::handleTargetComponentButtonSelected);
				List<String> projects = browse("Select an Autosar project", page::handleSourceProjectButtonSelected);
				page.dispose();
				shell.dispose();
				return Arrays.asList(projects, components);
			});
			// The first list is the projects one, in the order Arrays.asList was given them.
			assertTrue(listed.get(0).contains("FenvoModel"));
			assertFalse(listed.get(0).contains("FenvoPlain"));
			assertEquals(Arrays.asList("EngineCtrl", "EngineEcuMapping", "SpeedSensor", "Vehicle"), listed.get(1));
		} finally {
			plain.delete(true, null);
			source.delete(true, null);
		}
	}

	/**
	 * Presses a Browse... button (runs its handler) and reads the list of the dialog it opens,
	 * then cancels the dialog. Runs on the UI thread.
	 * @return the labels listed, sorted
	 */
	private static List<String> browse(String title, Runnable handler) {
		Display display = Display.getCurrent();
		List<String> labels = new ArrayList<>();
		// Polls every 200 ms, up to 50 times (about 10 seconds), for a shell whose text is the
		// given title.
		display.timerExec(200, new Runnable() {
			int tries;

			@Override
			public void run() {
				for (Shell dialog : display.getShells()) {
					if (title.equals(dialog.getText())) {
						Table table = find(dialog);
						// The dialog may show before its rows are filled, so an empty table waits
						// for the next tick.
						if (table.getItemCount() == 0) {
							break;
						}
						for (TableItem item : table.getItems()) {
							labels.add(item.getText());
						}
						// Closing ends the dialog's modal loop, so handler.run below returns.
						dialog.close();
						return;
					}
				}
				if (++tries < 50) {
					display.timerExec(200, this);
				}
			}
		});
		handler.run();
		// Sorting makes the comparison independent of the dialog's row order.
		Collections.sort(labels);
		return labels;
	}

	/**
	 * Returns the first Table in depth-first order under the parent, or null.
	 */
	private static Table find(Composite parent) {
		for (Control child : parent.getChildren()) {
			if (child instanceof Table) {
				return (Table) child;
			}
			if (child instanceof Composite && find((Composite) child) != null) {
				return find((Composite) child);
			}
		}
		return null;
	}
}
