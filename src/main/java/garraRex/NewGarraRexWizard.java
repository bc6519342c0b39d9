/*
 * Builds a four-page new-project wizard. The pages are kept as fields and added in a fixed order
 * with a shared title and image. performFinish reads the names and options from the summary page
 * and the component from the AUTOSAR page. It then schedules a GarraRexJob that holds the whole
 * workspace. The getters give the other pages, and this wizard is handed to the job.
 */
package garraRex;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * The GarraRex wizard: from AUTOSAR files, C scenarios and C sources on disk it makes the AUTOSAR
 * project, the test case (scenario) project and the simulation project of a component, with a
 * launch configuration running the scenarios. Its pages, in order: the AUTOSAR files and
 * component ({@link ASimArxmlPage}), the C scenarios ({@link ASimScenarioCPage}), the C sources
 * and include folders ({@link ASimSourcePage}) and the summary of the projects to create
 * ({@link AsimResumePage}). Finish hands the work to a {@link GarraRexJob}.
 */
public class NewGarraRexWizard extends Wizard implements INewWizard {

	/** The name of the AUTOSAR project to create, known once Finish is pressed. */
	String projectName;

	/**
	 * Set by addPages and null before it; the getters return them as they are.
	 */
	private ASimArxmlPage autosarPage;
	private ASimScenarioCPage scenarioPage;
	private ASimSourcePage sourcePage;
	private AsimResumePage resumePage;

	/**
	 * Creates the wizard.
	 */
	public NewGarraRexWizard() {
		setWindowTitle("GarraRex");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// The wizard starts from files on disk: the selection is not used.
	}

	/**
	 * Adds the AUTOSAR, scenario, source and summary pages, in that order.
	 */
	@Override
	public void addPages() {
		autosarPage = new ASimArxmlPage("AUTOSAR files");
		addGarraRexPage(autosarPage);
		scenarioPage = new ASimScenarioCPage("C scenarios");
		addGarraRexPage(scenarioPage);
		sourcePage = new ASimSourcePage("C sources");
		addGarraRexPage(sourcePage);
		resumePage = new AsimResumePage("Summary");
		addGarraRexPage(resumePage);
	}

	private void addGarraRexPage(WizardPage page) {
		page.setTitle("GarraRex");
		// All pages share one image, loaded from the UI plugin's Activator under a fixed icon
		// path.
		page.setImageDescriptor(com.calveria.ab.asim.ui.Activator.getImageDescriptor("icons/fenvovio/newprj_wiz.png"));
		addPage(page);
	}

	/**
	 * Schedules the creation of the three projects with the names and settings of the summary page
	 * and the component of the AUTOSAR page; the wizard closes at once.
	 */
	@Override
	public boolean performFinish() {
		// The name is stored in the field before the job is made, so it can be read from this
		// wizard.
		projectName = resumePage.getProjectName();
		GarraRexJob job = new GarraRexJob("GarraRex", this, autosarPage.getComponentName(), projectName,
				resumePage.getProjectScenarioName(), resumePage.getProjectSimulationName(),
				resumePage.getEnableCoverage(), resumePage.getEnableProfiling(), resumePage.getToolChainId());
		// With the workspace root as rule, the job does not run while another job holds any
		// workspace resource rule, and it blocks them while it runs.
		job.setRule(ResourcesPlugin.getWorkspace().getRoot());
		// A user job is shown to the user with its progress.
		job.setUser(true);
		job.schedule();
		// Returns true at once, closing the wizard before the projects exist; failures surface
		// from the job, not here.
		return true;
	}

	/**
	 * @return the page of the AUTOSAR files and component
	 */
	public ASimArxmlPage getAutosarPage() {
		return autosarPage;
	}

	/**
	 * @return the page of the C scenarios
	 */
	public ASimScenarioCPage getScenarioPage() {
		return scenarioPage;
	}

	/**
	 * @return the page of the C sources and include folders
	 */
	public ASimSourcePage getSourcePage() {
		return sourcePage;
	}
}
