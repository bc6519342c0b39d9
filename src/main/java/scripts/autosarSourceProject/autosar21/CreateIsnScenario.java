/*
 * Action script that opens a wizard to create an ISN scenario file for a selected composition,
 * atomic component type or ECU configuration. The file goes into an existing scenario project
 * bound to that element. initialize sets the icon and a label that reflects the license,
 * isActivable decides from the selection and its project whether the action is offered, and run
 * does the work. run first checks the license token, then looks for referencing scenario projects
 * whose SIMULATED_COMPONENT equals the element's qualified name, and opens the wizard with the
 * first match.
 */
package scripts.autosarSourceProject.autosar21;

import autosar21.ecucdescription.EcuConfiguration;
import autosar21.genericstructure.infrastructure.identifiable.Identifiable;
import autosar21.swcomponent.components.AtomicSoftwareComponentType;
import autosar21.swcomponent.composition.CompositionType;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import pelroTia.NewIsnScenarioWizard;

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
 * Creates a new scenario (ISN) file.
 * 
 * 
 **/
public abstract class CreateIsnScenario implements IActionScript {

	@Override
	public void release(ActionScriptContext sc) {
		// No code
	}

	/**
	 * Gives false when the license check fails or when the search finds no scenario project, and
	 * shows an information dialog in the second case. Gives true after the modal wizard dialog
	 * returns, whatever its outcome.
	 */
	@Override
	public boolean run(ActionScriptContext sc) {
		
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout){
			return false;
		}
		
		Object selection = sc.getSelection();
		
		String componentName = ModelAnalysis.eINSTANCE.getFullyQualifiedName((Identifiable)selection);
		
		// The selection's own project. It is the one whose referencing projects are searched, and
		// it is also passed to the wizard.
		IProject project = FileManagement.eINSTANCE.getProject((EObject)selection);
		
		// scenario projects referencing this project and simulating the selected component
		final List<IProject> scenarioProjects = new ArrayList<IProject>();
		// A candidate must reference the selection's project, be open, carry the scenario nature, and name
		// the selection's fully qualified name in SIMULATED_COMPONENT. If a CoreException occurs,
		// the matches collected so far are kept.
		IProject[] referencingProjects = project.getReferencingProjects();	
		try {
			if(referencingProjects != null) {
				for (IProject refProj : referencingProjects) {
					if (refProj.isOpen() && refProj.isNatureEnabled("com.calveria.ab.asim.asimScenarioNature")) {
						final String component = FileManagement.getProperty(refProj, "SIMULATED_COMPONENT");
						// A project without the property yields a null component here, and that
						// project is skipped rather than causing an error.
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
		
		// Several matching scenario projects are possible, but only the first returned by the
		// reference lookup is used.
		final String projectName = scenarioProjects.get(0).getName();
		
		
		// For example, a scenario project "Demo" gives a default file name of "Demo_scenario.isn".
		String defaultScenarioName = projectName + "_" + "scenario"+ ".isn";
		
	    NewIsnScenarioWizard isnScenWizard = new NewIsnScenarioWizard(defaultScenarioName, projectName,project, componentName);

		Display display = Activator.getDefault().getWorkbench().getDisplay();
		Shell shell = display.getActiveShell();				
		WizardDialog wizardDialog = new WizardDialog(shell, isnScenWizard);
		wizardDialog.open();					
		return true;
	}

	
	@Override
	public void initialize(ActionScriptContext sc) {		
	    	// Sets the icon first. The label then carries a " (no license)" suffix when the token
	    	// cannot be checked out.
	    	sc.setImageDescriptor(Activator.getImageDescriptor("icons/pelrotia/NewIsnScenario.gif"));		
	
		if (!AutosarBuilderLicenseManagement.getDefault().getToken(
				"ASIM").checkout) {
			sc.setLabel("ASim/New Isn Scenario" + " (no license)");
		} else {
			sc.setLabel("ASim/New Isn Scenario");
		}		
	}

	/**
	 * Recomputes the label each time it is called. The license state does not affect the returned
	 * value, so an unlicensed action can still be enabled and only run stops it.
	 */
	@Override
	public boolean isActivable(ActionScriptContext sc) {

		if (!AutosarBuilderLicenseManagement.getDefault().getToken(
				"ASIM").checkout) {
			sc.setLabel("ASim/New Isn Scenario" + " (no license)");
		} else {
			sc.setLabel("ASim/New Isn Scenario");
		}
				

		// first, check the selected object type. this action is only provided for : AtomicSWC type, CompositionType or ECUConfiguration
		boolean isCompatibleObj = 
			sc.selectionMatches(CompositionType.class) ||
			sc.selectionMatches(AtomicSoftwareComponentType.class) ||
			sc.selectionMatches(EcuConfiguration.class) ;

		if (isCompatibleObj) {
			final EObject selection = (EObject) sc.getSelection();
			final IProject project = FileManagement.eINSTANCE.getProject(selection);
			try {
				// The && chain never calls isNatureEnabled on a closed project, where it would
				// throw. The action stays off projects that already have a simulation or scenario
				// nature.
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
		
		// Covers every other case: an unsupported selection type, a closed project, a project with
		// one of the three natures, or a caught CoreException.
		return false;
	}

	
}
