/*
 * Contributes a menu action that opens a wizard to create a scenario project from a selected
 * composition, atomic component or ECU configuration. initialize and isActivable set the label
 * according to whether the "ASIM" license token is checked out. isActivable enables the action
 * only for open projects that carry none of three project natures. run derives a default project
 * name, applies preference-driven validation, and opens the wizard only when validation returns
 * OK.
 */
package scripts.autosarSourceProject.autosar21;

import fenvoVio.scenarioProject.common.NewASimScenarioProjectWizard;

import autosar21.ecucdescription.EcuConfiguration;
import autosar21.genericstructure.infrastructure.identifiable.Identifiable;
import autosar21.swcomponent.components.AtomicSoftwareComponentType;
import autosar21.swcomponent.composition.CompositionType;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import util.autosar21.ModelAnalysis;
import util.common.FileManagement;
import util.common.SystemUtil;

public abstract class CreateASimScenarioProject implements IActionScript {
	@Override
	public void initialize(final ActionScriptContext sc) {
		sc.setImageDescriptor(Activator.getImageDescriptor("icons/fenvovio/NewASimScenarioProject.gif"));

		// The label shows the license state but the action is still offered; run refuses to
		// proceed without the token.
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
			sc.setLabel("ASim/New Scenario project (no license)");
		}
		else{
			sc.setLabel("ASim/New Scenario project");
		}
	}

	@Override
	public boolean isActivable(final ActionScriptContext sc) {
		// The label is recomputed on every activation check, so it follows license changes made
		// after initialize.
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
			sc.setLabel("ASim/New Scenario project (no license)");
		}
		else{
			sc.setLabel("ASim/New Scenario project");
		}
		// Only these three model types can start the action; any other selection disables it
		// without touching the project.
		boolean isCompatibleObj = sc.selectionMatches(CompositionType.class) || sc.selectionMatches(AtomicSoftwareComponentType.class) || sc.selectionMatches(EcuConfiguration.class);
		if(isCompatibleObj){
			EObject selection = (EObject) sc.getSelection();
			IProject project = FileManagement.eINSTANCE.getProject(selection);

			try {
				// isOpen is checked first because isNatureEnabled throws CoreException on a closed
				// project; a project with any one of the three natures disables the action.
				if(project.isOpen() && !project.isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature") && !project.isNatureEnabled("com.calveria.ab.asim.asimSASimuNature")
						&& !project.isNatureEnabled("com.calveria.ab.asim.asimScenarioNature")){
					return true;
				}
				else{
					return false;
				}
			} catch (CoreException e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean run(final ActionScriptContext sc) {
		// Without the token, nothing opens and false is returned.
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
			return false;
		}
		Object selection = sc.getSelection();
		String componentName = ModelAnalysis.eINSTANCE.getFullyQualifiedName((Identifiable) selection);
		IProject srcProject = FileManagement.eINSTANCE.getProject((EObject) selection);
		String srcProjectName = srcProject.getName();
		// The short name is the text after the last "/": "/pkg/Comp" gives "Comp", and a name
		// without "/" is used whole; with project "MyProj" the default is "MyProj_Comp_Scenario".
		String componentShortName = componentName.substring(componentName.lastIndexOf("/")+1);
		String defaultProjectName = srcProjectName +"_"+componentShortName+"_Scenario";

		// A cancel or error status skips the wizard silently, and run still returns true.
		if(validateDependingOnPref(srcProject).isOK()){
			final NewASimScenarioProjectWizard wizard = new NewASimScenarioProjectWizard(defaultProjectName, componentName, srcProjectName);

			final Display display = Activator.getDefault().getWorkbench().getDisplay();
			final Shell shell = display.getActiveShell();

			final WizardDialog wizardDialog = new WizardDialog(shell, wizard);

			wizardDialog.open();
		}
		return true;
	}

	@Override
	public void release(final ActionScriptContext sc) {
		// Empty method intended
	}

	/**
	 * With the first preference set to "prompt", No returns OK without validating, Cancel or a
	 * closed dialog returns CANCEL, and any other answer validates; "never" returns OK, and any
	 * other value always validates.
	 */
	private IStatus validateDependingOnPref(final IProject project){
		IPreferenceStore prefStore = com.calveria.ab.asim.Activator.getInstance().getPreferenceStore();
		String validation = prefStore.getString("validateBeforeTestcaseProjectCreation");

		if("prompt".equals(validation)){
			// Ask user if he wants to validate project
			int result = SystemUtil.eINSTANCE.openQuestionRememberMyDecisionDialog("Validation", "Do you want to start a validation of your project before creating the new one ?", prefStore, "validateBeforeTestcaseProjectCreation");
			if(result == IDialogConstants.NO_ID){
				return Status.OK_STATUS;
			}
			if(result == IDialogConstants.CANCEL_ID || result == SWT.DEFAULT){
				return Status.CANCEL_STATUS;
			}
		}
		else if("never".equals(validation)){
			return Status.OK_STATUS;
		}

		// On a failed validation the second preference decides: under "prompt", No gives ERROR,
		// Cancel or close gives CANCEL and any other answer continues with OK; "never" gives
		// ERROR, and any other value continues despite the errors.
		boolean status = ModelAnalysis.eINSTANCE.validateProject(project);
		if(!status){
			// Ask user if he wants to force the generation
			String forceGeneration = prefStore.getString("forceTestcaseProjectCreation");

			if("prompt".equals(forceGeneration)){
				// Ask user if he wants to continue if there're error messages
				int result = SystemUtil.eINSTANCE.openQuestionRememberMyDecisionDialog("Validation", "Model contains errors, do you want to continue the creation process ?", prefStore, "forceTestcaseProjectCreation");
				if(result == IDialogConstants.NO_ID){
					return new Status(IStatus.ERROR, "Validation", "Model contains error(s)");
				}
				if(result == IDialogConstants.CANCEL_ID || result == SWT.DEFAULT){
					return Status.CANCEL_STATUS;
				}
			}
			else if("never".equals(forceGeneration)){
				return new Status(IStatus.ERROR, "Validation", "Model contains error(s)");
			}
		}
		return Status.OK_STATUS;
	}

}
