/*
 * Base job for making a scenario file: each subclass gives a kind and a template. runInWorkspace
 * resolves the file from the folder and file name, takes the scenario name from the file name and
 * writes the template as UTF-8. It then schedules a separate job that opens the file. If creation
 * fails with a CoreException, an error status is returned and no open job is scheduled.
 */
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
 * Writes a new scenario, made from the template of its kind, into a folder of a scenario project
 * and opens it.
 */
public abstract class ScenarioCreationManager extends WorkspaceJob {

	/**
	 * Used only in the job name and in the error message.
	 */
	private final String kind;
	private final String folderName;
	private final String fileName;

	/**
	 * @param kind the kind of scenario, as the messages name it ("C", "ISN")
	 * @param folderName the workspace path of the folder, without leading slash ("Project/sub")
	 * @param fileName the name of the scenario file, with its suffix
	 */
	protected ScenarioCreationManager(String kind, String folderName, String fileName) {
		super("Create " + kind + " scenario \"" + fileName + "\"");
		this.kind = kind;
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
		// The monitor must not be null: beginTask is called on it directly.
		monitor.beginTask(getName(), 1);
		// folderName is relative to the workspace root: "Proj/sub" and "a.c" give /Proj/sub/a.c,
		// and the template receives the name of its project, "Proj".
		final IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(folderName).append(fileName));
		// Only the last suffix is dropped, so "test.isn" gives "test". The file name must contain
		// a dot: with none, lastIndexOf returns -1 and substring throws.
		String scenarioName = fileName.substring(0, fileName.lastIndexOf('.'));
		try {
			// IFile.create fails with a CoreException when the file already exists, so an existing
			// scenario is never overwritten.
			file.create(new ByteArrayInputStream(template(scenarioName, file.getProject().getName()).getBytes(StandardCharsets.UTF_8)), true, monitor);
		} catch (CoreException e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Creation of the " + kind + " scenario " + file.getFullPath() + " failed: " + e.getMessage(), e);
		} finally {
			// done runs on both the success and the error path, before any open job is scheduled.
			monitor.done();
		}
		// The editor is opened by another job, so that it (and the ISN editor's validation) does
		// not wait for the workspace that this job holds.
		Job openJob = new Job("Open " + fileName) {
			@Override
			protected IStatus run(IProgressMonitor openMonitor) {
				// Runs in its own job with its own monitor, outside the workspace job that made
				// the file.
				FileManagement.eINSTANCE.doOpenFile(file, openMonitor);
				return Status.OK_STATUS;
			}
		};
		// Scheduled only after the file exists; this job then returns OK without waiting for the
		// editor.
		openJob.schedule();
		return Status.OK_STATUS;
	}

	/**
	 * @param scenarioName the name of the scenario (file name without suffix)
	 * @param projectName the scenario project
	 * @return the content of the new scenario
	 */
	protected abstract String template(String scenarioName, String projectName);
}
