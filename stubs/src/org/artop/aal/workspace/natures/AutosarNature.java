// Stands in for Artop's org.artop.aal.workspace.natures.AutosarNature; only the members this product calls.
package org.artop.aal.workspace.natures;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.CoreException;

/**
 * The nature of AUTOSAR projects, whose .arxml files make a model (registered in the stand-in
 * bundle's plugin.xml under {@link #ID}).
 */
public class AutosarNature implements IProjectNature {

	/** The nature id. */
	public static final String ID = "org.artop.aal.workspace.autosarnature";

	/** The project of this nature. */
	private IProject project;

	/**
	 * Adds the AUTOSAR nature to a project that does not have it yet.
	 *
	 * @param project an open project
	 * @param monitor the progress monitor, may be null
	 * @throws CoreException if the project description cannot be changed
	 */
	public static void addAutosarNature(IProject project, IProgressMonitor monitor) throws CoreException {
		IProjectDescription description = project.getDescription();
		String[] natures = description.getNatureIds();
		for (String nature : natures) {
			if (ID.equals(nature)) {
				return;
			}
		}
		String[] newNatures = new String[natures.length + 1];
		System.arraycopy(natures, 0, newNatures, 0, natures.length);
		newNatures[natures.length] = ID;
		description.setNatureIds(newNatures);
		project.setDescription(description, monitor);
	}

	/**
	 * Nothing to set up.
	 */
	@Override
	public void configure() throws CoreException {
	}

	/**
	 * Nothing to remove.
	 */
	@Override
	public void deconfigure() throws CoreException {
	}

	/**
	 * @return the project of this nature
	 */
	@Override
	public IProject getProject() {
		return project;
	}

	/**
	 * @param project the project of this nature
	 */
	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
