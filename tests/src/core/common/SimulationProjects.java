/*
 * Helpers shared by the simulation tests that build workspace projects from the data folder of the
 * test bundle. A source project gets the AUTOSAR nature, a release and a copy of model.arxml. The
 * simulation and scenario projects come from the wizards' creation jobs, run under a
 * workspace-root rule and required to end OK. Both take the source project and pass its name to
 * the job. automaticConfiguration saves launch configurations for these projects, and simulator
 * finds the process such a launch started.
 */
package core.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.natures.AutosarNature;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.IProcess;

import autosar3x.util.Autosar3xReleaseDescriptor;
import core.autosar30.projectCreation.ScenarioProjectCreationManager;
import core.common.projectCreation.SimulationProjectCreationManager;
import launchConfigurations.tabGroup.Messages;

/**
 * Makes the projects of the simulation tests from tests/data/autosar30 (or autosar21) as the wizards do: the
 * AUTOSAR 3.x source project, the simulation project of EngineCtrl linking the C code of
 * data/autosar30/Src_C, and its scenario project with the scenarios of data/autosar30/scenarios.
 */
public final class SimulationProjects {

	/** The component the tests simulate. */
	public static final String COMPONENT = "/Demo/Components/EngineCtrl";

	private SimulationProjects() {
	}

	/**
	 * @param path a path under the data folder of the test fragment
	 * @return the file
	 */
	public static File data(String path) throws Exception {
		// FileLocator.toFileURL turns the bundle entry into a file: URL, extracting it to disk
		// first if the bundle is packed, so the result can be used as a plain File.
		return new File(FileLocator.toFileURL(Platform.getBundle("com.calveria.ab.asim.ui.tests").getEntry("data/" + path)).getPath());
	}

	/**
	 * Creates the AUTOSAR 3.x source project holding data/autosar30/model.arxml.
	 */
	public static IProject createSourceProject(String name) throws Exception {
		return createSourceProject(name, "autosar30", Autosar3xReleaseDescriptor.INSTANCE);
	}

	/**
	 * Creates the source project of a release holding data/&lt;folder&gt;/model.arxml.
	 */
	public static IProject createSourceProject(String name, String folder, AutosarReleaseDescriptor release) throws Exception {
		IProject source = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		source.create(null);
		source.open(null);
		AutosarNature.addAutosarNature(source, null);
		AutosarPreferenceUtil.setAutosarRelease(source, release);
		// The model is copied into the project rather than linked, so each source project holds
		// its own copy.
		copy(data(folder + "/model.arxml"), source.getFile("model.arxml"));
		return source;
	}

	/**
	 * Creates the simulation project of EngineCtrl as the simulation project wizard does.
	 */
	public static IProject createSimulationProject(String name, IProject source) throws Exception {
		return createSimulationProject(name, source, "autosar30", Autosar3xReleaseDescriptor.INSTANCE);
	}

