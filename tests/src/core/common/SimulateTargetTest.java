/*
 * Launches the simulation project through the ASim launch configuration type, in Interactive and
 * in Debug mode, and talks to the simulator through its console. The projects are made once before
 * all tests and deleted after them. launch saves a configuration, starts it, deletes it, then
 * polls for the process labelled with the project and mode. waitFor re-reads the console until a
 * condition holds, and output reads the console on the UI thread.
 */
package core.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Predicate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.TextConsole;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import launchConfigurations.tabGroup.Messages;

/**
 * ASim launch, Interactive and Debug modes: an ASim launch of a simulation project in Interactive mode starts
 * the simulator reading ISN commands typed in its console, and in Debug mode starts it under gdb,
 * which runs its serie of scenarios when told to from the console.
 */
public class SimulateTargetTest {

	private static IProject source;
	private static IProject simulation;
	private static IProject scenarios;

	@BeforeAll
	public static void createProjects() throws Exception {
		source = SimulationProjects.createSourceProject("ModeSrc");
		simulation = SimulationProjects.createSimulationProject("ModeSim", source);
		scenarios = SimulationProjects.createScenarioProject("ModeScn", source);
	}

	@AfterAll
	public static void deleteProjects() throws Exception {
		for (IProject project : new IProject[] { simulation, scenarios, source }) {
			project.delete(true, null);
		}
	}

	@Test
	public void interactiveSimulatorRunsTheCommandsTypedInItsConsole() throws Exception {
		IProcess process = launch(Messages.ASimMainTab_Interactive, "Interactive");
		// The prompt shows that the simulator is waiting for input. All the commands then go in
		// one write, each ending with a newline.
		waitFor(process, output -> output.contains("ASim> "));
		process.getStreamsProxy().write("set SpeedIn_Speed 3\nrunduring 0.1\nprintConsole typed in the console\nterminate\n");
		waitFor(process, output -> process.isTerminated() && output.contains("Simulation is finished"));
		String output = output(process);
		// Printed text follows the simulated time and the prompt, so after runduring 0.1 it
		// appears after "0.100 ASim> ".
		assertTrue(output.contains("0.100 ASim> typed in the console"), output);
		assertTrue(output.contains("Simulation is finished"), output);
		assertEquals(0, process.getExitValue());
	}

	@Test
	public void debugSimulatorRunsUnderGdb() throws Exception {
		IProcess process = launch(Messages.ASimMainTab_Debug, "Debug");
		// The configuration was launched in run mode, so this checks that choosing the Debug
		// simulation mode itself turns the launch into a debug launch.
		assertEquals(ILaunchManager.DEBUG_MODE, process.getLaunch().getLaunchMode());
		process.getStreamsProxy().write("run\n");
		// gdb prints this line when its inferior exits, so by then the scenario serie has run to
		// its end.
		waitFor(process, output -> output.contains("[Inferior 1 (process"));
		String output = output(process);
		assertTrue(output.contains("Scenario " + scenarios.getFile("Fail.isn").getLocation().toPortableString()), output);
		assertTrue(output.contains("Simulation is finished"), output);
		// gdb stays alive after its program exits, so quit is sent to end it.
		process.getStreamsProxy().write("quit\n");
		waitFor(process, out -> process.isTerminated());
	}

	/**
	 * Launches the simulation project in a mode, with the failing ISN scenario as its serie.
	 * @return the simulator process
	 */
	private static IProcess launch(String mode, String type) throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationWorkingCopy configuration = manager.getLaunchConfigurationType("com.calveria.ab.asim.ui.ASimLaunchConfigurationType")
				.newInstance(null, "ModeSim" + type);
		configuration.setAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, "ModeSim");
		configuration.setAttribute(Messages.ASimMainTab_ASIM_SIMULATION_MODE_NAME, mode);
		configuration.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_Isn_MATRIX, "{{Fail}}");
		configuration.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_Isn_MAP, "Fail>" + scenarios.getFile("Fail.isn").getLocation().toPortableString() + ";");
		ILaunchConfiguration saved = configuration.doSave();
		saved.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());
		// Deleting the saved configuration right after the launch leaves none behind, whatever the
		// outcome of the test.
		saved.delete();
		// Polls every 500 ms for up to 180 s. The label prefix ties the process to this project
		// and this mode.
		for (long until = System.currentTimeMillis() + 180000; System.currentTimeMillis() < until; Thread.sleep(500)) {
			for (ILaunch launch : manager.getLaunches()) {
				for (IProcess process : launch.getProcesses()) {
					if (process.getLabel().startsWith("ModeSim [" + type + "] " + SimulateTarget.SIMULATOR_NAME)) {
						return process;
					}
				}
			}
		}
		throw new AssertionError("no simulator was launched");
	}

	private static void waitFor(IProcess process, Predicate<String> condition) throws Exception {
		// Polls every 200 ms for up to 30 s. On timeout the process is terminated so that it does
		// not outlive the test, and its console text goes into the error.
		for (long until = System.currentTimeMillis() + 30000; System.currentTimeMillis() < until; Thread.sleep(200)) {
			if (condition.test(output(process))) {
				return;
			}
		}
		String output = output(process);
		process.terminate();
		throw new AssertionError("timed out; output: " + output);
	}

	/**
	 * @return what the process wrote in its console
	 */
	private static String output(IProcess process) {
		return Display.getDefault().syncCall(() -> {
			IConsole console = DebugUITools.getConsole(process);
			// A process that has no console yet reads as empty text, so callers just keep polling.
			return console == null ? "" : ((TextConsole) console).getDocument().get();
		});
	}
}
