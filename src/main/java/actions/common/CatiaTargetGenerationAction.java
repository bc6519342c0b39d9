/*
 * Backs a workbench action that generates a target from a selected simulation project.
 * selectionChanged keeps the project field and the enabled state in step with the first element of
 * a tree selection. run asks for an output directory and fills a TargetParameters for that
 * project. Both methods first test a system-property switch read once in the constructor, then the
 * licence token, and relabel and disable the action when either test fails.
 */
package actions.common;

import autosar21.util.Autosar21ReleaseDescriptor;

import autosar3x.util.Autosar3xReleaseDescriptor;

import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

import util.common.SystemUtil;
import util.common.TargetParameters;
import util.common.TargetTypeEnum;

public class CatiaTargetGenerationAction implements IWorkbenchWindowActionDelegate {
	/**
	 * Set only by selectionChanged, and run reads it as it stands, so run uses the project from
	 * the last qualifying selection.
	 */
	IProject project;
	private static String directory = null;
	
	/**
	 * True when the JVM has the checked system property with any value, even an empty one, and
	 * fixed for the life of the instance.
	 */
	private boolean catiaTargetGenerator = false;
	public CatiaTargetGenerationAction() {
		if(System.getProperty("CatiaTargetGenerator") != null)
		{
			catiaTargetGenerator = true;
		}
		else
		{
			catiaTargetGenerator = false;
		}
			
	}

	public void run(IAction action) {
		if(!catiaTargetGenerator)
		{
			action.setText("Not yet available");
			action.setEnabled(false);
			return;
		}
		// The token is checked again on click, so a licence lost after the last selection change
		// still disables and relabels the action.
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
        	action.setText("Catia Target (no licence)");
        	action.setEnabled(false);
        	return;
        }
		// The static previous directory is the dialog's starting point and is overwritten by the
		// result, so the next dialog, from any instance, opens where this one ended.
		directory = SystemUtil.eINSTANCE.openDirectoryDialog("Directory selection", "Select a directory where files will be generated.", directory);
		if(directory != null && ! directory.isEmpty())
		{
			// Logging, validation and the scenario entries are switched off or set to empty
			// strings; only the project, target type and directory come from current state.
			TargetParameters targetParameters = new TargetParameters();
			targetParameters.setProject(project);
			targetParameters.setValidateModel(false);
			targetParameters.setTargetType(TargetTypeEnum.Catia);
			targetParameters.setRtrtEnable(false);
			targetParameters.setTargetDirectory(directory);
			targetParameters.setLogEnable(false);
			targetParameters.setLogDirectory("");
			targetParameters.setDefaultFileName("");
			targetParameters.setScenarioCMatrix("");
			targetParameters.setScenarioCMap("");
			targetParameters.setScenarioIsnMatrix("");
			targetParameters.setScenarioIsnMap("");
			AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil.getAutosarRelease(project);
			if (autosarRelease.equals(Autosar21ReleaseDescriptor.INSTANCE))
			{
		
			}
			else if (autosarRelease.equals(Autosar3xReleaseDescriptor.INSTANCE))
			{
				
			}
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if(!catiaTargetGenerator)
		{
			action.setText("Not yet available");
			action.setEnabled(false);
			return;
		}
		if(AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout)
        {
        	action.setText("Catia Target");      
			try {
				
			
		         // Only the first element of a tree selection counts; any other selection type
		         // falls through to the disabling code at the end.
		         if (selection instanceof TreeSelection) {
					TreeSelection treeSelection = (TreeSelection) selection;
					Object element = treeSelection.getFirstElement();
					if (element instanceof IProject) {
						IProject localProject=(IProject)element;
						// isOpen is tested first because isNatureEnabled throws CoreException for
						// a closed or missing project.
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
				// A CoreException is only printed, and the action keeps whatever enabled state it
				// had.
				e.printStackTrace();
			}
        }
        else
        {
        	action.setEnabled(false);
        	action.setText("Catia Target (no licence)");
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
