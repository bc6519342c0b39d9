/*
 * Opens the workbench properties dialog on an SWC sources page for a simulation project chosen in
 * a tree selection. selectionChanged takes the first selected element, either a project or a
 * resource's owning project, and keeps it in the shared project field when it has one of two
 * simulation natures, enabling the action; otherwise it disables the action. run then reads that
 * field and picks the VFB or SA page by nature.
 */
package actions.common;

import com.calveria.ab.asim.Activator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.internal.dialogs.PropertyDialog;

public class OpenSwcSourcesPropertiesAction implements IWorkbenchWindowActionDelegate {

	/**
	 * Stays null until a matching selection arrives and is not reset by later non-matching
	 * selections, so run uses the last matching project.
	 */
	IProject project;


	/**
	 * The action has been activated. The argument of the method represents the 'real' action sitting in the workbench UI.
	 * 
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
		if(project != null) {
			try {
				Display display = Activator.getInstance().getWorkbench().getDisplay();
				Shell shell = display.getActiveShell();
				// The VFB nature is tested first, so a project with both natures gets the VFB
				// page; with neither, no dialog opens.
				if(project.getNature("com.calveria.ab.asim.asimVFBSimuNature")!=null)
				{
					PropertyDialog dlg = PropertyDialog.createDialogOn(shell, "com.calveria.ab.asim.properties.swcSourcesVFBPropertyPage", project);
					dlg.open();
				}
				else if (project.getNature("com.calveria.ab.asim.asimSASimuNature")!=null)
				{
					PropertyDialog dlg = PropertyDialog.createDialogOn(shell, "com.calveria.ab.asim.properties.swcSourcesSAPropertyPage", project);
					dlg.open();
				}	
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Selection in the workbench 
	 * 
	 * @see IWorkbenchWindowActionDelegate#selectionChanged
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// The action is enabled before the checks, so a CoreException caught below skips the
		// disable step and leaves it enabled.
		if(!action.isEnabled()){
			action.setEnabled(true);
		}

		try {
			if (selection instanceof TreeSelection) {
				TreeSelection treeSelection = (TreeSelection) selection;
				Object element = treeSelection.getFirstElement();
				if (element instanceof IProject) {
					final IProject localProject = (IProject) element;
					// Only a directly selected project is tested for being open; a resource's
					// project goes straight to the nature check.
					if(localProject.isOpen()){
						if (localProject.isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature")
								|| localProject.isNatureEnabled("com.calveria.ab.asim.asimSASimuNature")) {
							project = localProject;
							if(!action.isEnabled()){
								action.setEnabled(true);
							}
							return;
						}
					}
				} else if (element instanceof IResource) {
					IResource resource = (IResource)element;
					IProject localProject = resource.getProject();
					if(localProject.isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature")
							|| localProject.isNatureEnabled("com.calveria.ab.asim.asimSASimuNature")){
						project = localProject;
						if(!action.isEnabled()){
							action.setEnabled(true);
						}
						return;
					}
				}				
			}
			// Reached when the selection is not a tree selection, is empty, or has no matching
			// project.
			if(action.isEnabled()){
				action.setEnabled(false);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Called to dispose this action
	 */
	public void dispose() {
	}


	/**
	 * Constructor
	 */
	public OpenSwcSourcesPropertiesAction() {
	}


	/**
	 * Called to initialize this action delegate
	 */
	public void init(IWorkbenchWindow window) {
	}
}
