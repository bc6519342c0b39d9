// Stands in for Artop's org.artop.ecl.emf.workspace.ui.saving.BasicModelSaveableFilter; only the members this product calls.
package org.artop.ecl.emf.workspace.ui.saving;

import java.util.Collection;

import org.eclipse.core.resources.IResource;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISaveableFilter;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.Saveable;

/**
 * Lets the workbench save only what belongs to the given projects: a saveable whose resource, or
 * the input file of one of whose editors, lies in one of them.
 */
public class BasicModelSaveableFilter implements ISaveableFilter {

	/** The projects to save. */
	private final Collection<?> projects;

	/**
	 * @param projects the projects (IProject) to save
	 */
	public BasicModelSaveableFilter(Collection<?> projects) {
		this.projects = projects;
	}

	/**
	 * @param saveable a saveable
	 * @param containingParts the parts holding it
	 * @return whether it belongs to one of the projects
	 */
	@Override
	public boolean select(Saveable saveable, IWorkbenchPart[] containingParts) {
		if (inProjects(saveable.getAdapter(IResource.class))) {
			return true;
		}
		for (IWorkbenchPart part : containingParts) {
			if (part instanceof IEditorPart && ((IEditorPart) part).getEditorInput() != null
					&& inProjects(((IEditorPart) part).getEditorInput().getAdapter(IResource.class))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param resource a resource, may be null
	 * @return whether it lies in one of the projects
	 */
	private boolean inProjects(IResource resource) {
		return resource != null && projects.contains(resource.getProject());
	}
}
