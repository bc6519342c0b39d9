// Stands in for Artop's org.artop.ecl.emf.util.EcorePlatformUtil; only the members this product and the stand-ins call.
package org.artop.ecl.emf.util;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

import asim.stubs.arxml.ArxmlModels;

/**
 * Links between workspace files and the AUTOSAR models read from them (see
 * {@link org.artop.ecl.emf.workspace.loading.ModelLoadManager}). Asking for a project's model
 * loads it if it is not loaded or its .arxml files changed.
 */
public final class EcorePlatformUtil {

	/**
	 * Only static members.
	 */
	private EcorePlatformUtil() {
	}

	/**
	 * @param eObject a model object, may be null
	 * @return the workspace file its model was read from, or null
	 */
	public static IFile getFile(EObject eObject) {
		Resource resource = eObject == null ? null : eObject.eResource();
		return resource == null ? null : WorkspaceSynchronizer.getFile(resource);
	}

	/**
	 * @param file an .arxml file of a project of the AUTOSAR nature
	 * @return the resource read from the file, or null
	 */
	public static Resource getResource(IFile file) {
		return ArxmlModels.getResource(file);
	}

	/**
	 * @param file an .arxml file of a project of the AUTOSAR nature
	 * @return the root of the model read from the file (an AUTOSAR object of the project's
	 *         release, whose contents are the top-level AR packages), or null
	 */
	public static EObject getModelRoot(IFile file) {
		Resource resource = ArxmlModels.getResource(file);
		return resource == null || resource.getContents().isEmpty() ? null : resource.getContents().get(0);
	}

	/**
	 * @param project a project
	 * @return the resources of the project's model, one per .arxml file; none if the project is
	 *         closed or not of the AUTOSAR nature
	 */
	public static List<Resource> getResourcesInModel(IProject project) {
		return ArxmlModels.getResources(project);
	}

	/**
	 * Writes back the .arxml files of the project whose model changed.
	 *
	 * @param project a project
	 * @param async whether to save in a job
	 * @param monitor the progress monitor, may be null
	 */
	public static void saveProject(final IProject project, boolean async, IProgressMonitor monitor) {
		if (async) {
			Job job = new Job("Saving " + project.getName()) {
				@Override
				protected IStatus run(IProgressMonitor jobMonitor) {
					return save(project, jobMonitor);
				}
			};
			job.setRule(project);
			job.schedule();
		} else {
			IStatus status = save(project, monitor);
			if (!status.isOK()) {
				Platform.getLog(EcorePlatformUtil.class).log(status);
			}
		}
	}

	/**
	 * @param project a project
	 * @param monitor the progress monitor, may be null
	 * @return OK, or the error that stopped saving
	 */
	private static IStatus save(IProject project, IProgressMonitor monitor) {
		try {
			ArxmlModels.save(project, monitor);
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return Status.error("Cannot save the AUTOSAR model of " + project.getName(), e);
		}
	}
}
