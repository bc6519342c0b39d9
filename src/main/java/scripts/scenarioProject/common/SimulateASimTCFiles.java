package scripts.scenarioProject.common;

import actions.common.LaunchConfigurationAction;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import launchConfigurations.tabGroup.ASimLaunchConfigurationDelegate;
import launchConfigurations.tabGroup.Messages;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

import util.common.ProjectManagement;
import util.common.SystemUtil;

public class SimulateASimTCFiles implements IActionScript {

	@Override
	public void initialize(ActionScriptContext sc) {
		// Init the Icon
		sc.setImageDescriptor(Activator.getImageDescriptor("icons/fenvovio/SimulateTestCase.png")); //$NON-NLS-1$

		// ASIM License Management
		if (!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) { //$NON-NLS-1$
			// The label is also refreshed in isActivable, so it follows the license state after
			// initialization.
			sc.setLabel("ASim/Simulate TestCase(s) (no license)"); //$NON-NLS-1$
		} else {
			sc.setLabel("ASim/Simulate TestCase(s)"); //$NON-NLS-1$
		}
	}

	@Override
	public boolean isActivable(ActionScriptContext sc) {

		// ASIM License Management
		if (!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) { //$NON-NLS-1$
			sc.setLabel("ASim/Simulate TestCase(s) (no license)"); //$NON-NLS-1$
		} else {
			sc.setLabel("ASim/Simulate TestCase(s)"); //$NON-NLS-1$
		}

		IResource selection;
		boolean isActivable = false;
		try {
			for (Object object : sc.getSelectedElements()) {
				if (object instanceof IResource) {
					selection = (IResource) object;
				} else {
					continue;
				}

				// Only open projects with the ASim scenario nature count.
				if (selection.getProject() == null || !selection.getProject().isOpen()
						|| !selection.getProject().isNatureEnabled("com.calveria.ab.asim.asimScenarioNature")) { //$NON-NLS-1$
					continue;
				}

				if (selection instanceof IFile) {
					IFile file = (IFile) selection;

					boolean activable = file.getName().endsWith(".c");

					// One unsuitable resource in a scenario-nature project disables the action for
					// the whole selection. Resources outside such projects are skipped. The action
					// is enabled only if at least one resource qualifies.
					if (!activable) {
						return false;
					} else
						isActivable = true;
				} else if (selection instanceof IContainer) {
					IContainer container = (IContainer) selection;
					boolean activable = containsTcFiles(container);
					if (!activable) {
						return false;
					} else
						isActivable = true;
				}
			}
			return isActivable;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	// Check if the resource contains a (sub)Tc File recursively
	private boolean containsTcFiles(IResource resource) throws Exception {

		// Files reaching here through getTcChildren are already limited to ".c", so any file found
		// means true.
		if (resource instanceof IContainer) {
			for (IResource res : getTcChildren((IContainer) resource)) {
				if (containsTcFiles(res)) {
					return true;
				}
			}
		} else if (resource instanceof IFile)
			return true;
		return false;
	}

	// get the first sub folders and files. The folder excludes its name
	// contains ".svn" and find the files whose names end with ".c"
	public List<IResource> getTcChildren(IContainer container) throws Exception {
		List<IResource> res = new ArrayList<IResource>();
		for (IResource member : container.members()) {
			if (member instanceof IContainer) {
				// Containers whose name contains ".svn" are not searched.
				if (!member.getName().contains(".svn")) {
					res.add(member);
				}
			} else if (member instanceof IFile) {
				if (member.getName().endsWith(".c")) {
					res.add(member);
				}
			}
		}
		return res;
	}

	// Recursory search files from one container to find if it contains sub
	// folder and files and return the file list. The file is end by ".c".
	private List<IFile> getSubTcFiles(IResource resource) throws Exception {
		List<IFile> files = new ArrayList<IFile>();
		if (resource instanceof IContainer) {
			for (IResource res : getTcChildren((IContainer) resource)) {
				files.addAll(getSubTcFiles(res));
			}
		} else if (resource instanceof IFile) {
			files.add((IFile) resource);
			return files;
		}
		return files;
	}

	@Override
	public boolean run(ActionScriptContext sc) {

		List<IFile> tcFiles = new ArrayList<IFile>();

		for (Object object : sc.getSelectedElements()) {
			// As in isActivable, resources outside open scenario-nature projects are skipped.
			IProject project = object instanceof IResource ? ((IResource) object).getProject() : null;
			try {
				if (object instanceof IResource && (project == null || !project.isOpen()
						|| !project.isNatureEnabled("com.calveria.ab.asim.asimScenarioNature"))) { //$NON-NLS-1$
					continue;
				}
			} catch (CoreException e) {
				e.printStackTrace();
				return false;
			}
			// Selected files are taken as they are. Only containers are filtered down to ".c"
			// files.
			if (object instanceof IFile) {
				tcFiles.add((IFile) object);
			} else if (object instanceof IContainer) {
				IContainer container = (IContainer) object;
				try {
					tcFiles.addAll(getSubTcFiles(container));
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
			} else {
				continue;
			}
		}

		// Create and Launch the Job:
		SimulateTCFileJob job = new SimulateTCFileJob(tcFiles);
		// Marks the job as user-initiated so its progress is shown to the user.
		job.setUser(true);
		job.schedule();

		return true;
	}

	class SimulateTCFileJob extends WorkspaceJob {

		private List<IFile> tcFiles = new ArrayList<IFile>();

		public SimulateTCFileJob(List<IFile> tcFiles) {
			super("Start simulation from a TestCase file");
			// Copies the list, so later changes to the caller's list do not affect the job.
			this.tcFiles.addAll(tcFiles);
		}

		@Override
		public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
			monitor.beginTask("Start simulation from a TestCase file", 2);
			// Returns before get(0) so an empty selection cannot fail.
			if (tcFiles.isEmpty()) {
				return Status.CANCEL_STATUS;
			}

			// All files are simulated under the project of the first file and its first simulation
			// project.
			IProject scenarioProject=tcFiles.get(0).getProject();
			//check if there is a simulation project related to this scenario project
			IProject[] simuProjects = ProjectManagement.eINSTANCE.getSimulationProjects(scenarioProject);
			if(simuProjects.length>0){
				IProject simuProject=simuProjects[0];
				
				try {
					// Takes one of the two work units started above.
					updateOrCreateLaunchConfiguration(simuProject, tcFiles, new SubProgressMonitor(monitor, 1));
				} catch (CoreException e) {
					// The failure ends the job with its status, which is shown to the user.
					return e.getStatus();
				}
				
			}else{
				SystemUtil.eINSTANCE.openErrorDialog("Simulation of TestCase File",
						"Missing  Simulation Project.");	
			}
			monitor.done();
			return Status.OK_STATUS;
		}
	}

	/**
	 * If existing, reuses the launch configuration, otherwise creates it. Then updates it with the test case files,
	 * adds it to the persistent property and starts the simulation
	 * 
	 * @param simuProject
	 * @param tcFiles
	 * @param monitor
	 * @throws CoreException
	 */
	private void updateOrCreateLaunchConfiguration(IProject simuProject, List<IFile> tcFiles, IProgressMonitor monitor) throws CoreException {

		boolean configurationDetected = false;
		ILaunchConfiguration launchConfiguration = null;
		ILaunchConfigurationWorkingCopy launchConfigurationWC = null;

		// Stays empty only for an empty list, which the job already rejects before calling this.
		String configurationName = "";

		// Get the first tc file to build the name:
		if (tcFiles.size() == 1) {
			IFile tcFile = tcFiles.get(0);
			// Strips the last two characters, which is the ".c" suffix for test case files. For
			// example, "brake.c" gives "brake", and three files starting with "brake.c" give
			// "brake - 3 scens".
			configurationName = tcFile.getName().substring(0, tcFile.getName().length() - 2);
		} else if (tcFiles.size() > 1) {
			IFile tcFile = tcFiles.get(0);
			configurationName = tcFile.getName().substring(0, tcFile.getName().length() - 2) + " - " + tcFiles.size() + " scens";
		}

		// Retrieve the launch configuration type of ASIM
		ILaunchConfigurationType lcType = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType("com.calveria.ab.asim.ui.ASimLaunchConfigurationType");

		// Retrieve the existing launch configurations of ASIM
		ILaunchConfiguration[] existingConfigurations = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(lcType);

		for (ILaunchConfiguration launchConfigurationTmp : existingConfigurations) {
			if (launchConfigurationTmp.getType().equals(lcType)) {
				String localProjectName = launchConfigurationTmp.getAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, "");
				// Check if a launchConfiguration correspond to the selected
				// simulation project
				if (simuProject.getName().equals(localProjectName) && configurationName.equals(launchConfigurationTmp.getName())) {
					launchConfiguration = launchConfigurationTmp;
					configurationDetected = true;
					break;
				}
			}
		}

		// Launch configuration not Found, we must create it
		if (!configurationDetected) {

			// create a new unique name
			// we start with the defined configuration Name, then add the
			// appropriate extension to ensure that it is unique
			String newConfigNamePrefix = configurationName;
			String newConfigName = newConfigNamePrefix;

			int nb = 1;
			boolean nameAlreadyExist = true;

			// Each collision renames and rescans all configurations of the type, whatever their
			// project. For example, if "brake" and "brake (1)" exist, this yields "brake (2)".
			while (nameAlreadyExist) {
				nameAlreadyExist = false;

				for (ILaunchConfiguration launchConfigurationTmp : existingConfigurations) {
					// don't check if simuProjects encapsulate the other,
					// because a scenario inside a simu project must be
					// simulated in it self, not the others
					if (newConfigName.equals(launchConfigurationTmp.getName())) {
						newConfigName = newConfigNamePrefix + " (" + nb++ + ")";
						nameAlreadyExist = true;
						break;
					}
				}
			}
			launchConfigurationWC = lcType.newInstance(null, newConfigName);

			// Select the default project:
			launchConfigurationWC.setAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, simuProject.getName());

			// To avoid eclipse failure when using the generated launch
			// configuration
			// for our action with a null log file ==> the absolute path is not
			// correct the getfilelocation
			// generate an exception
			launchConfigurationWC.setAttribute(Messages.ASimLogTab_ASIM_DEFAULT_FILE_NAME, Messages.ASimLogTab_DefaultFileName);
			launchConfigurationWC.setAttribute(Messages.ASimLogTab_ASIM_LOG_ENABLE_BOOLEAN, true);
			launchConfigurationWC.setAttribute(Messages.ASimLogTab_ASIM_LOG_DEFAULT_DIRECTORY_BOOLEAN, true);

			// doSave returns the persisted configuration. updateLaunchConfiguration then edits and
			// saves it again.
			launchConfiguration = launchConfigurationWC.doSave();
		}

		updateLaunchConfiguration(launchConfiguration, tcFiles);

		// Run the launch configuration
		launchConfiguration.launch("run", monitor);
	}

