/*
 * Command-line batch script that runs the simulation of an existing, open workspace project and
 * blocks until the simulated process ends. After a license check it may override the stored
 * log-level preference for the run, and a finally block puts back the earlier value. A
 * SimulateTarget starts the launch. The script then echoes the process output and polls every 500
 * ms for termination. It runs the coverage builder when the project enables it and turns a
 * non-zero exit code into an error.
 */
package cli;

import com.calveria.ab.asim.Activator;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.CLIApplication;

import core.common.SimulateTarget;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.jface.preference.IPreferenceStore;

import util.common.FileManagement;
import util.common.SystemUtil;
import util.common.TargetTypeEnum;

public class Simulate extends CLIApplication.AbstractBatchScript {

	/**
	 * Preference key in the plugin's preference store; main overrides it only for the duration of
	 * one run.
	 */
	private static final String LOG_LEVEL_DESCRIPTION_PREF = "logLevelDescriptionPreference";
	/**
	 * Builder id searched for in the project's build spec after a run to produce coverage files.
	 */
	private static final String GCOV_FILE_GENERATION_BUILDER_ID = "com.calveria.ab.asim.ui.gcovFileGenerationBuilder";
	
	@Override
	public void usage() {
		printUsage(new String[] { "-project <existingProject>",
				"[-logLevel <N0, N1, N2, N3, N4, N5>]"});
	}
		
	@Override
	public void main(String[] args) {
		if (!AutosarBuilderLicenseManagement.getDefault().checkOutLicenses(new String[] { "ASIM" })) {
			error("No license for ASim project generation - Require ASim tokens");
		}
		String projectDirectory = arg("project", true);
		String logLevel = arg("logLevel", false);
		IPreferenceStore prefStore = Activator.getInstance().getPreferenceStore();
		// Remembered so the finally block can restore the user's setting on every path out of
		// main.
		String previousLogPref = prefStore.getString(LOG_LEVEL_DESCRIPTION_PREF);
		try {
			// Writes only when -logLevel is given and differs, e.g. N3 over a stored N1; the
			// stored N1 is written back afterwards.
			if (logLevel != null && !logLevel.equals(previousLogPref)) {
				prefStore.setValue(LOG_LEVEL_DESCRIPTION_PREF, logLevel);
			}
			// The -project value is used as a workspace project name, not as a file path.
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectDirectory);
			// A missing or closed project ends the run with a message but without calling error,
			// and the finally block still restores the preference.
			if (!project.exists() || !project.isOpen()) {	
				SystemUtil.err.println("Project " + projectDirectory + " does not exist or is not open.");
				return;
			}
			final String date = SystemUtil.eINSTANCE.date("yyyy.MM.dd hh:mm:ss");
			System.out.println("\n***** " + date + " - ASim - Simulation of project " + projectDirectory + " *****\n");
			System.out.flush();
			simulation(project, monitor);
		} finally {
			if (previousLogPref != null) {
				prefStore.setValue(LOG_LEVEL_DESCRIPTION_PREF, previousLogPref);
			}
		}
	}
	
	public void simulation(IProject project, IProgressMonitor monitor) {
		// SimulateTarget keeps the launched simulator, which waitForEndOfSimulation reads back
		// after simulate returns.
		SimulateTarget simulateJob = new SimulateTarget(project, TargetTypeEnum.Automatic);
		IStatus status = simulateJob.simulate(monitor);
		if (!status.isOK()) {
			error(status.getMessage());
		}
		waitForEndOfSimulation(simulateJob, project);
	}

	// Simulation is launched in another thread. 
	// Waiting for the end of simulation to keep cli session.
	private void waitForEndOfSimulation(SimulateTarget simulateTargetJob, IProject project) {
		ILaunch launchedSimulation = simulateTargetJob.getSimulator().getLaunchedSimulation();
		try {
			if (launchedSimulation != null) {
				// Only the first process of the launch is watched; its listener copies each output
				// chunk to both the utility stream and standard output.
				IProcess process = launchedSimulation.getProcesses()[0];
				IStreamMonitor outputStreamMonitor = process.getStreamsProxy().getOutputStreamMonitor();
				outputStreamMonitor.addListener(new IStreamListener() {
					public void streamAppended(String text, IStreamMonitor streamMonitor) {
						SystemUtil.out.print(text);
						System.out.print(text);
						System.out.flush();
					}
				});
				// Polls every 500 ms because the launch runs in another thread; the script's
				// thread stays here until the process terminates.
				while(!launchedSimulation.isTerminated()) {
					Thread.sleep(500);
				}
				if (launchedSimulation.isTerminated()) {
					// Coverage generation runs before the exit code is checked, so it happens for
					// failing runs as well.
					runSyriTec(project, monitor);
					// A non-zero exit value, e.g. 3, is handed to error together with the failure
					// message.
					int retVal = launchedSimulation.getProcesses()[0].getExitValue();
					if (retVal != 0) {
						error("Simulation...ERROR", retVal);
					} else {
						System.out.println("Simulation...OK");
						System.out.flush();
					}
				}
			} else {
				error("Simulation...ERROR - No simulation has been found");
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (DebugException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Run GcovFileGenerationBuilder at the end of simulation
	 * @param project
	 * @param monitor
	 */
	private void runSyriTec(IProject project, IProgressMonitor monitor) {
		// Boolean.valueOf accepts only the text "true" in any letter case; a missing property or
		// any other value skips coverage.
		String coverageProperty = FileManagement.getProperty(project, "ENABLE_COVERAGE");
		if (Boolean.valueOf(coverageProperty)) {
			try {
				// Refreshes the whole project tree first so the builder sees files the simulated
				// process wrote outside the workspace API.
				project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
				ICommand[] commands = project.getDescription().getBuildSpec();
				for (ICommand command : commands) {
					// Each build-spec entry with the coverage builder id is built incrementally
					// with that entry's own arguments.
					if (GCOV_FILE_GENERATION_BUILDER_ID.equals(command.getBuilderName())) {
						project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, GCOV_FILE_GENERATION_BUILDER_ID, command.getArguments(), monitor);
					}
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}	
}
