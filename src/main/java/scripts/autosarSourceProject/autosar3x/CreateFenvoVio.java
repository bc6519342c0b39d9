/*
 * Action script that opens a wizard to create a simulation project for a selected composition,
 * atomic component type, ECU configuration or SwcToEcuMapping. run checks the license, builds a
 * default project name from the source project and the component's short name, and collects the
 * absolute file-system paths of the code files listed in the element's implementations.
 * validateDependingOnPref then applies the validation and force preferences, and the wizard opens
 * only if it returns OK. The wizard receives the name, the component, the source project name and
 * the collected paths. initialize and isActivable set the license-dependent label, and isActivable
 * also decides whether the selection qualifies.
 */
package scripts.autosarSourceProject.autosar3x;

import fenvoVio.simulationProject.common.NewFenvoVioWizard;

import autosar3x.commonstructure.implementation.Code;
import autosar3x.ecucdescription.EcuConfiguration;
import autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.composition.CompositionType;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import autosar3x.system.swmapping.SwcToEcuMapping;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.EList;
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
 * Opens the wizard creating a simulation project for the selected component.
 * 
 **/
public abstract class CreateFenvoVio implements IActionScript {

	@Override
	public void release(ActionScriptContext sc) {
		// No code
	}

	/**
	 * Returns false only on a failed license checkout. It returns true in every other case,
	 * including when validation blocks the wizard or the user cancels it.
	 */
	@Override
	public boolean run(ActionScriptContext sc) {
		if (!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) {
			return false;
		}
		Object selection = sc.getSelection();
		String componentName = ModelAnalysis.eINSTANCE.getFullyQualifiedName((Identifiable)selection);
		IProject srcProject = FileManagement.eINSTANCE.getProject((EObject)selection);
		String srcProjectName = srcProject.getName();
		
		// By default the target project is named <srcProjectName>_<componentShortName>_Simulation
		String componentShortName = componentName.substring(componentName.lastIndexOf("/")+1);
		// Example: source project "Src" and component "/Pkg/Ctrl" give "Src_Ctrl_Simulation". With
		// no "/" in the name, lastIndexOf gives -1 and the whole name is used.
		String defaultProjectName = srcProjectName + "_" + componentShortName + "_Simulation";
		
		// retrieve path(s) of the code files of the selected object's implementations
		List<String> pathList = new ArrayList<String>();
		// The list is asked for with the source project and the selection, whichever of the
		// accepted types it is. Each implementation's code descriptors and their xfiles are walked
		// below.
		List<SwcImplementation> implementationList = ModelAnalysis.eINSTANCE.getImplementationListForCompositionType(srcProject, (Identifiable)selection);
		for (SwcImplementation implementation : implementationList) {
			EList<Code> codes = implementation.getCodeDescriptors();
			for(Code code:codes){
				// Null code descriptors and null xfiles are skipped instead of stopping the walk.
				if(code != null){
					EList<Xfile> xfiles = code.getXfiles();
					for(Xfile xfile:xfiles){
						if(xfile != null){
							// Each link of the URL chain is tested, so an xfile without a URL or
							// URL value adds nothing.
							if ((xfile.getUrl() != null) && (xfile.getUrl().getValue() != null) && (xfile.getUrl().getValue().toString() != null)) {
								String path = xfile.getUrl().getValue().toString();
								// The URL value is resolved relative to the source project. For
								// example, "src/ctrl.c" in project "Src" names the file src/ctrl.c
								// under that project.
								IFile file = srcProject.getFile(path);
								// Only files that exist in the workspace are kept, so the list can
								// be empty or shorter than the number of xfiles. A path that
								// appears twice is added twice.
								if (file.exists()) {
									// getLocation gives the file's absolute location on disk, and
									// toOSString writes it with the platform's separators.
									pathList.add(file.getLocation().toOSString());
								}
							}
						}
					}
				}
			}
		}
		
		if (validateDependingOnPref(srcProject).isOK()) {
			// The collected paths are passed together with a new, empty list as the last argument.
			NewFenvoVioWizard c = new NewFenvoVioWizard(
					defaultProjectName, componentName, srcProjectName, pathList, new ArrayList());
					
			Display display = Activator.getDefault().getWorkbench().getDisplay();
			Shell shell = display.getActiveShell();				
			WizardDialog wizardDialog = new WizardDialog(shell, c);
			wizardDialog.open();			
			
		}
		
		return true;
	}

	
	@Override
	public void initialize(ActionScriptContext sc) {
		sc.setImageDescriptor(Activator.getImageDescriptor("icons/fenvovio/NewASimSimulationProject.gif"));
		if (!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) {
			sc.setLabel("ASim/New Simulation project" + " (no license)");
		} else {
			sc.setLabel("ASim/New Simulation project");
		}
	}

