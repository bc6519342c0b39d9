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

import pelroTia.Messages;
import util.common.FileManagement;

/**
 * Writes a new ISN scenario into a folder of a scenario project and opens it. The new scenario
 * holds only comments: the commands of the ISN language, one per line, as the ISN editor knows
 * them (<code>pelroTia/messages.properties</code>).
 */
public class IsnScenarioCreationManager extends WorkspaceJob {

	private final String folderName;
	private final String fileName;

	/**
	 * @param folderName the workspace path of the folder, without leading slash ("Project/sub")
	 * @param fileName the name of the scenario file, with its suffix ".isn"
	 */
	public IsnScenarioCreationManager(String folderName, String fileName) {
		super("Create ISN scenario \"" + fileName + "\"");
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
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Creation of the ISN scenario " + file.getFullPath() + " failed: " + e.getMessage(), e);
		} finally {
			monitor.done();
		}
		// The editor is opened by another job, so that its validation does not wait for the
		// workspace that this job holds.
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
	 * @return the content of the new scenario: comment lines only
	 */
	private static String template(String scenarioName, String projectName) {
		String comment = Messages.IsnFileValidator_commentCommand + " ";
		return comment + "ISN scenario " + scenarioName + " of the ASim scenario project " + projectName + "\n"
				+ comment + "One command per line; " + Messages.IsnFileValidator_commentCommand + " starts a comment.\n"
				+ comment + "\n"
				+ comment + Messages.IsnCompletionProcessor_setHover + "\n"
				+ comment + Messages.IsnCompletionProcessor_runtoHover + "\n"
				+ comment + Messages.IsnCompletionProcessor_runduringHover + "\n"
				+ comment + Messages.IsnCompletionProcessor_pauseHover + "\n"
				+ comment + Messages.IsnCompletionProcessor_checkHover + "\n"
				+ comment + Messages.IsnCompletionProcessor_printLogHover + "\n"
				+ comment + Messages.IsnCompletionProcessor_printConsoleHover + "\n"
				+ comment + Messages.IsnCompletionProcessor_terminateHover + "\n"
				+ "\n";
	}
}
