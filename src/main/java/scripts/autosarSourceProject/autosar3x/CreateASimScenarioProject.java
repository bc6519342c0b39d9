/*
 * Action script that opens a wizard to create a scenario project for a selected composition,
 * atomic component type or ECU configuration. It proposes a default name made from the source
 * project and the element's short name. Before the wizard opens, run asks validateDependingOnPref,
 * which follows two preferences: one decides whether to validate the model, with or without asking
 * the user, and the other decides whether to go on after validation has failed. The wizard opens
 * only if that method returns an OK status. initialize and isActivable set the label from the
 * license state, and isActivable also filters the selection and its project.
 */
package scripts.autosarSourceProject.autosar3x;

import fenvoVio.scenarioProject.common.NewASimScenarioProjectWizard;

import autosar3x.ecucdescription.EcuConfiguration;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.composition.CompositionType;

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

import util.autosar30.ModelAnalysis;
import util.common.FileManagement;
import util.common.SystemUtil;

/**
 * Opens the wizard creating a scenario project for the selected component.
 * 
 * 
 **/
public abstract class CreateASimScenarioProject implements IActionScript {

	@Override
	public void release(ActionScriptContext sc) {
		// No code
	}

	/**
	 * Returns false only when the license token cannot be checked out. It returns true whether or
	 * not validation let the wizard open, and whatever the user did in it.
	 */
	@Override
	public boolean run(ActionScriptContext sc) {
		
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
			return false;
		}
		
		Object selection = sc.getSelection();
		
		String componentName = ModelAnalysis.eINSTANCE.getFullyQualifiedName((Identifiable)selection);
		IProject srcProject = FileManagement.eINSTANCE.getProject((EObject)selection);
		String srcProjectName = srcProject.getName();
		
		// By default the target project is named <srcProjectName>_<componentShortName>_Scenario
		String componentShortName = componentName.substring(componentName.lastIndexOf("/")+1);
		// Example: source project "Src" and component "/Pkg/Ctrl" give short name "Ctrl" and
		// default "Src_Ctrl_Scenario". A name without "/" gives lastIndexOf -1, so substring(0)
		// keeps the whole name.
		String defaultProjectName = srcProjectName + "_" + componentShortName + "_Scenario";
		
		// CANCEL and ERROR are treated alike here, since only isOK is checked. In either case the
		// wizard is skipped without any further message from this method.
		if (validateDependingOnPref(srcProject).isOK()) {
			NewASimScenarioProjectWizard wizard = new NewASimScenarioProjectWizard(defaultProjectName, componentName, srcProjectName);
			Display display = Activator.getDefault().getWorkbench().getDisplay();
			Shell shell = display.getActiveShell();				
			WizardDialog dialog = new WizardDialog(shell, wizard);
			dialog.open();			
		}
		
		return true;
	}

	
	@Override
	public void initialize(ActionScriptContext sc) {
		
		sc.setImageDescriptor(Activator.getImageDescriptor("icons/fenvovio/NewASimScenarioProject.gif"));
		
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
			sc.setLabel("ASim/New Scenario project" + " (no license)");
		} else {
			sc.setLabel("ASim/New Scenario project");
		}
		
	}

	/**
	 * Updates the label on each call from the current license state, then offers the action only
	 * for the three element types. Their project must be open and must have neither simulation
	 * nature nor the scenario nature.
	 */
	@Override
	public boolean isActivable(ActionScriptContext sc) {
		
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
			sc.setLabel("ASim/New Scenario project" + " (no license)");
		} else {
			sc.setLabel("ASim/New Scenario project");
		}

		// first, check the selected object type. this action is only provided for : AtomicSWC type, CompositionType or ECUConfiguration
		boolean isCompatibleObj = sc.selectionMatches(CompositionType.class) 
		|| sc.selectionMatches(AtomicSoftwareComponentType.class) 
		|| sc.selectionMatches(EcuConfiguration.class);

		if (isCompatibleObj) {
			final EObject selection = (EObject) sc.getSelection();
			final IProject project = FileManagement.eINSTANCE.getProject(selection);
			try {
				// isOpen comes first so that isNatureEnabled, which throws CoreException on a
				// closed project, is never reached in that case. An exception leaves the action
				// disabled.
				if (project.isOpen()
						&& !(project.isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature"))
						&& !(project.isNatureEnabled("com.calveria.ab.asim.asimSASimuNature"))
						&& !(project.isNatureEnabled("com.calveria.ab.asim.asimScenarioNature"))) {
					// OK
					return true;
				}

			} catch (final CoreException e) {
				e.printStackTrace();
			}	
		}
		
		return false;
	}

	/**
	 * "validateBeforeTestcaseProjectCreation" selects the mode. "prompt" asks, "never" returns OK
	 * without validating, and any other value validates directly. At the prompt, No returns OK
	 * without validating, while Cancel or SWT.DEFAULT returns CANCEL.
	 */
	private IStatus validateDependingOnPref(IProject project) {
		// Preferences come from the Activator in the non-ui package, not the ui Activator used for
		// icons and the workbench display.
		IPreferenceStore prefStore = com.calveria.ab.asim.Activator.getInstance().getPreferenceStore();
		String validation = prefStore.getString("validateBeforeTestcaseProjectCreation");
		if ("prompt".equals(validation)) {
			int result = SystemUtil.eINSTANCE.openQuestionRememberMyDecisionDialog("Validation",
					"Do you want to start a validation of your project before creating the new one ?",
					prefStore, "validateBeforeTestcaseProjectCreation");
			// Any other answer, such as Yes, falls through to the validation below.
			if (result == IDialogConstants.NO_ID) {
				return Status.OK_STATUS;
			}
			if (result == IDialogConstants.CANCEL_ID || result == SWT.DEFAULT) {
				return Status.CANCEL_STATUS;
			}
		} else if ("never".equals(validation)) {
			return Status.OK_STATUS;
		}
		// Validation runs when the preference is neither "prompt" nor "never", or when the user
		// agreed at the prompt. The force preference matters only if this returns false.
		boolean status = ModelAnalysis.eINSTANCE.validateProject(project);
		if (!status) {
			// Consulted only after validation fails. Under "forceTestcaseProjectCreation", "never"
			// returns ERROR and anything other than "prompt" continues with OK. At the prompt, No
			// gives ERROR, Cancel or SWT.DEFAULT gives CANCEL, and any other answer continues.
			String forceGeneration = prefStore.getString("forceTestcaseProjectCreation");
			if ("prompt".equals(forceGeneration)) {
				int result = SystemUtil.eINSTANCE.openQuestionRememberMyDecisionDialog("Validation", 
						"Model contains errors, do you want to continue the creation process ?",
						prefStore, "forceTestcaseProjectCreation");
				if (result == IDialogConstants.NO_ID) {
					// This ERROR status carries a message, but run checks only isOK, so it has the
					// same effect as CANCEL.
					return new Status(IStatus.ERROR, "Validation", "Model contains error(s)");
				}
				if (result == IDialogConstants.CANCEL_ID || result == SWT.DEFAULT) {
					return Status.CANCEL_STATUS;
				}
			} else if ("never".equals(forceGeneration)) {
				return new Status(IStatus.ERROR, "Validation", "Model contains error(s)");
			}
		}
		// Reached when validation passed, or when it failed and the force preference or the user's
		// answer allowed creation to go on.
		return Status.OK_STATUS;
	}
	
}