	/**
	 * Unlike the scenario actions, this one also accepts a SwcToEcuMapping selection. The label is
	 * refreshed from the license on every call, but the license does not affect the returned
	 * value.
	 */
	@Override
	public boolean isActivable(ActionScriptContext sc) {
		if (!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) {
			sc.setLabel("ASim/New Simulation project" + " (no license)");
		} else {
			sc.setLabel("ASim/New Simulation project");
		}

		// first, check the selected object type. this action is only provided for : AtomicSWC type, CompositionType, ECUConfiguration or SwcToEcuMapping
		boolean isCompatibleObj = 
			sc.selectionMatches(CompositionType.class) 
			|| sc.selectionMatches(AtomicSoftwareComponentType.class) 
			|| sc.selectionMatches(EcuConfiguration.class)
			|| sc.selectionMatches(SwcToEcuMapping.class);
		if (isCompatibleObj) {
			final EObject selection = (EObject) sc.getSelection();
			final IProject project = FileManagement.eINSTANCE.getProject(selection);
			try {
				// Short-circuit evaluation keeps isNatureEnabled, which throws on a closed
				// project, from running unless the project is open. Projects that already have a
				// simulation or scenario nature are excluded.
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
		// Returned for an unsupported selection, a closed project, a project with any of the three
		// natures, or a CoreException.
		return false;
	}
	
	/**
	 * "validateBeforeSimulationProjectCreation" controls validation. "prompt" asks, "never" skips
	 * validation and returns OK, and any other value validates without asking. At the prompt, No
	 * skips validation and returns OK. Cancel, or a result of SWT.DEFAULT, returns CANCEL.
	 */
	private IStatus validateDependingOnPref(IProject project) {
		// The preference store belongs to the Activator outside the ui package, not the one used
		// for icons and the display.
		IPreferenceStore prefStore = com.calveria.ab.asim.Activator.getInstance().getPreferenceStore();
		String validation = prefStore.getString("validateBeforeSimulationProjectCreation");
		if ("prompt".equals(validation)) {
			int result = SystemUtil.eINSTANCE.openQuestionRememberMyDecisionDialog("Validation",
					"Do you want to start a validation of your project before creating the new project ?",
					prefStore, "validateBeforeSimulationProjectCreation");
			// No means the user declines validation, so creation goes ahead without it. Any answer
			// other than No, Cancel or SWT.DEFAULT falls through to the validation call.
			if (result == IDialogConstants.NO_ID) {
				return Status.OK_STATUS;
			}
			if (result == IDialogConstants.CANCEL_ID || result == SWT.DEFAULT) {
				return Status.CANCEL_STATUS;
			}
		} else if ("never".equals(validation)) {
			return Status.OK_STATUS;
		}
		// Reached when the preference asks for validation without prompting, or when the user
		// agreed at the prompt. A false result means the model has problems.
		boolean status = ModelAnalysis.eINSTANCE.validateProject(project);
		if (!status) {
			// Reached only when validation fails, and "forceSimulationProjectCreation" then
			// decides. "never" returns ERROR and any value other than "prompt" continues with OK.
			// At the prompt, No returns ERROR, Cancel or SWT.DEFAULT returns CANCEL, and any other answer
			// continues.
			String forceGeneration = prefStore.getString("forceSimulationProjectCreation");
			if ("prompt".equals(forceGeneration)) {
				int result = SystemUtil.eINSTANCE.openQuestionRememberMyDecisionDialog("Validation", 
						"Model contains errors, do you want to continue the creation process ?",
						prefStore, "forceSimulationProjectCreation");
				if (result == IDialogConstants.NO_ID) {
					// Returning ERROR stops the wizard in run just as CANCEL does, because run
					// tests only isOK.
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
