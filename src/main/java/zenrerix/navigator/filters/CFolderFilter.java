/*
 * Hides folders in a viewer, except C containers backed by a folder whose full workspace path
 * contains the SWC sources folder name; every non-folder element passes.
 */
package zenrerix.navigator.filters;

import core.common.projectCreation.SimulationProjectCreationManager;

import org.eclipse.cdt.core.model.ICContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class CFolderFilter extends ViewerFilter {

	public CFolderFilter() {
		super();
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof ICContainer && ((ICContainer)element).getResource() instanceof IFolder) {
			IFolder folder = (IFolder)((ICContainer)element).getResource();
			// A substring test, so nested folders below that path also pass.
			if (folder.getFullPath().toString().contains(SimulationProjectCreationManager.SWC_SOURCES_FOLDER)) {
				return true;
			} else {
				return false;
			}
		} else if (element instanceof IFolder) {
			// Folders not wrapped as C containers are always hidden.
			return false;
		} 

		return true;
	}

}
