/*
 * Builds the projects an ASim launch needs on AUTOSAR 2.1, launches a saved Automatic
 * configuration in run mode, then polls until both the simulator process and ElnoNex's test
 * results are in. The configuration names the scenario Ramp and points it at the scenario file's
 * location. The assertions expect the log name pattern's #component# to become the component name.
 */
package launchConfigurations.tabGroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import autosar21.util.Autosar21ReleaseDescriptor;
import core.autosar21.projectCreation.ScenarioProjectCreationManager;
import core.common.SimulateTarget;
import core.common.SimulationProjects;
import core.common.asimDocumentGeneration.TestDescription.TestState;
import core.common.asimDocumentGeneration.TestDescription.TestSuite;
import elnonex.view.common.ElnoNex;

/**
 * ASim launch on AUTOSAR 2.1: an Automatic launch of an ASim configuration of a simulation project made
 * from the 2.1 test model (and a 2.1 scenario project) generates, builds and runs a passing C scenario, and ElnoNex shows its
 * suite as OK.
 */
public class ASimLaunchConfigurationDelegate21Test {

	@Test
	public void automaticLaunchOnAutosar21() throws Exception {
		IProject source = SimulationProjects.createSourceProject("Launch21Src", "autosar21", Autosar21ReleaseDescriptor.INSTANCE);
		IProject simulation = SimulationProjects.createSimulationProject("Launch21Sim", source, "autosar21", Autosar21ReleaseDescriptor.INSTANCE);
		// The scenario project is made by a job. With the workspace root as its rule, no other
		// workspace change runs during it, and join waits for it to end.
		ScenarioProjectCreationManager creation = new ScenarioProjectCreationManager("Launch21Scn", new Path(""), SimulationProjects.COMPONENT,
				new String[] { source.getName() }, "CygwinToolchain");
		creation.setRule(ResourcesPlugin.getWorkspace().getRoot());
		creation.schedule();
		creation.join();
		IProject scenarios = ResourcesPlugin.getWorkspace().getRoot().getProject("Launch21Scn");
		// The Ramp scenario comes from the autosar30 data folder and is used unchanged on 2.1.
		try (InputStream in = new FileInputStream(SimulationProjects.data("autosar30/scenarios/Ramp.c"))) {
			scenarios.getFile("Ramp.c").create(in, true, null);
		}
		// This absolute portable path is used in the configuration's "Ramp>path;" entry.
		String ramp = scenarios.getFile("Ramp.c").getLocation().toPortableString();

		ILaunchConfiguration saved = SimulationProjects.automaticConfiguration("Launch21Sim", "log_#component#.txt", "{{Ramp}}", "Ramp>" + ramp + ";",
				null, null);
		saved.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());

		// findView only finds a view that is open; a null result fails the assert below.
		ElnoNex elnoNex = Display.getDefault().syncCall(() -> (ElnoNex) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
				.findView("com.calveria.ab.asim.ui.elnonex"));
		assertNotNull(elnoNex);
		IProcess process = null;
		List<TestSuite> suites = elnoNex.getTestDescription().getTestSuites();
		// Checks every 500 ms, for up to 180 seconds, because the simulator runs only after
		// generation and building. The loop stops once the simulator has ended and one suite holds
		// test cases.
		for (long until = System.currentTimeMillis() + 180000; System.currentTimeMillis() < until; Thread.sleep(500)) {
			// The simulator process is found by its launch label, built from the configuration
			// name, "[Automatic]" and the simulator name.
			process = SimulationProjects.simulator("Launch21Sim [Automatic] " + SimulateTarget.SIMULATOR_NAME);
			suites = elnoNex.getTestDescription().getTestSuites();
			if (process != null && process.isTerminated() && suites.size() == 1 && !suites.get(0).getTestCases().isEmpty()) {
				break;
			}
		}
		assertNotNull(process, "no simulator was launched");
		assertEquals(0, process.getExitValue());
		assertEquals(1, suites.size());
		// #component# in the pattern became EngineCtrl.
		assertEquals("log_EngineCtrl.txt", suites.get(0).getLogName());
		assertEquals(TestState.OK, suites.get(0).getTestState());
		assertEquals("TorqueOut_Torque", suites.get(0).getTestCases().get(0).getDataName());

		// Cleanup runs only when every assertion before it has passed.
		saved.delete();
		for (IProject project : new IProject[] { simulation, scenarios, source }) {
			project.delete(true, null);
		}
	}
}
