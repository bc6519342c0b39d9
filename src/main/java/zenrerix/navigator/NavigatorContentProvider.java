package zenrerix.navigator;

import com.calveria.ab.asim.natures.ASimSASimuNature;
import com.calveria.ab.asim.natures.ASimVFBSimuNature;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementDelta;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.internal.ui.navigator.CNavigatorContentProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Control;

import util.common.FileManagement;

/**
 * Content provider
 *
 */
public class NavigatorContentProvider extends CNavigatorContentProvider {

	public NavigatorContentProvider() {
	}

	/* 
	 * Returns the covered C or C++ projects if the root element is provided
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object parent) {
		// The workspace root yields only the covered projects, never every project in the
		// workspace.
		if (parent instanceof IWorkspaceRoot) {
			// Build the covered C or C++ projects list
			return getCoveredProjects((IWorkspaceRoot)parent);
		} else if (parent instanceof IProject) {
			// A project's children come from its C model counterpart, so the tree shows CDT
			// elements rather than plain resources.
			return super.getChildren(CoreModel.getDefault().create((IProject) parent));
		}
		return super.getElements(parent);
	}

	/* 
	 * Returns the covered C or C++ projects if the root element is provided
	 * @see org.eclipse.cdt.internal.ui.navigator.CNavigatorContentProvider#getChildren(java.lang.Object)
	 */
	public Object[] getChildren(Object element) {
		if (element instanceof IWorkspaceRoot) {
			// Build the covered C or C++ projects list
			return getCoveredProjects((IWorkspaceRoot) element);
		} else if (element instanceof IProject) {
			return super.getChildren(CoreModel.getDefault().create((IProject) element));
		} else {
			Object[] children = super.getChildren(element);
			return children;
		}
	}

	/**
	 * Build the covered C or C++ projects list, contains open projects
	 * that have the ASim VFB or SA simulation nature and
	 * possess the property ENABLE_COVERAGE equal to true 
	 * 
	 * @param workspaceRoot
	 * 				The workspace root 
	 * @return The list
	 */
	private Object[] getCoveredProjects(IWorkspaceRoot workspaceRoot) {
		List<IProject> projects = new ArrayList<IProject>();
		for (IProject project : workspaceRoot.getProjects()) {
			try {
				// isOpen is tested first because hasNature throws CoreException on a closed
				// project; a project that still fails is logged and skipped while the loop goes
				// on.
				if (project.isOpen() && (project.hasNature(ASimVFBSimuNature.NATURE_ID)
						|| project.hasNature(ASimSASimuNature.NATURE_ID))) {
					// Exact, case-sensitive match: a missing property or "TRUE" leaves the project
					// out.
					if ("true".equals(FileManagement.getProperty(project, "ENABLE_COVERAGE"))) {
						projects.add(project);
					}
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		// Empty array when no project qualifies; order follows the workspace project list.
		return projects.toArray();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.cdt.internal.ui.navigator.CNavigatorContentProvider#processDelta(org.eclipse.cdt.core.model.ICElementDelta)
	 */
	@Override
	protected void processDelta(ICElementDelta delta) throws CModelException {
		Object element = delta.getElement();
		if (element instanceof ICProject) {
			switch (delta.getKind()) {
				case ICElementDelta.CHANGED:
					IResourceDelta[] resourceDeltas= delta.getResourceDeltas();
					if (resourceDeltas!= null) {
						for (IResourceDelta resourceDelta : resourceDeltas) {
							// Only direct children of each resource delta are checked, and one
							// refresh is queued per matching child.
							for (IResourceDelta affectedChild : resourceDelta.getAffectedChildren()) {
								// Refresh when the project's ASim properties file changes
								if (affectedChild.getFullPath().toString().endsWith("ASim.properties")) {
									refreshTree();
								}									
							}
						}
					}
					break;
				case ICElementDelta.REMOVED:
					// A removed project must disappear from the covered project list.
					refreshTree();
					break;
				default:
					break;
			}
		}
		// Always runs after the checks above so the usual CDT delta handling still happens.
		super.processDelta(delta);
	}

	/**
	 * Refreshes the viewer asynchronously in the UI thread
	 */
	private void refreshTree() {
			final Control ctrl= fViewer.getControl();
			// Deltas may arrive off the UI thread, so asyncExec moves the refresh there; the
			// disposed check keeps a closed view from being touched.
			if (ctrl != null && !ctrl.isDisposed()) {
				ctrl.getDisplay().asyncExec(new Runnable() {
					public void run() {
						fViewer.refresh();
					}
				});
			}
	}

}
