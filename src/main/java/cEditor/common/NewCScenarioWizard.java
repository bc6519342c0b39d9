package cEditor.common;

import com.calveria.ab.asim.ui.Activator;

import common.NewScenarioPage;

import core.common.scenarioCreation.CScenarioCreationManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

/**
 * wizard for creating new C simulation scenario
 * @see NewScenarioPage
 */
public class NewCScenarioWizard extends Wizard implements INewWizard {

	private IStructuredSelection selection;
	private NewScenarioPage page;
	private String scenarioName;
	private String folderName;
	/**
	 * At most one lock flag is set, and only by its own constructor; addPages picks the page
	 * constructor from these flags.
	 */
	private boolean lockOnProject = false;
	private IProject lockedProject = null;
	private boolean lockOnComponent = false;
	private IProject lockedSourceProject = null;
	private String lockedTargetComponent = ""; //$NON-NLS-1$

	/**
	 * constructor
	 */
	public NewCScenarioWizard() {
		// constructor
		scenarioName = ""; //$NON-NLS-1$
		// Empty defaults are handed to the page as the initial folder and scenario names in
		// addPages.
		folderName = ""; //$NON-NLS-1$
	} //NewCScenarioWizard()

	/**
	 * constructor with initial values
	 * @param scenarioName initial name of the scenario
	 * @param folderName initial folder name
	 */
	public NewCScenarioWizard(String scenarioName, String folderName) {
		// constructor
		this.scenarioName = scenarioName;
		this.folderName = folderName;
	} //NewCScenarioWizard(String, String)

	/**
	 * method to lock the wizard on a specific project
	 * @param scenarioName
	 * @param folderName
	 * @param lockedProject
	 */
	public NewCScenarioWizard(String scenarioName, String folderName, IProject lockedProject) {
		// constructor
		lockOnProject = true;
		// Locks the page on this project.
		this.scenarioName = scenarioName;
		this.folderName = folderName;
		this.lockedProject = lockedProject;
	} //NewCScenarioWizard

	/**
	 * method to lock the wizard on a specific component in a specific project
	 * @param scenarioName
	 * @param folderName
	 * @param lockedSourceProject
	 * @param lockedTargetComponent
	 */
	public NewCScenarioWizard(String scenarioName, String folderName, IProject lockedSourceProject, String lockedTargetComponent) {
		// constructor
		lockOnComponent = true;
		// Locks the page on this source project and target component.
		this.scenarioName = scenarioName;
		this.folderName = folderName;
		this.lockedSourceProject = lockedSourceProject;
		this.lockedTargetComponent = lockedTargetComponent;
	} //NewCScenarioWizard

	/**
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	@Override
	
	//=======================================================================================================================================
	/**
	 * commit the new Scenario
	 * @return true
	 */
	
	public boolean performFinish() {
		// write data into the file
		String folderName = page.getFolderName();
		// The local folderName shadows the field, so only scenarioName is written back; the
		// folderName field keeps its initial value.
		scenarioName = page.getScenarioName();
		CScenarioCreationManager job = new CScenarioCreationManager(folderName, scenarioName);
		
		// refresh, modify and create rules on the workspace root combined in one rule
		final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
	    final IResourceRuleFactory ruleFactory = root.getWorkspace().getRuleFactory();
	    // The job holds refresh, modify and create rights on the workspace root at once, so
	    // workspace jobs needing any of them wait until the scenario is created.
	    ISchedulingRule rule =
	    	new MultiRule(new ISchedulingRule[] {
	    		ruleFactory.refreshRule(root), ruleFactory.modifyRule(root), ruleFactory.createRule(root)
	    });
	    job.setRule(rule);

		// A user job is reported to the user with progress feedback instead of running silently.
		job.setUser(true);
		job.schedule();
		
		// Returns as soon as the job is scheduled, so the wizard closes before the file exists,
		// and a failing job does not keep it open.
		return true;
	} //performFinish()

	/**
	 * @see org.eclipse.ui.IWorkbenchWizard#init(org.eclipse.ui.IWorkbench, org.eclipse.jface.viewers.IStructuredSelection)
	 */
	//=======================================================================================================================================
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// initialise from selection
		this.selection = selection;
	} //init(IWorkbench, IStructuredSelection)

	/**
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	//=======================================================================================================================================
	public void addPages() {
		// add the page to the wizard
		if(!(selection instanceof IStructuredSelection)) {
			// The field is typed IStructuredSelection, so only null fails this test; it becomes an
			// empty selection.
			selection = new StructuredSelection();
		} //if
		// lockOnProject is tested first; no constructor sets both flags.
		if(lockOnProject) {
			page = new NewScenarioPage("New C Scenario File", ".c", lockedProject); //$NON-NLS-1$ //$NON-NLS-2$
		} else if (lockOnComponent) {
			page = new NewScenarioPage("New C Scenario File", ".c", lockedSourceProject, lockedTargetComponent); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			page = new NewScenarioPage("New C Scenario File", ".c"); //$NON-NLS-1$ //$NON-NLS-2$
		} //if-else
		page.setTitle("C scenario file"); //$NON-NLS-1$
		page.setDescription("This wizard creates a new C scenario file."); //$NON-NLS-1$
		page.setImageDescriptor(Activator.getImageDescriptor("icons/ceditor/CScenarioWizard.gif")); //$NON-NLS-1$
		// Initial values go in after the page is built and before it is added.
		page.setInitialFolderName(folderName);
		page.setInitialScenarioName(scenarioName);
		addPage(page);
	} //addPages()

} //NewCScenarioWizard
