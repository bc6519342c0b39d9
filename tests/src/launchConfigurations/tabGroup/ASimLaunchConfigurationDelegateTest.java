/*
 * Runs a complete Automatic ASim launch and checks everything it leaves behind. The test builds
 * source, simulation and scenario projects through SimulationProjects and saves a configuration
 * naming two scenarios. It launches that configuration in run mode, then polls the simulator
 * process and the ElnoNex view's test description until both have settled. It checks the exit
 * value, log names, suite states and scenario positions. It then fires the view's Generate
 * documentation action on the UI thread, reads the written HTML, and deletes the configuration and
 * projects.
 */
package launchConfigurations.tabGroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import core.common.SimulateTarget;
import core.common.SimulationProjects;
import core.common.asimDocumentGeneration.TestDescription.TestState;
import core.common.asimDocumentGeneration.TestDescription.TestSuite;
import core.common.asimDocumentGeneration.TestDescription.TestSuite.TestCase;
import elnonex.view.common.ElnoNex;

/**
 * The ASim launch (the run, its exit value, logs and report) and ElnoNex (its results, Generate
 * documentation): an Automatic launch of an ASim configuration of a simulation project made from
 * the 3.x test model, with one C scenario that passes and one ISN scenario that fails, really
 * compiles the component's C code with gcc, runs it, and ElnoNex shows a passing and a failing
 * suite; the view's Generate documentation writes Documents/ASim_Document.html.
 */
public class ASimLaunchConfigurationDelegateTest {

	@Test
	public void automaticLaunchRunsTheScenariosAndFillsElnoNex() throws Exception {
		IProject source = SimulationProjects.createSourceProject("LaunchSrc");
		IProject simulation = SimulationProjects.createSimulationProject("LaunchSim", source);
		IProject scenarios = SimulationProjects.createScenarioProject("LaunchScn", source);
		// Scenario locations are taken as portable strings with forward slashes, because the map
		// attribute stores them inside "name>path;" entries.
		String ramp = scenarios.getFile("Ramp.c").getLocation().toPortableString();
		String fail = scenarios.getFile("Fail.isn").getLocation().toPortableString();

		// Each scenario is given as a one-series matrix followed by its map entry, so the run
		// yields two suites. The log name pattern keeps "#component#", which becomes the component
		// name plus a run index: log_EngineCtrl_1.txt for Ramp and log_EngineCtrl_2.txt for Fail.
		ILaunchConfiguration saved = SimulationProjects.automaticConfiguration("LaunchSim", "log_#component#.txt", "{{Ramp}}", "Ramp>" + ramp + ";",
				"{{Fail}}", "Fail>" + fail + ";");
		saved.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());

		Display display = Display.getDefault();
		// findView does not open the view, so it returns null if ElnoNex is not already shown; the
		// next assertion catches that.
		ElnoNex elnoNex = display.syncCall(() -> (ElnoNex) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
				.findView("com.calveria.ab.asim.ui.elnonex"));
		assertNotNull(elnoNex);
		IProcess process = null;
		// Read once before the loop so that suites has a value even if the loop body never runs.
		List<TestSuite> suites = elnoNex.getTestDescription().getTestSuites();
		// The compile and run continue after launch returns, so this polls every 500 ms for up to
		// 180000 ms. The loop leaves only when the process has terminated and the second suite
		// already holds test cases, so no half-filled suite is read.
		for (long until = System.currentTimeMillis() + 180000; System.currentTimeMillis() < until; Thread.sleep(500)) {
			process = SimulationProjects.simulator("LaunchSim [Automatic] " + SimulateTarget.SIMULATOR_NAME);
			suites = elnoNex.getTestDescription().getTestSuites();
			if (process != null && process.isTerminated() && suites.size() == 2 && !suites.get(1).getTestCases().isEmpty()) {
				break;
			}
		}
		assertNotNull(process, "no simulator was launched");
		// IProcess.getExitValue throws DebugException while the process still runs, so a timed-out
		// loop fails here.
		assertEquals(0, process.getExitValue());
		assertEquals(2, suites.size());
		assertEquals("log_EngineCtrl_1.txt", suites.get(0).getLogName());
		assertTrue(simulation.getFolder("logs").getLocation().append("log_EngineCtrl_2.txt").toFile().isFile());

		TestCase passed = suites.get(0).getTestCases().get(0);
		assertEquals(TestState.OK, suites.get(0).getTestState());
		assertEquals("TorqueOut_Torque", passed.getDataName());
		assertTrue(passed.getScenario().getPath().endsWith("Ramp.c"));
		assertEquals(7, passed.getScenario().getLine());
		TestCase failed = suites.get(1).getTestCases().get(0);
		assertEquals(TestState.FAILURE, suites.get(1).getTestState());
		assertEquals("!=", failed.getCheckKind());
		// The values are compared by prefix, so only the leading digit is fixed: a controlled 6
		// against a required 7 makes the "!=" check fail.
		assertTrue(failed.getControlledValue().startsWith("6") && failed.getRequiredValue().startsWith("7"));
		assertEquals(3, failed.getScenario().getLine());
		// One failing suite is enough to make the global result FAILURE.
		assertEquals(TestState.FAILURE, elnoNex.getTestDescription().getGlobalTestResult());

		// Toolbar actions have to run on the UI thread. The action is found by its tooltip text,
		// and every item that matches is run.
		display.syncExec(() -> {
			for (IContributionItem item : elnoNex.getViewSite().getActionBars().getToolBarManager().getItems()) {
				if (item instanceof ActionContributionItem && "Generate documentation".equals(((ActionContributionItem) item).getAction().getToolTipText())) {
					((ActionContributionItem) item).getAction().run();
				}
			}
		});
		IFile document = source.getFile("Documents/ASim_Document.html");
		assertTrue(document.exists());
		// The document must list the failing suite's log name together with its state.
		assertTrue(Files.readString(document.getLocation().toFile().toPath()).contains("log_EngineCtrl_2.txt - FAILURE"));

		saved.delete();
		for (IProject project : new IProject[] { simulation, scenarios, source }) {
			project.delete(true, null);
		}
	}
}
