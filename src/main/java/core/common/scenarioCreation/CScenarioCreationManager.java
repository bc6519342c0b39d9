package core.common.scenarioCreation;

import com.calveria.ab.asim.ui.Activator;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import util.common.FileManagement;

/**
 * Writes a new C scenario into a folder of a scenario project and opens it. The scenario is a C
 * file whose entry function <code>ASim_Scenario_&lt;name&gt;</code> (name: the file name without
 * its suffix) is run by the simulation; it calls the scenario API of its scenario project
 * (<code>ASim_ScenarioAPI.h</code>, written by <code>ScenarioProjectCreationManager.generateScenarioAPI</code>),
 * whose functions are the ISN commands.
 */
public class CScenarioCreationManager extends WorkspaceJob {

	private final String folderName;
	private final String fileName;

	/**
	 * @param folderName the workspace path of the folder, without leading slash ("Project/sub")
	 * @param fileName the name of the scenario file, with its suffix ".c"
	 */
	public CScenarioCreationManager(String folderName, String fileName) {
		super("Create C scenario \"" + fileName + "\"");
		this.folderName = folderName;
		this.fileName = fileName;
	}

	/**
	 * Creates the scenario file from the template, then opens it in its editor once this job is
	 * over.
	 * @param monitor the progress monitor
	 * @return {@link Status#OK_STATUS}, or an error status when the file cannot be created
	 */
	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) {
		monitor.beginTask(getName(), 1);
		final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(folderName).append(fileName));
		String scenarioName = fileName.substring(0, fileName.lastIndexOf('.'));
		try {
			file.create(new ByteArrayInputStream(template(scenarioName, file.getProject().getName()).getBytes(StandardCharsets.UTF_8)), true, monitor);
		} catch (CoreException e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Creation of the C scenario " + file.getFullPath() + " failed: " + e.getMessage(), e);
		} finally {
			monitor.done();
		}
		// The editor is opened by another job, so that it does not wait for the workspace that
		// this job holds.
		Job openJob = new Job("Open " + fileName) {
			@Override
			protected IStatus run(IProgressMonitor openMonitor) {
				FileManagement.eINSTANCE.doOpenFile(file, openMonitor);
				return Status.OK_STATUS;
			}
		};
		openJob.schedule();
		return Status.OK_STATUS;
	}

	/**
	 * @param scenarioName the name of the scenario (file name without suffix)
	 * @param projectName the scenario project
	 * @return the content of the new scenario
	 */
	private static String template(String scenarioName, String projectName) {
		return "/*\n"
				+ " * C scenario " + scenarioName + " of the ASim scenario project " + projectName + ".\n"
				+ " * The simulation runs the function ASim_Scenario_" + scenarioName + ".\n"
				+ " * The scenario API (ASim_ScenarioAPI.h) gives the ISN commands as C functions:\n"
				+ " *   ASim_set_<input>(value)      set <input> <value>\n"
				+ " *   ASim_check_<output>(value)   check <output> <value>\n"
				+ " *   ASim_runto(time)             runto <time>\n"
				+ " *   ASim_runduring(duration)     runduring <duration>\n"
				+ " *   ASim_pause(duration)         pause <duration>\n"
				+ " *   ASim_terminate()             terminate\n"
				+ " *   ASim_printLog(text)          printLog <text>\n"
				+ " *   ASim_printConsole(text)      printConsole <text>\n"
				+ " */\n"
				+ "#include \"ASim_ScenarioAPI.h\"\n"
				+ "\n"
				+ "void ASim_Scenario_" + scenarioName + "(void)\n"
				+ "{\n"
				+ "\tASim_printLog(\"Scenario " + scenarioName + "\");\n"
				+ "\n"
				+ "\t/* ASim_set_<input>(<value>); */\n"
				+ "\tASim_runduring(1);\n"
				+ "\t/* ASim_check_<output>(<value>); */\n"
				+ "\n"
				+ "\tASim_terminate();\n"
				+ "}\n";
	}
}
