/*
 * Adds a menu action that opens the Isn scenario wizard for a selected scenario project. The label
 * is set from the ASIM license token in both initialize and isActivable. The entry is enabled only
 * for an open project whose ASim scenario nature is enabled, and the AUTOSAR release is not
 * checked. run requires the license again and launches the wizard on the active shell with a
 * default scenario file name.
 */
package scripts.scenarioProject.common;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import pelroTia.NewIsnScenarioWizard;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Create a new Isn scenario for the selected project using the Isn scenario wizard
 *
 */
public abstract class CreateIsnScenario implements IActionScript {

	@Override
	public void initialize(ActionScriptContext sc) {
		sc.setImageDescriptor(Activator.getImageDescriptor("icons/pelrotia/NewIsnScenario.gif")); //$NON-NLS-1$
		// isActivable repeats this check, so the label changes if the license state changes later.
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) {
			sc.setLabel("ASim/New Isn Scenario (no license)");
		}
		else {
			sc.setLabel("ASim/New Isn Scenario");
		}
	}

	@Override
	public boolean isActivable(ActionScriptContext sc) {
		// Display the label with the licence
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) {
			sc.setLabel("ASim/New Isn Scenario (no license)");
		}
		else {
			sc.setLabel("ASim/New Isn Scenario");
		}		
		
		
		try {
			// The selection is cast only after selectionMatches succeeds, and the nature is
			// queried only for an open project, which avoids CoreException on a closed one.
			if ((sc.selectionMatches(IProject.class)) && (((IProject) sc.getSelection())).isOpen() && (((IProject) sc.getSelection())).isNatureEnabled("com.calveria.ab.asim.asimScenarioNature")) { //$NON-NLS-1$
				return true;
			}
		} catch (CoreException e) {
			// A failure while querying the nature is printed and disables the entry.
			e.printStackTrace();
			return false;
		}
		return false;
	}


	@Override
	public boolean run(ActionScriptContext sc) {
		// Check Licence
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) {
			return false;
		}
		
		// Launch the wizard
		IProject project = (IProject) sc.getSelection();
		// The project is taken directly from the selection, on the assumption that isActivable
		// already confirmed it is a project.
		String projectName = project.getName();
		// For example, project Demo gives the default name Demo_scenario.isn.
		String defaultScenarioName = projectName + "_" + "scenario" + ".isn";

		NewIsnScenarioWizard isnScenWizard = new NewIsnScenarioWizard(defaultScenarioName, projectName, project);

		Display display = Activator.getDefault().getWorkbench().getDisplay();
		Shell shell = display.getActiveShell();
		WizardDialog wizardDialog = new WizardDialog (shell, isnScenWizard);
		// The wizard result is ignored, and run returns true after the dialog closes, even if the
		// wizard was cancelled.
		wizardDialog.open ();

		return true;
	}

	@Override
	public void release(ActionScriptContext sc) {
	}
}
