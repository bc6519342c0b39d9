/*
 * Creates a simulation project with SimulationProjectCreationManager while auto-building is off.
 * It opens the project's registered ASim property page in a non-blocking dialog and gathers every
 * Label text under the page. It then ticks Enable Coverage, fires Selection on the dialog button
 * whose data is OK_ID, and reads ENABLE_COVERAGE back through FileManagement. Auto-building is
 * switched back on at the end.
 */
package properties.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

import autosar3x.util.Autosar3xReleaseDescriptor;
import core.common.projectCreation.CCodeProjects;
import core.common.projectCreation.SimulationProjectCreationManager;
import util.common.FileManagement;

/**
 * The registered ASim page of a simulation project shows its source project and component;
 * checking its coverage box and OK switch coverage on (ENABLE_COVERAGE in ASim.properties).
 */
public class ASimPropertyPageTest {

	private static final String PAGE_ID = "com.calveria.ab.asim.properties.asimVFBPropertyPage";

	@Test
	public void pageShowsTheSourcesAndOkSwitchesCoverage() throws Exception {
		// Auto-building is off so that creating the project starts no build during the test.
		CCodeProjects.setAutoBuilding(false);
		// The component path and the single source project "Demo" are what the page is expected to
		// show. runInWorkspace(null) creates the project on the calling thread before the dialog
		// opens.
		new SimulationProjectCreationManager("AsimPage", ResourcesPlugin.getWorkspace().getRoot().getLocation(),
				"/Demo/Components/EngineCtrl", new String[] { "Demo" }, "CygwinToolchain", "VFBSimulation",
				Autosar3xReleaseDescriptor.INSTANCE, new ArrayList<>(), new ArrayList<>(), false, false, false).runInWorkspace(null);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("AsimPage");

		List<String> texts = Display.getDefault().syncCall(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project, PAGE_ID, new String[] { PAGE_ID }, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			List<String> found = new ArrayList<>();
			Control page = ((IDialogPage) dialog.getSelectedPage()).getControl();
			collect(page, found);
			for (Button box : buttons(page, new ArrayList<>())) {
				if ("Enable Coverage".equals(box.getText())) {
					// SWT's setSelection sends no Selection event, so the new state has to be read
					// from the box when OK is pressed.
					box.setSelection(true);
				}
			}
			for (Button button : buttons(dialog.getShell(), new ArrayList<>())) {
				// JFace dialog buttons carry their id as data, which identifies OK regardless of
				// its label.
				if (Integer.valueOf(IDialogConstants.OK_ID).equals(button.getData())) {
					button.notifyListeners(SWT.Selection, null);
				}
			}
			return found;
		});
		// The collected texts serve as the failure message, showing what the page did contain.
		assertTrue(texts.contains("Demo"), texts.toString());
		assertTrue(texts.contains("/Demo/Components/EngineCtrl"), texts.toString());
		assertEquals("true", FileManagement.getProperty(project, "ENABLE_COVERAGE"));
		project.delete(true, null);
		CCodeProjects.setAutoBuilding(true);
	}

	/**
	 * Only Label texts are gathered, so the project and component must appear as labels to be
	 * found.
	 */
	private static void collect(Control control, List<String> texts) {
		if (control instanceof Label) {
			texts.add(((Label) control).getText());
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, texts);
			}
		}
	}

	/**
	 * Check boxes are SWT Buttons too, so this list serves both the coverage box and the dialog's
	 * OK.
	 */
	private static List<Button> buttons(Control control, List<Button> found) {
		if (control instanceof Button) {
			found.add((Button) control);
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				buttons(child, found);
			}
		}
		return found;
	}
}
