/*
 * Backs a checkable workbench action that toggles code coverage for a selected simulation project.
 * selectionChanged stores the project from the first tree element and sets the check mark from the
 * project's ENABLE_COVERAGE property. run flips that property's current value and hands the new
 * value to a ConfigurationForCoverageManager job.
 */
package actions.common;

import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;

import core.common.projectConfiguration.ConfigurationForCoverageManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

import util.common.FileManagement;

public class EnableCoverageAction implements IWorkbenchWindowActionDelegate {
       IProject project;
	
	public void run(IAction action) {
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
        	action.setText("Enable Coverage (no licence)");
        	action.setEnabled(false);
    		action.setChecked(false);
        	return;
        }
		// project stays null until a selection first qualifies, and until then the click does
		// nothing.
		if(project!=null)
		{
			String previousState=FileManagement.getProperty(project, "ENABLE_COVERAGE");
			// Only the exact string true counts as on; a missing or other value is off, so the
			// first click enables coverage.
			boolean previousEnableCoverage="true".equals(previousState);
			ConfigurationForCoverageManager job = new ConfigurationForCoverageManager(project, !previousEnableCoverage);
			// The workspace root rule keeps the job from running alongside any other job that
			// holds a rule on a workspace resource.
			job.setRule(ResourcesPlugin.getWorkspace().getRoot());
			job.setUser(true);
			job.schedule();
			// The check mark shows the requested value at once, before the scheduled job has run.
			action.setChecked(!previousEnableCoverage);
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if(AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
		action.setText("Enable Coverage");

		try {
			 if (selection instanceof TreeSelection) 
			 {
					TreeSelection treeSelection = (TreeSelection) selection;
					Object element = treeSelection.getFirstElement();
					// Both the project branch and the resource branch feed one check, so the open
					// test applies to a resource's project too.
					IProject localProject=null;
					if (element instanceof IProject) {
						localProject=(IProject)element;						
					}
					else if (element instanceof IResource) {
						IResource resource = (IResource) element;
						localProject = resource.getProject();
					
					}	
					if(localProject!=null)
					{
						if (localProject.isOpen() && (localProject.isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature")|| localProject.isNatureEnabled("com.calveria.ab.asim.asimSASimuNature")) ) {
							project = localProject;
							if (!action.isEnabled()) {
								action.setEnabled(true);
							}
							action.setChecked("true".equals(FileManagement.getProperty(project, "ENABLE_COVERAGE")));
							return;
						}
					}
				}
				// Disabling also clears the check mark; an action that is already disabled is left
				// untouched.
				if (action.isEnabled()) {
					action.setChecked(false);
					action.setEnabled(false);
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
        }      
        else
        {
        	action.setEnabled(false);
        	action.setChecked(false);
        	action.setText("Enable Coverage (no licence)");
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
