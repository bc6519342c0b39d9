/*
 * Backs a workbench action that generates an FMU component from a selected simulation project.
 * selectionChanged stores the project from the first tree element and enables the action when the
 * project has one of two natures and the licence token is held. run asks for an output directory
 * and schedules a GenerateFMU job for that project and directory.
 */
package actions.common;

import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;

import core.autosar30.GenerateFMU;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

import util.common.SystemUtil;

public class FMUGenerationAction implements IWorkbenchWindowActionDelegate {
	IProject project;
	/**
	 * Static, so the directory last chosen in any instance becomes the starting point of the next
	 * dialog.
	 */
	private static String directory = null;

	public void run(IAction action) {
		// Checked again on click, so a licence lost since the last selection change disables and
		// relabels the action.
		if (!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) {
			action.setText("FMU component (no licence)");
			action.setEnabled(false);
			return;
		}
		directory = SystemUtil.eINSTANCE.openDirectoryDialog("Directory selection",
				"Select a directory where FMU component will be generated.", directory);
		// A null or empty result from the dialog leaves the job unscheduled.
		if (directory != null && !directory.isEmpty()) {
			// The job gets the project stored by the last qualifying selection.
			GenerateFMU genModelJob = new GenerateFMU(project, new Path(directory));
			genModelJob.setUser(true);
			genModelJob.schedule();
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		if (AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) {
			action.setText("FMU component");

			try {
				if (selection instanceof TreeSelection) {
					TreeSelection treeSelection = (TreeSelection) selection;
					Object element = treeSelection.getFirstElement();
					if (element instanceof IProject) {
						IProject localProject = (IProject) element;
						if (localProject.isOpen()
								&& (localProject.isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature")
										|| localProject.isNatureEnabled("com.calveria.ab.asim.asimSASimuNature"))) {
							project = localProject;
							if (!action.isEnabled()) {
								action.setEnabled(true);
							}
							return;
						}
					} else if (element instanceof IResource) {
						IResource resource = (IResource) element;
						IProject localProject = resource.getProject();
						if (localProject.isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature")
								|| localProject.isNatureEnabled("com.calveria.ab.asim.asimSASimuNature")) {
							project = localProject;
							if (!action.isEnabled()) {
								action.setEnabled(true);
							}
							return;
						}
					}

				}
				// Any selection that did not return above disables the action but leaves project
				// as it was.
				if (action.isEnabled()) {
					action.setEnabled(false);
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		} else {
			action.setEnabled(false);
			action.setText("FMU component (no licence)");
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
