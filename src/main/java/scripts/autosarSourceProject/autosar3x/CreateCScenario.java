/*
 * Offers a menu action that opens a wizard for a new C scenario file tied to a selected
 * composition, atomic component or ECU configuration. initialize and isActivable both set the menu
 * label from the license state. isActivable enables the entry only for an open model project that
 * is not itself a simulation or scenario project. run then searches the projects referencing that
 * model project for a matching scenario project, builds a default file name from the first match
 * and opens the wizard in the active shell. The class is abstract with no abstract members;
 * ScriptProvider creates it as an empty anonymous subclass.
 */
package scripts.autosarSourceProject.autosar3x;

import autosar3x.ecucdescription.EcuConfiguration;
import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.composition.CompositionType;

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

import util.autosar30.ModelAnalysis;
import util.common.FileManagement;
import util.common.SystemUtil;

/**
 * Create a model based Scenario File that is built on top of Scenario Project.
 *
 */
@SuppressWarnings("restriction")
public abstract class CreateCScenario implements IActionScript {
	/**
	 * Sets the icon and the first label once; the label gets a no-license suffix when the license
	 * token cannot be checked out.
	 */
	public void initialize(ActionScriptContext sc) {
		sc.setImageDescriptor(Activator.getImageDescriptor("icons/ceditor/NewCScenario.gif")); //$NON-NLS-1$
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) //$NON-NLS-1$
			sc.setLabel("ASim/New C Scenario (no license)"); //$NON-NLS-1$
		else
			sc.setLabel("ASim/New C Scenario"); //$NON-NLS-1$
	}
	
	
	public boolean isActivable(ActionScriptContext sc) {
		
		// The label is worked out again on every menu evaluation, so a license gained or lost
		// after initialize shows up without a restart.
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) //$NON-NLS-1$
			sc.setLabel("ASim/New C Scenario (no license)"); //$NON-NLS-1$
		else
			sc.setLabel("ASim/New C Scenario"); //$NON-NLS-1$
		// Only these three model element types can carry a scenario; any other selection falls
		// through to false.
		boolean isCompatibleObj =  sc.selectionMatches(CompositionType.class) 
		|| sc.selectionMatches(AtomicSoftwareComponentType.class)
		|| sc.selectionMatches(EcuConfiguration.class);	
			
		if(isCompatibleObj) {
			EObject selection = (EObject) sc.getSelection();
			IProject project = FileManagement.eINSTANCE.getProject(selection);
			
			try {
				// Rejects closed projects and projects that already carry one of the three
				// simulation or scenario natures, so the action appears only on the source model
				// project.
				if( project.isOpen() && 
						(!project.isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature")) && //$NON-NLS-1$
						(!project.isNatureEnabled("com.calveria.ab.asim.asimSASimuNature")) && //$NON-NLS-1$
						(!project.isNatureEnabled("com.calveria.ab.asim.asimScenarioNature"))) { //$NON-NLS-1$
					return true;
				}
			} catch (CoreException e) {
				// If a nature query fails, the trace is printed and the action is reported as not
				// activable.
				e.printStackTrace();
			}
		}
		
		return false;
	}

	public boolean run(ActionScriptContext sc) {
		// The license is checked again because the entry stays visible without one; in that case
		// run returns false with no dialog.
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) return false; //$NON-NLS-1$
		Object selection = sc.getSelection();
		// This fully qualified name is what each scenario project's SIMULATED_COMPONENT property
		// is compared against; the casts rely on the type filter in isActivable.
		String componentName = ModelAnalysis.eINSTANCE.getFullyQualifiedName((Identifiable)selection);
		IProject project = FileManagement.eINSTANCE.getProject((EObject)selection);
		List<IProject> scenarioProjects = new ArrayList<IProject>();
		// A scenario project matches when it references the component's project, is open, has the scenario
		// nature and its SIMULATED_COMPONENT property equals the selection's fully qualified name.
		IProject[] referencingProjects = project.getReferencingProjects();
		try {
			if (referencingProjects != null) {
				for(IProject referencingProject : referencingProjects) {
					if(referencingProject.isOpen() && referencingProject.isNatureEnabled("com.calveria.ab.asim.asimScenarioNature")) { //$NON-NLS-1$
						String component = FileManagement.getProperty(referencingProject, "SIMULATED_COMPONENT"); //$NON-NLS-1$
						if(componentName.equals(component)) {
							scenarioProjects.add(referencingProject);
						}
					}
				}
			}
		} catch (CoreException e1) {
			// If a nature query throws, any matches collected before the failure are kept and the
			// search stops.
			e1.printStackTrace();
		}
		
		// With no matching scenario project, the user is told to create one first and no wizard
		// opens.
		if(scenarioProjects.isEmpty()) {
			SystemUtil.eINSTANCE.openInformationDialog("Missing a Scenario Project", //$NON-NLS-1$
					"To create a Scenario, you first need to create Scenario Project for this component."); //$NON-NLS-1$
			return false;
		}
		// When several projects match, only the first in getReferencingProjects order is used; a
		// project named Door_Scn gives the default file name Door_Scn_scenario.c.
		String projectName = scenarioProjects.get(0).getName();
		StringBuilder sb = new StringBuilder();
		sb.append(projectName);
		sb.append("_"); //$NON-NLS-1$
		sb.append("scenario"); //$NON-NLS-1$
		sb.append(".c");			 //$NON-NLS-1$
		NewCScenarioWizard cScenarioWiz = new NewCScenarioWizard(sb.toString(),projectName , project,componentName);
        // WizardDialog.open blocks by default until the wizard closes, and run returns true
        // whether the user finished or cancelled.
        Display display = Activator.getDefault().getWorkbench().getDisplay();
        Shell shell = display.getActiveShell();
        WizardDialog wizardDialog = new WizardDialog(shell, cScenarioWiz); 
        wizardDialog.open();
        return true;
	}
	
	/**
	 * No state is kept between calls, so there is nothing to release.
	 */
	public void release(ActionScriptContext sc) {}

}
