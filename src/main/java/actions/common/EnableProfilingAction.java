/*
 * Backs a checkable workbench action that toggles profiling for a selected simulation project. It
 * is usable only when the JVM has a Profiling system property; otherwise both methods relabel,
 * disable and uncheck the action. With the switch on, selectionChanged stores the project from the
 * first tree element and mirrors its ENABLE_PROFILING property in the check mark. run then
 * schedules a ConfigurationForProfilingManager job with the opposite value.
 */
package actions.common;

import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;

import core.common.projectConfiguration.ConfigurationForProfilingManager;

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

public class EnableProfilingAction implements IWorkbenchWindowActionDelegate {
	IProject project;
	/**
	 * The initial true is replaced in the constructor: the switch is on exactly when a Profiling
	 * property with any value is set.
	 */
	boolean enableProfiling=true;
	public EnableProfilingAction() {
		enableProfiling=System.getProperty("Profiling")!=null;
	}

	public void run(IAction action) {
    	if(!enableProfiling){
			action.setText("not yet available");
			action.setEnabled(false);
		    action.setChecked(false);
			return;
		}
		// Re-checking the token at click time catches a licence lost after the last selection
		// change.
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
        	action.setText("Enable Profiling (no licence)");
        	action.setEnabled(false);
    		action.setChecked(false);
        	return;
        }
		// project stays null until a selection first qualifies, and until then the click is
		// ignored.
		if(project!=null)
		{
			String previousState=FileManagement.getProperty(project, "ENABLE_PROFILING");
			// Only the exact string "true" counts as on, so a missing property makes the first run
			// switch profiling on.
			boolean previousEnableProfiling="true".equals(previousState);
			ConfigurationForProfilingManager job = new ConfigurationForProfilingManager(project, !previousEnableProfiling);
			// The workspace-root rule makes the job wait for, and block, any other job holding a
			// rule on a workspace resource.
			job.setRule(ResourcesPlugin.getWorkspace().getRoot());
			job.setUser(true);
			job.schedule();
			// The check mark shows the requested state at once, not the outcome of the job.
			action.setChecked(!previousEnableProfiling);
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if(!enableProfiling){
			action.setText("not yet available");
			action.setEnabled(false);
		    action.setChecked(false);
			return;
		}
		if(AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
		action.setText("Enable Profiling");

		try {
			 if (selection instanceof TreeSelection) 
			 {
					TreeSelection treeSelection = (TreeSelection) selection;
					Object element = treeSelection.getFirstElement();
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
						// The open test comes before isNatureEnabled, which throws CoreException
						// for a closed project; such an exception is printed and leaves the action
						// unchanged.
						if (localProject.isOpen() && (localProject.isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature")|| localProject.isNatureEnabled("com.calveria.ab.asim.asimSASimuNature")) ) {
							project = localProject;
							if (!action.isEnabled()) {
								action.setEnabled(true);
							}
							action.setChecked("true".equals(FileManagement.getProperty(project, "ENABLE_PROFILING")));
							return;
						}
					}
				}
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
        	action.setText("Enable Profiling (no licence)");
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