	/**
	 * RUn this method when the launch configuration must be updated
	 * 
	 * @param launchConfiguration
	 * @param tcFiles
	 * @throws CoreException
	 */
	private void updateLaunchConfiguration(ILaunchConfiguration launchConfiguration, List<IFile> tcFiles) throws CoreException {

		// Changes here reach the stored configuration only through the doSave below. The launch
		// that follows uses the saved attributes.
		ILaunchConfigurationWorkingCopy launchConfigurationWC = launchConfiguration.getWorkingCopy();

		// When simulating a Test Case, make sure it's in Automatic mode
		launchConfigurationWC.setAttribute(Messages.ASimMainTab_ASIM_SIMULATION_MODE_NAME,
				Messages.ASimMainTab_Automatic);

		List<String> scenarioList = new ArrayList<String>();
		for (IFile tcFile : tcFiles) {
			scenarioList.add(tcFile.getLocation().toPortableString());
		}
		createScenarioMatrix(scenarioList, launchConfigurationWC);

		// Save changes
		launchConfigurationWC.doSave();

		// Update the persistent property for this project:
		QualifiedName key = new QualifiedName(ASimLaunchConfigurationDelegate.asimLaunchConfigurationProperty,
				ASimLaunchConfigurationDelegate.asimLaunchConfigurationProperty);

		// The property sits on the workspace root and holds configuration names separated by ";".
		// The first entry is written as "name;".
		String property = ResourcesPlugin.getWorkspace().getRoot().getPersistentProperty(key);

		// Append the previous created launch configuration to the existing
		// property
		if (property != null) {
			property = ASimLaunchConfigurationDelegate.addOrCreatePersistentProperties(property,
					launchConfiguration.getName());
		} else {// create the property
			property = launchConfiguration.getName() + ";";
		}
		// Save the property
		ResourcesPlugin.getWorkspace().getRoot().setPersistentProperty(key, property);

		LaunchConfigurationAction.forceMenuRefresh();

	}

