// Stands in for Artop's org.artop.ecl.emf.workspace.loading.ModelLoadManager; only the members this product calls.
package org.artop.ecl.emf.workspace.loading;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import asim.stubs.arxml.ArxmlModels;

/**
 * Loads the AUTOSAR models of projects: the .arxml files of a project of the AUTOSAR nature, read
 * per the project's release, one resource per file in one resource set per project. The loaded
 * model is reached through {@link org.artop.ecl.emf.util.EcorePlatformUtil}.
 */
public final class ModelLoadManager {

	/** The only instance. */
	public static final ModelLoadManager INSTANCE = new ModelLoadManager();

	/**
	 * Only {@link #INSTANCE} exists.
	 */
	private ModelLoadManager() {
	}

	/**
	 * Loads the model of a project, unless it is loaded and its files did not change since.
	 *
	 * @param project a project of the AUTOSAR nature
	 * @param includeReferencedProjects whether the projects it references are loaded too
	 * @param async whether to load in a job
	 * @param monitor the progress monitor, may be null
	 */
	public void loadProject(final IProject project, final boolean includeReferencedProjects, boolean async, IProgressMonitor monitor) {
		if (async) {
			Job job = new Job("Loading " + project.getName()) {
				@Override
				protected IStatus run(IProgressMonitor jobMonitor) {
					load(project, includeReferencedProjects);
					return Status.OK_STATUS;
				}
			};
			job.schedule();
		} else {
			load(project, includeReferencedProjects);
		}
	}

	/**
	 * @param project a project
	 * @param includeReferencedProjects whether the projects it references are loaded too
	 */
	private static void load(IProject project, boolean includeReferencedProjects) {
		ArxmlModels.load(project);
		if (includeReferencedProjects && project.isAccessible()) {
			try {
				for (IProject referenced : project.getReferencedProjects()) {
					ArxmlModels.load(referenced);
				}
			} catch (CoreException e) {
				// a closed project references nothing
			}
		}
	}
}
