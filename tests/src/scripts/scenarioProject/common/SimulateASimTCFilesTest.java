/*
 * Loads the SimulateASimTCFiles script the way the plug-in registers it, through the
 * asim.stubs.scripts extension point, and drives it with ActionScriptContext selections. The first
 * test builds plain projects, one carrying the scenario nature, and probes isActivable with mixes
 * of files and folders. The second suspends the job manager so the job that run schedules stays
 * queued, then reads its private tcFiles list. The third runs the script on a real folder of
 * scenarios, waits for the simulator and ElnoNex, and inspects the launch configuration the script
 * created.
 */
package scripts.scenarioProject.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import core.common.SimulateTarget;
import core.common.SimulationProjects;
import core.common.asimDocumentGeneration.TestDescription.TestState;
import core.common.asimDocumentGeneration.TestDescription.TestSuite;
import elnonex.view.common.ElnoNex;
import launchConfigurations.tabGroup.Messages;

/**
 * ASim/Simulate TestCase(s): the script registered on asim.stubs.scripts is offered for the .c
 * files of a scenario project and the folders holding them, and its run simulates the selected
 * scenarios in the simulation project of the same component through an Automatic ASim launch
 * configuration named after the scenario, whose report shows in ElnoNex.
 */
public class SimulateASimTCFilesTest {

	@Test
	public void activableForScenarioCFilesAndFoldersHoldingThem() throws Exception {
		// Only the nature id is set; that alone is what marks the project as a scenario project
		// here.
		IProject scenarios = project("ActScn", "com.calveria.ab.asim.asimScenarioNature");
		IProject other = project("ActOther");
		IFile ramp = file(scenarios, "Ramp.c");
		IFile notes = file(scenarios, "notes.txt");
		file(scenarios, "Tests/Deep/Brake.c");
		// The only .c file below Old sits inside a .svn folder.
		file(scenarios, "Old/.svn/Hidden.c");
		IFile outside = file(other, "a.c");

		assertTrue(activable(ramp));
		// Tests holds its .c file two levels down, in Deep, so folder contents are searched
		// recursively.
		assertTrue(activable(scenarios.getFolder("Tests")));
		// one non-.c file of a scenario project disables the whole selection
		assertFalse(activable(ramp, notes));
		// ".svn" folders are not searched
		assertFalse(activable(scenarios.getFolder("Old")));
		// resources outside scenario projects are skipped
		assertTrue(activable(outside, ramp));
		// With nothing left from a scenario project, the selection has nothing to simulate.
		assertFalse(activable(outside));
		scenarios.delete(true, null);
		other.delete(true, null);
	}

	@Test
	public void runTakesOnlyTheResourcesOfScenarioProjects() throws Exception {
		IProject scenarios = project("RunScn", "com.calveria.ab.asim.asimScenarioNature");
		IProject other = project("RunOther");
		IFile ramp = file(scenarios, "Ramp.c");
		file(other, "b.c");
		ActionScriptContext context = new ActionScriptContext();
		// The selection mixes a text file of another project, the scenario file and that other
		// project itself; only the scenario file should survive.
		context.setSelection(new StructuredSelection(new Object[] { file(other, "notes.txt"), ramp, other }));
		// Scheduled jobs cannot start while the manager is suspended, so the job can be found and
		// cancelled before it runs. Resuming in finally keeps a failed assertion from leaving all
		// jobs stopped.
		Job.getJobManager().suspend();
		try {
			assertTrue(script().run(context));
			// find(null) returns every job; orElseThrow fails when run scheduled no job of this
			// type.
			Job job = Arrays.stream(Job.getJobManager().find(null)).filter(j -> j instanceof SimulateASimTCFiles.SimulateTCFileJob).findFirst().orElseThrow();
			job.cancel();
			Field files = job.getClass().getDeclaredField("tcFiles");
			files.setAccessible(true);
			// tcFiles is private and read by reflection; list equality requires exactly the one
			// file.
			assertEquals(List.of(ramp), files.get(job));
		} finally {
			Job.getJobManager().resume();
		}
		scenarios.delete(true, null);
		other.delete(true, null);
	}

