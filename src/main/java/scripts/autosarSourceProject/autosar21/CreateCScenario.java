/*
 * Action script that, for a selected composition, atomic component type or ECU configuration,
 * opens a wizard to create a C scenario file inside a scenario project that simulates that
 * element. The scripting framework calls initialize to set the icon and label, isActivable to
 * enable the action for the current selection, and run when the user triggers it. All three of
 * those read the license token, and release does nothing because the class keeps no state. run
 * finds the scenario projects that reference the selection's project and match its fully qualified
 * name, then gives the first one's name to the wizard.
 */
package scripts.autosarSourceProject.autosar21;

import autosar21.ecucdescription.EcuConfiguration;
import autosar21.genericstructure.infrastructure.identifiable.Identifiable;
import autosar21.swcomponent.components.AtomicSoftwareComponentType;
import autosar21.swcomponent.composition.CompositionType;

import cEditor.common.NewCScenarioWizard;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import util.autosar21.ModelAnalysis;
import util.common.FileManagement;
import util.common.SystemUtil;

/**
 * Creates a new scenario (C flavour) file.
 *
 **/
public abstract class CreateCScenario implements IActionScript {

	@Override
	public void release(ActionScriptContext sc) {
		// No code
	}

	/**
	 * Returns false, opening nothing, when the license token cannot be checked out or no matching
	 * scenario project exists. Otherwise it returns true once the wizard dialog closes, whether
	 * the user finished or cancelled it.
	 */
	@Override
	public boolean run(ActionScriptContext sc) {
		
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
			return false;
		}
		
		Object selection = sc.getSelection();
		
		// The fully qualified name serves twice: it is the key compared with each scenario
		// project's SIMULATED_COMPONENT property, and it is the component name given to the
		// wizard.
		String componentName = ModelAnalysis.eINSTANCE.getFullyQualifiedName((Identifiable)selection);
		
		IProject project = FileManagement.eINSTANCE.getProject((EObject)selection);
		
		// scenario projects referencing this project and simulating the selected component
		final List<IProject> scenarioProjects = new ArrayList<IProject>();
		// A project qualifies only if it references the selection's project, is open, has the scenario
		// nature, and its SIMULATED_COMPONENT property equals the selection's fully qualified
		// name. A CoreException ends the scan, and projects found before it are kept.
		IProject[] referencingProjects = project.getReferencingProjects();	
		try {
			if(referencingProjects != null) {
				for (IProject refProj : referencingProjects) {
					if (refProj.isOpen() && refProj.isNatureEnabled("com.calveria.ab.asim.asimScenarioNature")) {
						final String component = FileManagement.getProperty(refProj, "SIMULATED_COMPONENT");
						// Calling equals on componentName means a null property value simply fails
						// to match.
						if (componentName.equals(component)) {
							scenarioProjects.add(refProj);
						}
					}				
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}		

		if (scenarioProjects.isEmpty()) {
			SystemUtil.eINSTANCE.openInformationDialog("Missing a Scenario Project", "To create a Scenario, you first need to create Scenario Project for this component.");
			return false;
		}
		
		// When several projects match, only the first one, in the order getReferencingProjects
		// returned them, is used.
		final String projectName = scenarioProjects.get(0).getName();
		
		
		// The name comes from the scenario project, not the source project: a scenario project
		// "Demo" gives "Demo_scenario.c".
		String defaultScenarioName = projectName+"_"+"scenario"+".c";
		
	    NewCScenarioWizard cScenarioWiz = new NewCScenarioWizard(defaultScenarioName, projectName,project, componentName);

		Display display = Activator.getDefault().getWorkbench().getDisplay();
		// getActiveShell returns null when no shell of this display is active, and the wizard
		// dialog then opens without a parent.
		Shell shell = display.getActiveShell();				
		WizardDialog wizardDialog = new WizardDialog(shell, cScenarioWiz);
		wizardDialog.open();					
		return true;
	}

	
	@Override
	public void initialize(ActionScriptContext sc) {		sc.setImageDescriptor(Activator.getImageDescriptor("icons/ceditor/NewCScenario.gif"));
		
		if (!AutosarBuilderLicenseManagement.getDefault().getToken(
				"ASIM").checkout) {
			sc.setLabel("ASim/New C Scenario" + " (no license)");
		} else {
			sc.setLabel("ASim/New C Scenario");
		}
	}

	/**
	 * Refreshes the label on every call, so a license change since initialize is shown. A missing
	 * license does not disable the action; run refuses it instead.
	 */
	@Override
	public boolean isActivable(ActionScriptContext sc) {

		if (!AutosarBuilderLicenseManagement.getDefault().getToken(
				"ASIM").checkout) {
			sc.setLabel("ASim/New C Scenario" + " (no license)");
		} else {
			sc.setLabel("ASim/New C Scenario");
		}

		// first, check the selected object type. this action is only provided for : AtomicSWC type, CompositionType or ECUConfiguration
		boolean isCompatibleObj = 
			sc.selectionMatches(CompositionType.class) || 
			sc.selectionMatches(AtomicSoftwareComponentType.class) ||
			sc.selectionMatches(EcuConfiguration.class);

		if (isCompatibleObj) {
			final EObject selection = (EObject) sc.getSelection();
			final IProject project = FileManagement.eINSTANCE.getProject(selection);
			try {
				// isOpen is tested first because isNatureEnabled throws CoreException on a closed
				// project. The nature checks keep the action off simulation and scenario projects
				// themselves.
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

	
}
