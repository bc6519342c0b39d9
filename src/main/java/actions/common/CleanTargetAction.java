/*
 * Backs a workbench action that runs a clean build of a selected simulation project as a
 * background job. selectionChanged stores the project from the first tree element and enables the
 * action only when that project has one of two natures and the licence token is held. run
 * re-checks the token and schedules a BuildJob, which copies the project when it is constructed.
 */
package actions.common;

import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

public class CleanTargetAction implements IWorkbenchWindowActionDelegate {
	IProject project;
	/**
	 * Keeps the project selected when the job is created, so a selection change before the job
	 * starts does not change which project is cleaned.
	 */
	class BuildJob extends WorkspaceJob
	{
		private final IProject project = CleanTargetAction.this.project;

		public BuildJob(String name) 
		{
			super(name);
		}

		@Override
		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
			// CLEAN_BUILD asks the project's builders to discard their built state; the monitor
			// lets the user follow progress or cancel.
			project.build(IncrementalProjectBuilder.CLEAN_BUILD, monitor); 
			return Status.OK_STATUS;
		}

	}
	public void run(IAction action) {
		// The licence is checked at click time as well, so losing it after the last selection
		// change disables and relabels the action instead of building.
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
        	action.setText("Clean Target (no licence)");
        	action.setEnabled(false);
        	return;
        }
		BuildJob buildJob = new BuildJob("CleanTarget");
		// setUser(true) marks the job as started by the user, so the platform shows its progress.
		buildJob.setUser(true);
		buildJob.schedule();
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if(AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
		action.setText("Clean Target");
		try {
			 if (selection instanceof TreeSelection) 
			 {
					TreeSelection treeSelection = (TreeSelection) selection;
					Object element = treeSelection.getFirstElement();
					// A selected project must be open and carry either nature; a selected file or
					// folder is judged by its owning project's natures.
					if (element instanceof IProject) {
						IProject localProject=(IProject)element;
						if (localProject.isOpen() && (localProject.isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature")|| localProject.isNatureEnabled("com.calveria.ab.asim.asimSASimuNature")) ) {
							project = localProject;
							if (!action.isEnabled()) {
								action.setEnabled(true);
							}
							return;
						}
					}
					else if (element instanceof IResource) {
						IResource resource = (IResource) element;
						IProject localProject = resource.getProject();
						if (localProject.isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature")|| localProject.isNatureEnabled("com.calveria.ab.asim.asimSASimuNature")) {
							project = localProject;
							if (!action.isEnabled()) {
								action.setEnabled(true);
							}
							return;
						}
					}
					
				}
				// Reached for non-tree selections, empty selections and projects without the
				// natures; project keeps its last value even though the action is disabled.
				if (action.isEnabled()) {
					action.setEnabled(false);
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
        }
		else
		{
        	action.setEnabled(false);
        	action.setText("Clean Target (no licence)");
		}
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
	}

}