	/**
	 * Create the c matrix and map on the current working copy
	 * 
	 * @param scenarioList
	 * @param launchConfigurationWC
	 */
	private void createScenarioMatrix(List<String> scenarioList, ILaunchConfigurationWorkingCopy launchConfigurationWC) {

		// build the C scenarioMatrix that contains the list of scenario to
		// simulate
		String scenarioMatrix = new String("{");
		// build a scenario map that store the relationship between scenario name
		// and scenario path
		String scenarioMap = new String("");
		// Append the selected scenario to the scenario matrix
		boolean isfirst = true;

		for (String scenario : scenarioList) {

			File f = new File(scenario);
			String name = f.getName();
			// For example, "/ws/p/brake.c" gives "brake". Only the suffix is removed, so "a.cfg.c"
			// gives "a.cfg". This name is used as the matrix entry and as the map key.
			name = name.replaceFirst("\\.c$", ""); //$NON-NLS-1$

			if (isfirst) {
				// For two files this builds "{{brake}, {speed}}". An empty list leaves "{}".
				scenarioMatrix = scenarioMatrix.concat("{" + name + "}");
				isfirst = false;
			} else {
				scenarioMatrix = scenarioMatrix.concat(", {" + name + "}");
			}

			// The map is a list of "name>path;" pairs, for example "brake>/ws/p/brake.c;". It is
			// empty when there are no scenarios.
			scenarioMap = scenarioMap.concat(name + ">" + scenario + ";"); //$NON-NLS-1$
		}

		scenarioMatrix = scenarioMatrix.concat("}");

		launchConfigurationWC.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX,
				scenarioMatrix);

		// Add the scenario map attribute
		launchConfigurationWC.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MAP,
				scenarioMap);
	}

	@Override
	public void release(ActionScriptContext sc) {
	}
}
