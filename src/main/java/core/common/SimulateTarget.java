/*
 * Runs a simulation project as a job: run hands over to simulate, which rebuilds the project
 * unless regeneration is disabled, checks that a target was produced, removes the previous report,
 * copies the target under the simulator name and starts the copy through the debug plug-in. The
 * started launch goes into the Simulator holder shared with callers, who read it through
 * getSimulator() once the job has run. The holder stays empty whenever a step fails. Progress
 * counts two units: one for the build and one for the start.
 */
package core.common;

import com.calveria.ab.asim.Activator;
import com.geensoft.cdt.project.CDTProjectManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.Launch;

import util.common.FileManagement;
import util.common.SystemUtil;
import util.common.TargetTypeEnum;

/**
 * Simulates a simulation project: builds it (target code, wrapper, C build; not when its
 * <code>DISABLE_REGENERATION</code> property is "true"), then starts its
 * target in the project folder as a debug launch whose process output goes to a console.
 * <ul>
 * <li>Automatic: the target runs every serie of scenarios to the end, writing the logs and the
 * report; its exit value is 0 when the run went through.</li>
 * <li>Interactive: the target reads ISN commands typed in its console.</li>
 * <li>Debug: the target runs its series under gdb, driven from the console.</li>
 * </ul>
 * The target runs under the name <code>wrapper.exe</code> (a copy beside it), the name by which
 * ElnoNex stops a running simulation. {@link #simulate(IProgressMonitor)} returns as soon as the
 * process is started; {@link #getSimulator()} gives the launch to wait for.
 */
public class SimulateTarget extends Job {

	/** The name the simulator process runs under. */
	public static final String SIMULATOR_NAME = "wrapper.exe";

	/**
	 * The simulator of a simulation: the launch of its process, once started.
	 */
	public static class Simulator {

		/**
		 * Written only by simulate, and only after the process is attached to its launch; it stays
		 * null when the target check fails or an exception is caught, so a caller must test for
		 * null before waiting on it.
		 */
		private ILaunch launchedSimulation;

		/**
		 * @return the launch of the simulator process, <code>null</code> when none was started
		 */
		public ILaunch getLaunchedSimulation() {
			return launchedSimulation;
		}
	}

	private final IProject project;
	private final TargetTypeEnum targetType;
	/**
	 * Created with the job and never replaced, so a holder taken from getSimulator() before the
	 * job is scheduled later shows the launch.
	 */
	private final Simulator simulator = new Simulator();

	/**
	 * @param project the simulation project
	 * @param targetType how the target runs
	 */
	public SimulateTarget(IProject project, TargetTypeEnum targetType) {
		// The job name is also the task name that simulate gives to the monitor.
		super("Simulation of " + project.getName());
		this.project = project;
		this.targetType = targetType;
	}

	/**
	 * @return the simulator of this simulation
	 */
	public Simulator getSimulator() {
		return simulator;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// The job framework calls this on a worker thread, and the returned status becomes the
		// job's result.
		return simulate(monitor);
	}

	/**
	 * Builds the project and starts its target.
	 * @param monitor the progress monitor
	 * @return {@link Status#OK_STATUS} when the simulator is started, an error status when the
	 *         target could not be built or started
	 */
	public IStatus simulate(IProgressMonitor monitor) {
		// Of the two units, the build's sub-monitor gets one and the other is reported once the
		// process starts; with regeneration disabled only the second is reported.
		monitor.beginTask(getName(), 2);
		try {
			// With "Disable Regeneration" the target is only executed, as it was built before.
			if (!"true".equals(FileManagement.getProperty(project, "DISABLE_REGENERATION"))) {
				// The build's outcome is judged below by whether a target exists, since build
				// itself returns nothing.
				project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, new SubProgressMonitor(monitor, 1));
			}
			// Also reached when the build was skipped, so a project with regeneration disabled and
			// no earlier target stops here too.
			if (!CDTProjectManager.eINSTANCE.isTargetGenerated(project)) {
				SystemUtil.err.println("The target of project " + project.getName() + " could not be built: see the problems of the project.");
				return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "The target of project " + project.getName() + " could not be built");
			}
			// The report of the last run is removed, so that the results view waits for the new one.
			FileManagement.eINSTANCE.getReportPath(project).toFile().delete();

			File target = CDTProjectManager.eINSTANCE.getTargetFile(project).getLocation().toFile();
			// Only this copy is executed, in the same folder as the built target, which stays as
			// the build left it.
			File simulatorFile = new File(target.getParentFile(), SIMULATOR_NAME);
			// An existing copy from an earlier run is replaced; COPY_ATTRIBUTES carries over the
			// file attributes of the built target; a failed copy is an IOException, turned into an
			// error status below.
			Files.copy(target.toPath(), simulatorFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);

			String[] commandLine;
			// For example, Interactive gives "<copy> -interactive" in run mode and Debug gives
			// "gdb -q --args <copy>" in debug mode; any other type starts the copy with no
			// arguments.
			String mode = ILaunchManager.RUN_MODE;
			if (targetType == TargetTypeEnum.Interactive) {
				commandLine = new String[] { simulatorFile.getPath(), "-interactive" };
			} else if (targetType == TargetTypeEnum.Debug) {
				commandLine = new String[] { "gdb", "-q", "--args", simulatorFile.getPath() };
				mode = ILaunchManager.DEBUG_MODE;
			} else {
				commandLine = new String[] { simulatorFile.getPath() };
			}
			SystemUtil.out.println("Simulation of " + project.getName() + " (" + targetType + ")");
			// The project folder is the working directory, so relative paths used by the target
			// resolve there; the environment is the one the project manager gives for the project.
			Process process = DebugPlugin.exec(commandLine, project.getLocation().toFile(), CDTProjectManager.eINSTANCE.getEnvVariable(project));
			// The launch has no configuration and no source locator; it is added to the launch
			// manager before the process is attached to it.
			ILaunch launch = new Launch(null, mode, null);
			DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
			DebugPlugin.newProcess(launch, process, project.getName() + " [" + targetType + "] " + SIMULATOR_NAME);
			// Set last, so a non-null launch always has its process attached.
			simulator.launchedSimulation = launch;
			monitor.worked(1);
			return Status.OK_STATUS;
		} catch (CoreException e) {
			// Build or start failures end here, and the launch stays unset.
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Simulation of " + project.getName() + " failed: " + e.getMessage(), e);
		} catch (IOException e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Simulation of " + project.getName() + " failed: " + e.getMessage(), e);
		} finally {
			// Runs on every path, including the early return for a missing target.
			monitor.done();
		}
	}
}
