/*
 * Implements a new-wizard that collects a folder and scenario name on one NewScenarioPage and then
 * schedules an IsnScenarioCreationManager job that builds the isn scenario file. The constructor
 * chosen sets the initial names and, optionally, locks the page to one project or to one source
 * project plus target component. The workbench calls init with the selection, then addPages builds
 * the page in the matching mode. Finally performFinish reads the page and schedules the job.
 */
package pelroTia;

import com.calveria.ab.asim.ui.Activator;

import common.NewScenarioPage;

import core.common.scenarioCreation.IsnScenarioCreationManager;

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

public class NewIsnScenarioWizard extends Wizard implements INewWizard {

	// Data members of the Wizard
	 private NewScenarioPage page;
	 /**
	  * Used as the page's initial value and then overwritten in performFinish with what the user
	  * typed.
	  */
	 private String scenarioName;
	 private String folderName;
	 
	 // Limitation of capture model
	private boolean lockOnProject=false;
	private IProject lockedProject=null;
	
	 // Limitation of remote capture model
	private boolean lockOnComponent=false;
	private IProject lockedSourceProject=null;
	private String lockedTargetComponent="";
	
	/**
	 * No lock and empty initial names, so the page starts blank.
	 */
	public NewIsnScenarioWizard() {
		scenarioName="";
		folderName="";
	}
	
	public NewIsnScenarioWizard(String scenarioName, String folderName) {
		this.scenarioName=scenarioName;
		this.folderName=folderName;
	}
	
	public NewIsnScenarioWizard(String scenario_name, String folder_name, IProject projectToLock) {
		lockOnProject=true;
		this.scenarioName=scenario_name;
		this.folderName=folder_name;
		this.lockedProject=projectToLock;
	}
	
	public NewIsnScenarioWizard(String scenario_name, String folder_name, IProject sourceProjectToLock, String targetComponentToLock) {
		lockOnComponent=true;
		this.scenarioName=scenario_name;
		this.folderName=folder_name;
		this.lockedSourceProject=sourceProjectToLock;
		this.lockedTargetComponent=targetComponentToLock;
	}

	 /**
	  * page is only created in addPages, so this relies on the wizard framework having called
	  * addPages first.
	  */
	 public boolean performFinish() {
		 boolean retValue=true;

		 folderName=page.getFolderName();
		 scenarioName=page.getScenarioName();
		 IsnScenarioCreationManager job = new IsnScenarioCreationManager(folderName, scenarioName);
		 
		 // Ensure that no other job is launched on the Workspace during the blocking
		 // operation of composite Job
		 IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		 IResourceRuleFactory ruleFactory =  root.getWorkspace().getRuleFactory();
			job.setRule(
				new MultiRule(
					new ISchedulingRule[] {
						ruleFactory.refreshRule(root),
						ruleFactory.modifyRule(root),
						ruleFactory.createRule(root)
					}
				)
			);
		    // Marks the job as user-initiated, so Eclipse shows its progress to the user.
		    job.setUser(true);
		    job.schedule();
		    
		    // retValue is never changed, so the wizard closes as soon as the job is scheduled.
		    // Failures inside the job do not keep the wizard open.
		    return retValue;

	 }

	 private IStructuredSelection selection;

	  @Override
	 public void init(IWorkbench workbench, IStructuredSelection selection) {
	  this.selection = selection;
	 }

	 @Override
	 public void addPages() {
	  // Also replaces a null selection, since instanceof is false for null, so later code always
	  // sees a non-null selection.
	  if (!(selection instanceof IStructuredSelection)) {
	   selection = new StructuredSelection();
	  } 
	  
	  // lockOnProject is tested first. The project-locked page constructor takes only the project,
	  // and the component variant takes the source project and the component name.
	  if(lockOnProject) {
		  page = new NewScenarioPage("New Isn Scenario File", ".isn", lockedProject);
	  }
	  else if(lockOnComponent) {
		  page = new NewScenarioPage("New Isn Scenario File", ".isn", lockedSourceProject, lockedTargetComponent);
	  }
	  else {
		  page = new NewScenarioPage("New Isn Scenario File", ".isn");
	  }
	  page.setTitle("Isn scenario file");
	  page.setDescription("This wizard creates a new isn scenario file.");
	  page.setImageDescriptor(Activator.getImageDescriptor("icons/pelrotia/IsnScenarioWizard.gif"));
	  // Pre-fills the page with the names given to the constructor, or empty strings for the
	  // default one.
	  page.setInitialFolderName(folderName);
	  page.setInitialScenarioName(scenarioName);
	  addPage(page);
	 }

}
