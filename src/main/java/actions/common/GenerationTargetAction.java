/*
 * Backs a workbench action that saves and then incrementally builds a selected simulation project
 * in a background job. selectionChanged stores the project from the first tree element and enables
 * the action when it has one of two natures and the licence token is held. run schedules a
 * BuildJob, which saves the models of the project and the projects it references on the UI thread,
 * then builds. saveResource is that save step and holds the job until saving ends.
 */
package actions.common;

import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.artop.ecl.emf.workspace.ui.saving.BasicModelSaveableFilter;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

import util.common.ProjectManagement;

public class GenerationTargetAction implements IWorkbenchWindowActionDelegate {
	IProject project;
	/**
	 * Reads the enclosing action's project field when the job runs, not when it is scheduled.
	 */
	class BuildJob extends WorkspaceJob
	{
		public BuildJob(String name) 
		{
			super(name);
		}

		@Override
		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
			//Save project
			List<IProject> prjList = new ArrayList<IProject>(Arrays.asList(ProjectManagement.eINSTANCE.getReferencedProjects(project)));
			prjList.add(project);
			saveResource(prjList);
			// INCREMENTAL_BUILD runs the builders on the changes since the last build.
			project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor); 
			return Status.OK_STATUS;
		}

	}
	public void run(IAction action) {
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
        	action.setText("Generate Target (no licence)");
        	action.setEnabled(false);
        	return;
        }
		BuildJob buildJob = new BuildJob("GenerateTarget");
		buildJob.setUser(true);
		buildJob.schedule();
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if(AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
		action.setText("Generate Target");
		try {
			 if (selection instanceof TreeSelection) 
			 {
					TreeSelection treeSelection = (TreeSelection) selection;
					Object element = treeSelection.getFirstElement();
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
        	action.setText("Generate Target (no licence)");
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
	private void saveResource(final List<IProject> projects)
	{
		// syncExec runs the save on the display thread and makes the job thread wait for it, so
		// the build in runInWorkspace starts only after saving ends.
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() 
		{
			@Override
			public void run() {
				// SafeRunner catches any exception from the save and reports it under the given
				// message instead of letting it end the job.
				SafeRunner.run(new SafeRunnable("Error When saving")	
					{	

						@Override
						public void run() 
						{
							IWorkbenchWindow w = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			                // No window may be active, for instance when focus is outside the
			                // workbench; the first open window is used instead, and with none the
			                // save is skipped.
			                if (w == null)
			                {
			                	
			                    IWorkbenchWindow windows[] = PlatformUI.getWorkbench().getWorkbenchWindows();
			                    if (windows.length > 0)
			                        w = windows[0];
			             	}
			                 // The filter limits saving to the listed projects' models, and the
			                 // final true asks the user to confirm before saving.
			                 if (w != null)
			                 	PlatformUI.getWorkbench().saveAll(w, w, new BasicModelSaveableFilter(projects), true);
						}					
							
					});
			}				
		});
	}

}
