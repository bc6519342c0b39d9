/*
 * Wizard that collects a project name, component name, source AUTOSAR project, location and tool
 * chain on one page, then schedules a background job that creates a scenario project. The job
 * class depends on the AUTOSAR release configured for the source project: one branch handles
 * release 2.1 and one handles 3.x. Both branches get the same constructor arguments and scheduling
 * rule. Initial values given to the second constructor reach the page through addPages, and
 * performFinish reads the final values back from it, so addPages must have run before finish.
 */
package fenvoVio.scenarioProject.common;

import fenvoVio.common.NewFenvoVioPage;

import autosar21.util.Autosar21ReleaseDescriptor;

import autosar3x.util.Autosar3xReleaseDescriptor;

import com.calveria.ab.asim.ui.Activator;

import core.autosar21.projectCreation.ScenarioProjectCreationManager;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class NewASimScenarioProjectWizard extends Wizard implements INewWizard {

	private IStructuredSelection selection;
	private NewFenvoVioPage fenvoVioPage;
	private String projectName;
	private String sourceAutosarProjectName;
	private String componentName;

	public NewASimScenarioProjectWizard() {
		setWindowTitle("New ASim Scenario Project");
		projectName = "";
		componentName = "";
		sourceAutosarProjectName = "";
	}

	public NewASimScenarioProjectWizard(String projectName,
			String componentName, String sourceAutosarProject) {
		setWindowTitle("New ASim Scenario Project");
		this.projectName = projectName;
		this.componentName = componentName;
		this.sourceAutosarProjectName = sourceAutosarProject;
	}

	@Override
	public boolean performFinish() {
		// Overwrites the preset fields with what the user entered, so after finish the fields hold
		// the submitted values.
		projectName = fenvoVioPage.getProjectName();
		sourceAutosarProjectName = fenvoVioPage
				.getSourceAutosarProjectName();
		componentName = fenvoVioPage.getComponentName();
		IPath locationPath = fenvoVioPage.getLocationPath();
		String compilerId = fenvoVioPage.getToolChainId();

		IProject sourceAutosarProject = ResourcesPlugin.getWorkspace()
				.getRoot().getProject(sourceAutosarProjectName);
		// The release is looked up for this one project and compared by identity with each release
		// singleton below. A release that matches neither branch schedules no job, yet the method
		// still returns true and the wizard closes.
		AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil
				.getAutosarRelease(sourceAutosarProject);

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		if (autosarRelease == Autosar21ReleaseDescriptor.INSTANCE) {
			ScenarioProjectCreationManager projectConfigurationGeneratorJob = new ScenarioProjectCreationManager(
					projectName, locationPath, componentName,
					new String[] { sourceAutosarProjectName }, compilerId);

			IResourceRuleFactory ruleFactory = root.getWorkspace()
					.getRuleFactory();
			// The combined refresh, modify and create rules on the workspace root keep this job
			// from running at the same time as other jobs that hold conflicting rules on the
			// workspace.
			projectConfigurationGeneratorJob.setRule(new MultiRule(new ISchedulingRule[]{
					ruleFactory.refreshRule(root), ruleFactory.modifyRule(root),
					ruleFactory.createRule(root) }));
			// Marks the job as user-initiated, so the platform shows its progress to the user.
			projectConfigurationGeneratorJob.setUser(true);
			projectConfigurationGeneratorJob.schedule();
		} else if (autosarRelease == Autosar3xReleaseDescriptor.INSTANCE) {

			core.autosar30.projectCreation.ScenarioProjectCreationManager projectConfigurationGeneratorJob = new core.autosar30.projectCreation.ScenarioProjectCreationManager(
					projectName, locationPath, componentName,
					new String[] { sourceAutosarProjectName }, compilerId);

			IResourceRuleFactory ruleFactory = root.getWorkspace()
					.getRuleFactory();
			projectConfigurationGeneratorJob.setRule(new MultiRule(new ISchedulingRule[]{
					ruleFactory.refreshRule(root), ruleFactory.modifyRule(root),
					ruleFactory.createRule(root) }));
			projectConfigurationGeneratorJob.setUser(true);
			projectConfigurationGeneratorJob.schedule();
		}
		return true;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public void addPages() {

		// A null selection also fails instanceof, so the field ends up as an empty
		// StructuredSelection rather than null.
		if (!(selection instanceof IStructuredSelection)) {
			selection = new StructuredSelection();
		}
		fenvoVioPage = new NewFenvoVioPage("New ASim Scenario Project",
				false);
		fenvoVioPage.setTitle("Create an ASim Scenario Project");
		fenvoVioPage
				.setDescription("This wizard creates a new ASim Scenario Project.");
		fenvoVioPage
				.setImageDescriptor(Activator
						.getImageDescriptor("icons/fenvovio/newprj_wiz.png"));
		fenvoVioPage
				.setInitialAutosarSourceProject(sourceAutosarProjectName);
		fenvoVioPage.setInitialComponentName(componentName);
		fenvoVioPage.setInitialProjectName(projectName);
		addPage(fenvoVioPage);
	}

}
