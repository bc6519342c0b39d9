/*
 * Runs a full Automatic launch with one ISN scenario and waits for the simulator process to end.
 * It then repeats the report-loading steps: the project's report path is resolved, and on the UI
 * thread a newly opened ElnoNex view's analyser is given that report file. The view's test
 * description is polled until its first suite has test cases. Simulate's simulation is then called
 * twice. The first call returns normally; the second, made after the scenario file is deleted,
 * throws with the message "Simulation...ERROR".
 */
package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import core.common.SimulateTarget;
import core.common.SimulationProjects;
import core.common.asimDocumentGeneration.TestDescription.TestState;
import core.common.asimDocumentGeneration.TestDescription.TestSuite;
import elnonex.view.common.ElnoNex;
import util.common.FileManagement;

/**
 * LoadLastReport and Simulate from the first line after the licence check: after a real Automatic launch with one
 * failing ISN scenario, LoadLastReport's steps (the project's report path, then ElnoNex shown and
 * its analyser fed the report) load that last report into a freshly opened ElnoNex. Simulate's
 * simulation runs the target again to its end (a failed check still exits 0), and ends with
 * "Simulation...ERROR" once the scenario file is gone.
 */
public class SimulateAndLoadLastReportTest {

	@Test
	public void lastReportIsLoadedAndSimulateEndsAsItsTargetExits() throws Exception {
		IProject source = SimulationProjects.createSourceProject("LastSrc");
		IProject simulation = SimulationProjects.createSimulationProject("LastSim", source);
		IProject scenarios = SimulationProjects.createScenarioProject("LastScn", source);
		ILaunchConfiguration saved = SimulationProjects.automaticConfiguration("LastSim", "log_#component#.txt", null, null,
				"{{Fail}}", "Fail>" + scenarios.getFile("Fail.isn").getLocation().toPortableString() + ";");
		saved.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());

		IProcess process = null;
		// Polls every 500 ms for up to 180 s. The loop keeps going until the latest process whose
		// label starts with this text exists and has terminated.
		for (long until = System.currentTimeMillis() + 180000; (process == null || !process.isTerminated()) && System.currentTimeMillis() < until; Thread.sleep(500)) {
			process = SimulationProjects.simulator("LastSim [Automatic] " + SimulateTarget.SIMULATOR_NAME);
		}
		assertTrue(process != null && process.isTerminated(), "the simulation did not end");
		Thread.sleep(2000);
		Display display = Display.getDefault();
		// Any ElnoNex view already open is hidden, so the showView below creates a new one. That
		// is why its suite count is expected to be 0 before analyseReport runs.
		display.syncExec(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
			IViewPart view = page.findView("com.calveria.ab.asim.ui.elnonex");
			if (view != null) {
				page.hideView(view);
			}
		});

		// LoadLastReport after the licence check
		IPath reportPath = FileManagement.eINSTANCE.getReportPath(simulation);
		assertFalse(reportPath.isEmpty());
		File report = reportPath.toFile();
		assertTrue(report.exists());
		// A one-element array lets the lambda run by syncCall pass the count back out, since a
		// lambda cannot assign a local variable.
		int[] suitesBefore = new int[1];
		ElnoNex elnoNex = display.syncCall(() -> {
			ElnoNex shown = (ElnoNex) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().showView("com.calveria.ab.asim.ui.elnonex");
			suitesBefore[0] = shown.getTestDescription().getTestSuites().size();
			shown.simulationAnalyser.analyseReport(report, false);
			return shown;
		});
		assertEquals(0, suitesBefore[0]);

		List<TestSuite> suites = elnoNex.getTestDescription().getTestSuites();
		// The suites are read again every 200 ms, for up to 30 s, until the first suite holds at
		// least one test case.
		for (long until = System.currentTimeMillis() + 30000; (suites.isEmpty() || suites.get(0).getTestCases().isEmpty()) && System.currentTimeMillis() < until; Thread.sleep(200)) {
			suites = elnoNex.getTestDescription().getTestSuites();
		}
		assertEquals(1, suites.size());
		// The configured log name log_#component#.txt is expected with #component# replaced by the
		// simulated component, giving log_EngineCtrl.txt.
		assertEquals("log_EngineCtrl.txt", suites.get(0).getLogName());
		assertEquals(TestState.FAILURE, suites.get(0).getTestState());
		assertEquals("TorqueOut_Torque", suites.get(0).getTestCases().get(0).getDataName());

		// Simulate after the licence check
		new Simulate().simulation(simulation, new NullProgressMonitor());
		// Deleting Fail.isn leaves the saved scenario map naming a file that no longer exists,
		// which is the case the second call must fail on.
		scenarios.getFile("Fail.isn").delete(true, null);
		RuntimeException error = assertThrows(RuntimeException.class, () -> new Simulate().simulation(simulation, new NullProgressMonitor()));
		assertEquals("Simulation...ERROR", error.getMessage());

		saved.delete();
		for (IProject project : new IProject[] { simulation, scenarios, source }) {
			project.delete(true, null);
		}
	}
}
