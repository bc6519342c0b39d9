/*
 * Contributes a menu action that opens a wizard to create a simulation project from a selected
 * composition, atomic component, ECU configuration or component-to-ECU mapping. It follows the
 * same license, nature and validation gating as the scenario action, but reads its own preference
 * keys. Before opening the wizard, run gathers the locations of the existing source files named by
 * the selection's implementations. It passes them to the wizard as its file list.
 */
package scripts.autosarSourceProject.autosar21;

import fenvoVio.simulationProject.common.NewFenvoVioWizard;

import autosar21.ecucdescription.EcuConfiguration;
import autosar21.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar21.genericstructure.infrastructure.identifiable.Identifiable;
import autosar21.swcomponent.components.AtomicSoftwareComponentType;
import autosar21.swcomponent.composition.CompositionType;
import autosar21.swcomponent.implementation.Code;
import autosar21.swcomponent.implementation.Implementation;
import autosar21.system.swmapping.SwCompToEcuMapping;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.URIUtil;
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

import util.autosar21.ModelAnalysis;
import util.common.FileManagement;
import util.common.SystemUtil;

public abstract class CreateFenvoVio implements IActionScript {

	@Override
	public void initialize(final ActionScriptContext sc) {
		sc.setImageDescriptor(Activator.getImageDescriptor("icons/fenvovio/NewASimSimulationProject.gif"));

		// The label shows the license state but the action is still offered; run refuses to
		// proceed without the token.
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
			sc.setLabel("ASim/New Simulation project (no license)");
		}
		else{
			sc.setLabel("ASim/New Simulation project");
		}
	}

	@Override
	public boolean isActivable(final ActionScriptContext sc) {
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
			sc.setLabel("ASim/New Simulation project (no license)");
		}
		else{
			sc.setLabel("ASim/New Simulation project");
		}
		// Unlike the scenario action, a SwCompToEcuMapping selection is also accepted.
		boolean isCompatibleObj = sc.selectionMatches(CompositionType.class) || sc.selectionMatches(AtomicSoftwareComponentType.class) ||
				sc.selectionMatches(EcuConfiguration.class) || sc.selectionMatches(SwCompToEcuMapping.class);
		if(isCompatibleObj){
			EObject selection = (EObject) sc.getSelection();
			IProject project = FileManagement.eINSTANCE.getProject(selection);

			try {
				// isOpen is checked first because isNatureEnabled throws CoreException on a closed
				// project; any one of the three natures disables the action.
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
		// The text after the last "/" becomes the short name: "/pkg/Comp" in project "MyProj"
		// gives the default "MyProj_Comp_Simulation".
		String componentShortName = componentName.substring(componentName.lastIndexOf("/")+1);
		String defaultProjectName = srcProjectName +"_"+componentShortName+"_Simulation";

		List<String> pathList = new ArrayList<String>();
		// The list of source paths is built before validation, so it is collected even if
		// validation later stops the wizard.
		List<Implementation> implementationList = ModelAnalysis.eINSTANCE.getImplementationListForCompositionType(srcProject, (Identifiable) selection);
		for (Implementation implementation : implementationList) {
			Code code = implementation.getCodeDescriptor();
			// Implementations without a code descriptor, and codes without files, contribute
			// nothing.
			if(code != null){
				EList<Xfile> xfiles = code.getXfiles();
				if(xfiles == null){
					continue;
				}
				for (Xfile xfile : xfiles) {
					URI pathURI;
					try {
						// Only files carrying this extension entry are used; the value is read as
						// a URI string.
						Object pathObj = xfile.getExtensions().get("com.calveria.ab.asim.AbsoluteName");
						if(pathObj == null){
							continue;
						}
						pathURI = new URI((String) pathObj);
						String path = URIUtil.toPath(pathURI).toOSString();
						// The OS path is passed to getFile, so it is resolved inside the source
						// project; files that do not exist there are dropped.
						IFile file = srcProject.getFile(path);

						if(file.exists()){
							// The file-system location, not the workspace path, goes into the
							// list.
							pathList.add(file.getLocation().toOSString());
						}
					} catch (URISyntaxException e) {
						// A malformed URI is printed and only that file is skipped; the loop goes
						// on with the rest.
						e.printStackTrace();
					}
				}
			}
		}

		if(validateDependingOnPref(srcProject).isOK()){
			// The collected paths and a new empty list are handed to the wizard together with the
			// derived names.
			final NewFenvoVioWizard wizard = new NewFenvoVioWizard(defaultProjectName, componentName, srcProjectName, pathList, new ArrayList<String>());

			final Display display = Activator.getDefault().getWorkbench().getDisplay();
			final Shell shell = display.getActiveShell();

			final WizardDialog wizardDialog = new WizardDialog(shell, wizard);
			wizardDialog.open();
		}
		// Returns true even when validation kept the wizard from opening.
		return true;
	}

	@Override
	public void release(final ActionScriptContext sc) {
		// Empty method intended
	}

	/**
	 * Reads the same decision tree as the scenario action but with simulation-specific keys, so
	 * the two actions are configured independently. Under "prompt", No skips validation, Cancel or
	 * close cancels, and "never" returns OK.
	 */
	private IStatus validateDependingOnPref(final IProject project){
		IPreferenceStore prefStore = com.calveria.ab.asim.Activator.getInstance().getPreferenceStore();
		String validation = prefStore.getString("validateBeforeSimulationProjectCreation");

		if("prompt".equals(validation)){
			// Ask user if he wants to validate project
			int result = SystemUtil.eINSTANCE.openQuestionRememberMyDecisionDialog("Validation", "Do you want to start a validation of your project before creating the new project ?", prefStore, "validateBeforeSimulationProjectCreation");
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

		// On a failed validation under "prompt", No gives ERROR, Cancel or close gives CANCEL and
		// any other answer proceeds; "never" gives ERROR, and any other value proceeds.
		boolean status = ModelAnalysis.eINSTANCE.validateProject(project);
		if(!status){
			// Ask user if he wants to force the generation
			String forceGeneration = prefStore.getString("forceSimulationProjectCreation");

			if("prompt".equals(forceGeneration)){
				// Ask user if he wants to continue if there're error messages
				int result = SystemUtil.eINSTANCE.openQuestionRememberMyDecisionDialog("Validation", "Model contains errors, do you want to continue the creation process ?", prefStore, "forceSimulationProjectCreation");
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