	/**
	 * Creates the simulation project of EngineCtrl of a release, linking the C files of
	 * data/&lt;folder&gt;/Src_C, which is also the include folder.
	 */
	public static IProject createSimulationProject(String name, IProject source, String folder, AutosarReleaseDescriptor release) throws Exception {
		File sources = data(folder + "/Src_C");
		// Only .c files are taken, sorted by absolute path so the creation job always gets them in
		// the same order. The Src_C folder itself is the only include path.
		List<String> cFiles = Arrays.stream(sources.listFiles((dir, file) -> file.endsWith(".c"))).map(File::getAbsolutePath).sorted().toList();
		// run waits for the job and asserts an OK result, so the project looked up below has been
		// created by the time this returns.
		run(new SimulationProjectCreationManager(name, new Path(""), COMPONENT, new String[] { source.getName() },
				"CygwinToolchain", "VFBSimulation", release, cFiles, List.of(sources.getAbsolutePath()),
				false, false, false));
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/**
	 * Creates the scenario project of EngineCtrl as its wizard does, links a copy of the C test
	 * scenario in a folder of its own into it (as GarraRex does) and copies the ISN one.
	 */
	public static IProject createScenarioProject(String name, IProject source) throws Exception {
		run(new ScenarioProjectCreationManager(name, new Path(""), COMPONENT, new String[] { source.getName() }, "CygwinToolchain"));
		IProject scenarios = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// Ramp.c is copied into a new temporary folder and linked from there, so the project
		// refers to a file outside the workspace. Fail.isn, by contrast, is copied into the
		// project.
		File ramp = new File(Files.createTempDirectory("scenarios").toFile(), "Ramp.c");
		Files.copy(data("autosar30/scenarios/Ramp.c").toPath(), ramp.toPath());
		// A link created with IResource.NONE needs its target to exist, which it does here because
		// the file was just copied.
		scenarios.getFile("Ramp.c").createLink(new Path(ramp.getAbsolutePath()), IResource.NONE, null);
		copy(data("autosar30/scenarios/Fail.isn"), scenarios.getFile("Fail.isn"));
		return scenarios;
	}

	/**
	 * Saves the Automatic launch configuration of a simulation project, named as the project, that
	 * logs into its folder "logs" and runs the given scenarios.
	 * @param projectName the simulation project
	 * @param logFileName the name of the log files, e.g. "log_#component#.txt"
	 * @param cMatrix the series of C scenarios, e.g. "{{Ramp}}", or null for none
	 * @param cMap the C scenario files by name, e.g. "Ramp>/path/Ramp.c;", or null
	 * @param isnMatrix the series of ISN scenarios, or null for none
	 * @param isnMap the ISN scenario files by name, or null
	 * @return the saved configuration
	 */
	public static ILaunchConfiguration automaticConfiguration(String projectName, String logFileName, String cMatrix, String cMap,
			String isnMatrix, String isnMap) throws Exception {
		// A null container stores the configuration in the workspace's launch metadata rather than
		// in a project.
		ILaunchConfigurationWorkingCopy configuration = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.calveria.ab.asim.ui.ASimLaunchConfigurationType").newInstance(null, projectName);
		configuration.setAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, projectName);
		// The mode is stored as the Automatic label from Messages, just as other tests store the
		// Interactive and Debug labels.
		configuration.setAttribute(Messages.ASimMainTab_ASIM_SIMULATION_MODE_NAME, Messages.ASimMainTab_Automatic);
		configuration.setAttribute(Messages.ASimLogTab_ASIM_LOG_ENABLE_BOOLEAN, true);
		configuration.setAttribute(Messages.ASimLogTab_ASIM_LOG_DIRECTORY_NAME, "logs");
		configuration.setAttribute(Messages.ASimLogTab_ASIM_DEFAULT_FILE_NAME, logFileName);
		// A null value leaves the attribute out.
		configuration.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX, cMatrix);
		configuration.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MAP, cMap);
		configuration.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_Isn_MATRIX, isnMatrix);
		configuration.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_Isn_MAP, isnMap);
		return configuration.doSave();
	}

	/**
	 * @param label the start of the simulator process's label, e.g. "Sim [Automatic] wrapper.exe"
	 * @return the last launched process with that label, or null
	 */
	public static IProcess simulator(String label) {
		// Every match overwrites the one before, so the result is the last match in the launch
		// manager's order, or null when nothing matches.
		IProcess process = null;
		for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
			for (IProcess one : launch.getProcesses()) {
				if (one.getLabel().startsWith(label)) {
					process = one;
				}
			}
		}
		return process;
	}

	private static void run(WorkspaceJob job) throws Exception {
		// The workspace root rule keeps other workspace changes from running alongside the
		// creation job.
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		job.schedule();
		job.join();
		// The job's message becomes the failure text, so a failed creation reports why.
		assertEquals(IStatus.OK, job.getResult().getSeverity(), job.getResult().getMessage());
	}

	/**
	 * IFile.create fails if the file already exists. The input stream is closed whatever happens.
	 */
	private static void copy(File from, IFile to) throws Exception {
		try (InputStream in = new FileInputStream(from)) {
			to.create(in, true, null);
		}
	}
}
