/*
 * Two-page wizard that creates a simulation project. The first page supplies the project,
 * component, source AUTOSAR project, location, tool chain, simulation mode and the coverage and
 * profiling flags; the second supplies C source paths and include directories. On finish, the page
 * values, a copy-or-link preference and the source project's AUTOSAR release go to one creation
 * job scheduled on the workspace root. Preset values from the second constructor reach the pages
 * only through addPages, so both pages must be added before performFinish reads them.
 */
package fenvoVio.simulationProject.common;

import fenvoVio.common.NewFenvoVioPage;

import com.calveria.ab.asim.Activator;

import core.common.projectCreation.SimulationProjectCreationManager;

import java.util.ArrayList;
import java.util.List;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

import util.common.SystemUtil;

public class NewFenvoVioWizard extends Wizard implements INewWizard {

	private IStructuredSelection selection;
	private NewFenvoVioPage fenvoVioPage;
	private SourceSelectionPage sourcePage;
	private String projectName;
	private String sourceAutosarProjectName;
	private String componentName;
	private List<String> sourceList;
	private List<String> includeList;

	public NewFenvoVioWizard() {
		setWindowTitle("New Simulation Project");
		projectName = "";
		componentName = "";
		sourceAutosarProjectName = "";
		// Empty lists give the source page no preselected entries, while the other constructor
		// stores references to the caller's lists.
		sourceList = new ArrayList<String>();
		includeList = new ArrayList<String>();
	}

	public NewFenvoVioWizard(String projectName, String componentName,
			String sourceAutosarProject, List<String> sourceList,
			List<String> includeList) {
		setWindowTitle("New Simulation Project");
		this.projectName = projectName;
		this.componentName = componentName;
		this.sourceAutosarProjectName = sourceAutosarProject;
		this.sourceList = sourceList;
		this.includeList = includeList;
	}

	@Override
	public boolean performFinish() {

		projectName = fenvoVioPage.getProjectName();
		sourceAutosarProjectName = fenvoVioPage
				.getSourceAutosarProjectName();
		componentName = fenvoVioPage.getComponentName();
		IPath locationPath = fenvoVioPage.getLocationPath();
		String compilerId = fenvoVioPage.getToolChainId();
		String simulationMode = fenvoVioPage.getSimulationSettings();

		// get the lists
		List<String> sourceList = sourcePage.sourceSelectionComposite.getTableDesc(
				0).getSourceList();
		List<String> includeList = sourcePage.sourceSelectionComposite.getTableDesc(
				1).getSourceList();

		// Any source path that ends with the source AUTOSAR project's name is taken to be the
		// project itself, for example project MyProj with path /MyProj. The error dialog then
		// shows, and returning false keeps the wizard open.
		for (String source : sourceList) {
			if (source.endsWith(sourceAutosarProjectName)) {
				SystemUtil.eINSTANCE
						.openErrorDialog(
								"ASim Project creation",
								"Source project has been selected as a source for C Code. This configuration is forbidden. Please, move C Code to a sub-folder and select it.");
				return false;
			}
		}

		boolean enableCoverage = fenvoVioPage.isCoverageEnabled();
		boolean enableProfiling = fenvoVioPage.isProfilingEnabled();

		IPreferenceStore prefStore = Activator.getInstance()
				.getPreferenceStore();
		// Only the exact stored value Copy turns copying on; any other value means linking.
		boolean copyInsteadOfLink = "Copy".equals(prefStore
				.getString("LinkOrCopyPreference"));

		IProject sourceAutosarProject = ResourcesPlugin.getWorkspace()
				.getRoot().getProject(sourceAutosarProjectName);
		AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil
				.getAutosarRelease(sourceAutosarProject);

		SimulationProjectCreationManager spcm = new SimulationProjectCreationManager(
				projectName, locationPath, componentName,
				new String[] { sourceAutosarProjectName }, compilerId,
				simulationMode, autosarRelease, sourceList, includeList,
				copyInsteadOfLink, enableCoverage, enableProfiling);
		// Using the workspace root as the rule keeps this job from running alongside any other job
		// that locks a resource in the workspace.
		spcm.setRule(ResourcesPlugin.getWorkspace().getRoot());
		spcm.setUser(true);
		spcm.schedule();

		return true;
	}

	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		this.selection = selection;
	}

	@Override
	public void addPages() {

		// A null selection also fails instanceof and is replaced by an empty StructuredSelection.
		if (!(selection instanceof IStructuredSelection)) {
			selection = new StructuredSelection();
		}
		fenvoVioPage = new NewFenvoVioPage("New Simulation Project", true);
		fenvoVioPage.setTitle("Create a Simulation Project");
		fenvoVioPage
				.setDescription("This wizard creates a new Simulation project.");
		fenvoVioPage
				.setImageDescriptor(com.calveria.ab.asim.ui.Activator
						.getImageDescriptor("icons/fenvovio/newprj_wiz.png"));
		fenvoVioPage
				.setInitialAutosarSourceProject(sourceAutosarProjectName);
		fenvoVioPage.setInitialComponentName(componentName);
		fenvoVioPage.setInitialProjectName(projectName);
		addPage(fenvoVioPage);

		// new source page
		sourcePage = new SourceSelectionPage("New Simulation Project");
		sourcePage.setTitle("Create a Simulation project");
		sourcePage
				.setDescription("This wizard creates a new Simulation project.");
		sourcePage.setImageDescriptor(com.calveria.ab.asim.ui.Activator
				.getImageDescriptor("icons/fenvovio/newprj_wiz.png"));
		// set initial lists
		sourcePage.setInitialSourceList(sourceList);
		sourcePage.setInitialIncludeList(includeList);

		addPage(sourcePage);

	}

}
