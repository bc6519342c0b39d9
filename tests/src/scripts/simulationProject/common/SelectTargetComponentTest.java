/*
 * Drives the Select Target Component script against a simulation project that references an
 * imported AUTOSAR 3.0 model, and reads back the explorer's selection. The first test opens the
 * software explorer on the UI thread. It then sets the SIMULATED_COMPONENT property once per kind
 * of element and runs the script, comparing the selected element's short name each time. The
 * second test runs both scripts on a project with no references and checks their results. Every
 * script run and every widget read goes through Display.syncCall, because the scripts and the
 * viewer belong to the UI thread.
 */
package scripts.simulationProject.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import com.calveria.ab.common.ui.views.explorer.TreeAwareCommonNavigator;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;

import util.AutosarTestProjects;
import util.common.FileManagement;

/**
 * "Select Target Component" on a simulation project selects its simulated
 * component in the active software explorer, looked up in the source project's model as a
 * composition, then a component type, then a SW-component-to-ECU mapping. Without a referenced
 * project it fails and Select Autosar Source Project has nothing to do.
 */
public class SelectTargetComponentTest {

	@Test
	public void simulatedComponentIsSelectedInTheExplorer() throws Exception {
		// The source project holds the model, and the simulation project references it, so the
		// script must reach the model through that reference.
		IProject source = AutosarTestProjects.importModel("SelectModel", "autosar30");
		IProject simulation = AutosarTestProjects.create("SelectSimulation", "autosar30", source);
		try {
			TreeAwareCommonNavigator navigator = Display.getDefault().syncCall(() -> {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				// showView opens the view, or activates it if it is already open, and must run on
				// the UI thread; the cast assumes that this view id is implemented by
				// TreeAwareCommonNavigator.
				return (TreeAwareCommonNavigator) page.showView("com.calveria.ab.aat.ui.explorer.software");
			});
			// The three paths cover a composition, a component type and an ECU mapping, one
			// element of each kind in the model.
			assertEquals("Vehicle", select(simulation, navigator, "/Demo/Compositions/Vehicle"));
			assertEquals("EngineCtrl", select(simulation, navigator, "/Demo/Components/EngineCtrl"));
			assertEquals("EngineEcuMapping", select(simulation, navigator, "/Demo/Ecu/VehicleSystem/VehicleMapping/EngineEcuMapping"));
		} finally {
			simulation.delete(true, null);
			source.delete(true, null);
		}
	}

	@Test
	public void withoutReferencedProjectTheScriptsTakeTheirOwnBranch() throws Exception {
		// Created directly rather than through AutosarTestProjects, so the project has no AUTOSAR
		// nature and references nothing.
		IProject simulation = ResourcesPlugin.getWorkspace().getRoot().getProject("UnreferencedSimulation");
		simulation.create(null);
		simulation.open(null);
		ActionScriptContext context = new ActionScriptContext();
		context.setSelection(simulation);
		try {
			// Expected to return false, since there is no referenced project in which to find a
			// component.
			assertFalse(Display.getDefault().syncCall(() -> new SelectTargetComponent() {
			}.run(context)));
			// Expected to return true on the same selection, in contrast to the script above.
			assertTrue(Display.getDefault().syncCall(() -> new SelectAutosarSourceProject() {
			}.run(context)));
		} finally {
			simulation.delete(true, null);
		}
	}

	/**
	 * Runs the script on the simulation project for a simulated component.
	 * @return the short name of what the explorer then has selected
	 */
	private static String select(IProject simulation, TreeAwareCommonNavigator navigator, String component) throws Exception {
		// The script reads this project property as the full path of the element to select; each
		// call overwrites the previous value.
		FileManagement.setProperty(simulation, "SIMULATED_COMPONENT", component);
		ActionScriptContext context = new ActionScriptContext();
		context.setSelection(simulation);
		// true means that the script found the element and requested its selection.
		assertTrue(Display.getDefault().syncCall(() -> new SelectTargetComponent() {
		}.run(context)));
		// the script selects asynchronously on the UI thread: this call runs after it
		return Display.getDefault().syncCall(() -> {
			List<?> selected = ((IStructuredSelection) navigator.getCommonViewer().getSelection()).toList();
			// Anything other than exactly one selected element is returned as the list's text, so
			// a failing assertion shows what was selected, including an empty list.
			return selected.size() == 1 ? ((Identifiable) selected.get(0)).getShortName() : selected.toString();
		});
	}
}