	@Test
	public void runSimulatesTheSelectedScenariosInTheSimulationProject() throws Exception {
		IProject source = SimulationProjects.createSourceProject("TcSrc");
		IProject simulation = SimulationProjects.createSimulationProject("TcSim", source);
		IProject scenarios = SimulationProjects.createScenarioProject("TcScn", source);
		IFolder tests = scenarios.getFolder("Tests");
		tests.create(true, true, null);
		// Both scenarios move into Tests so the folder is the whole selection. Fail.isn moves with
		// them but is not a .c file.
		scenarios.getFile("Ramp.c").move(tests.getFullPath().append("Ramp.c"), true, null);
		scenarios.getFile("Fail.isn").move(tests.getFullPath().append("Fail.isn"), true, null);
		String ramp = tests.getFile("Ramp.c").getLocation().toPortableString();

		ActionScriptContext context = new ActionScriptContext();
		context.setSelection(new StructuredSelection(tests));
		assertTrue(script().run(context));

		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		// Unlike findView, showView opens the view when it is not yet shown.
		ElnoNex elnoNex = Display.getDefault().syncCall(() -> (ElnoNex) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
				.showView("com.calveria.ab.asim.ui.elnonex"));
		IProcess process = null;
		List<TestSuite> suites = List.of();
		// Polls every 500 ms for up to 180000 ms; since only Ramp.c qualifies, a single filled
		// suite ends the wait.
		for (long until = System.currentTimeMillis() + 180000; System.currentTimeMillis() < until; Thread.sleep(500)) {
			process = SimulationProjects.simulator("TcSim [Automatic] " + SimulateTarget.SIMULATOR_NAME);
			suites = elnoNex.getTestDescription().getTestSuites();
			if (process != null && process.isTerminated() && suites.size() == 1 && !suites.get(0).getTestCases().isEmpty()) {
				break;
			}
		}
		assertNotNull(process, "no simulator was launched");
		assertEquals(0, process.getExitValue());
		// only the .c file of the folder is a scenario
		ILaunchConfiguration configuration = Arrays.stream(manager.getLaunchConfigurations()).filter(c -> c.getName().equals("Ramp")).findFirst().orElseThrow();
		assertEquals("TcSim", configuration.getAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, ""));
		assertEquals(Messages.ASimMainTab_Automatic, configuration.getAttribute(Messages.ASimMainTab_ASIM_SIMULATION_MODE_NAME, ""));
		assertEquals("{{Ramp}}", configuration.getAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX, ""));
		// Matrix and map use the same "{{name}}" and "name>path;" forms as a configuration written
		// by hand.
		assertEquals("Ramp>" + ramp + ";", configuration.getAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MAP, ""));
		assertEquals(1, suites.size());
		assertEquals(TestState.OK, suites.get(0).getTestState());
		// This run's log is ASim_EngineCtrl.log at the simulation project's root.
		assertTrue(simulation.getFile("ASim_EngineCtrl.log").getLocation().toFile().isFile());

		configuration.delete();
		for (IProject project : new IProject[] { simulation, scenarios, source }) {
			project.delete(true, null);
		}
	}

	/** @return the script as the plug-in registers it */
	private static IActionScript script() throws Exception {
		// The extension is matched by its class attribute against the fully qualified class name,
		// and each call creates a new instance. An AssertionError reports a missing registration.
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("asim.stubs.scripts")) {
			if (SimulateASimTCFiles.class.getName().equals(element.getAttribute("class"))) {
				return (IActionScript) element.createExecutableExtension("class");
			}
		}
		throw new AssertionError("SimulateASimTCFiles is not registered");
	}

	private static boolean activable(IResource... selection) throws Exception {
		ActionScriptContext context = new ActionScriptContext();
		context.setSelection(new StructuredSelection(selection));
		// A fresh context and script instance per call, so no selection carries over between
		// probes.
		return script().isActivable(context);
	}

	/**
	 * Natures are set after the project is open. Passing no natures leaves the project plain.
	 */
	private static IProject project(String name, String... natures) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		IProjectDescription description = project.getDescription();
		description.setNatureIds(natures);
		project.setDescription(description, null);
		return project;
	}

	/** Creates an empty file and its folders. */
	private static IFile file(IProject project, String path) throws Exception {
		// Parent folders are created first, because IFile.create fails when its folder does not
		// exist.
		IFile file = project.getFile(path);
		mkdirs(file.getParent());
		file.create(new ByteArrayInputStream(new byte[0]), true, null);
		return file;
	}

	private static void mkdirs(IContainer container) throws Exception {
		// Recurses toward the project and creates parents before children. It stops at the
		// project, which is not an IFolder, or at the first existing folder.
		if (container instanceof IFolder && !container.exists()) {
			mkdirs(container.getParent());
			((IFolder) container).create(true, true, null);
		}
	}
}
