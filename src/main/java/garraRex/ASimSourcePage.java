/*
 * Collects source and include paths in two tables and turns them into a simulation project when
 * the wizard finishes. performFinish passes the table contents and the setter-provided names and
 * flags to SimulationProjectCreationManager. It then looks the project up again, loads it into the
 * model manager and runs the asim and CDT builders found in its build spec. Next it reuses the
 * ASim launch configuration whose project-name attribute matches, or creates one under a free
 * name. It writes the scenario matrix from the wizard's scenario page into that configuration and
 * records its name in a persistent property on the workspace root.
 */
package garraRex;

import actions.common.LaunchConfigurationAction;

import fenvoVio.simulationProject.common.SourceSelectionPage;

import autosar3x.util.Autosar3xReleaseDescriptor;

import common.SourceSelectionComposite;

import core.common.projectCreation.SimulationProjectCreationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import launchConfigurations.tabGroup.ASimLaunchConfigurationDelegate;
import launchConfigurations.tabGroup.Messages;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.ecl.emf.workspace.loading.ModelLoadManager;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Wizard page for C/C++ source files and include folders. Its performFinish creates the simulation
 * project, builds it and registers a launch configuration. Call the setters first, as
 * GarraRexJob does, or the project and configuration are built from null names.
 */
public class ASimSourcePage extends SourceSelectionPage implements
		ASimWizardPage
{
	/**
	 * Release handed to the creation manager, so every project this page creates uses this AUTOSAR
	 * release.
	 */
	private static final AutosarReleaseDescriptor AUTOSAR_RELEASE = Autosar3xReleaseDescriptor.INSTANCE;
	/**
	 * These fields are filled only through the setters below, and performFinish reads them as they
	 * stand.
	 */
	private String							componentName;
	private String							projectSimulationName;
	private String							projectSourceName;
	/**
	 * The coverage and profiling flags are forwarded unchanged to the creation manager.
	 */
	private boolean							enableCoverage;
	private boolean							enableProfiling;
	private String							toolChain;

	/**
	 * Create the page.
	 */
	public ASimSourcePage(String pageName)
	{
		super(pageName);
	}

	/**
	 * Create the page content.
	 */
	@Override
	public void createControl(Composite parent)
	{
		setDescription("Select the source files/folders and header folders.");
		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);
		GridLayout topLayout = new GridLayout();
		comp.setLayout(topLayout);

		// Table 0 holds source paths and table 1 holds include directories; validate and
		// performFinish address them by these indexes.
		sourceSelectionComposite = new SourceSelectionComposite(
				this, null, true, false, 2);
		sourceSelectionComposite.setHowToSelectInformation(Messages.ASimScenarioTab_HowToSelectSource);
		sourceSelectionComposite.setGroupText("Sources and Includes");
		sourceSelectionComposite.getTableDesc(0).setTitle("Source paths");
		sourceSelectionComposite.getTableDesc(0).setFileImagePath(
				Messages.ASimWizard_CFileImagePath);
		sourceSelectionComposite.getTableDesc(0).setFolderImagePath(
				Messages.ASimWizard_CFolderImagePath);
		// The source table accepts these five extensions, and the include table below gets its own
		// list.
		ArrayList<String> validExtensions = new ArrayList<String>();
		validExtensions.add("c");
		validExtensions.add("C");
		validExtensions.add("cpp");
		validExtensions.add("cxx");
		validExtensions.add("cc");
		sourceSelectionComposite.getTableDesc(0).setValidExtensions(
				validExtensions);
		sourceSelectionComposite.getTableDesc(1).setTitle(
				"Include directories");
		sourceSelectionComposite.getTableDesc(1).setFileImagePath(
				Messages.ASimWizard_HFileImagePath);
		sourceSelectionComposite.getTableDesc(1).setFolderImagePath(
				Messages.ASimWizard_HFolderImagePath);
		// A separate list that holds only the header extensions, in lower and upper case.
		validExtensions = new ArrayList<String>();
		validExtensions.add("h");
		validExtensions.add("H");
		sourceSelectionComposite.getTableDesc(1).setValidExtensions(
				validExtensions);
		sourceSelectionComposite.createSourceGroup(comp, 1);

		// Restores the file tree's expanded nodes and selection from getClassData when it returns
		// data; an empty expanded array is skipped.
		MementoFileViewer mementoFileViewer = getClassData();
		if (mementoFileViewer != null)
		{
			Object[] expandedElements = mementoFileViewer.getExpandedElements();
			if (expandedElements != null && expandedElements.length != 0)
			{
				sourceSelectionComposite.fileViewer
						.setExpandedElements(expandedElements);
			}
			ISelection sel = mementoFileViewer.getSelection();
			if (sel != null)
			{
				sourceSelectionComposite.fileViewer.setSelection(sel);
			}
		}
		// Binds the inherited sourceList and includeList to the tables once the group exists, and
		// validate then sets the initial completion state.
		sourceSelectionComposite.getTableDesc(0).setSourceList(sourceList);
		sourceSelectionComposite.getTableDesc(1).setSourceList(includeList);
		validate();
	}

	/**
	 * Validate Wizard page content
	 */
	@Override
	protected void validate()
	{
		// The page completes once the source table holds at least one path, and include
		// directories are optional. For example, zero sources with three include folders leaves
		// the page incomplete.
		if (sourceSelectionComposite.getTableDesc(0).getSourceList() == null
				|| sourceSelectionComposite.getTableDesc(0).getSourceList()
						.isEmpty())
		{
			setPageComplete(false);
		}
		else
		{
			setPageComplete(true);
		}
	}

	/**
	 * Create ASim Simulation Project.
	 * 
	 * @exception Exception
	 *                the exception.
	 */
	@Override
	public void performFinish(NewGarraRexWizard newGarraRexWizard,
			IProgressMonitor monitor)
			throws Exception
	{
		{
			// Five ticks are declared. They go one to project creation, one to the refresh when
			// the project is not yet visible, one after model loading, and one to each matching
			// builder command. With a refresh and one command per builder that makes 1+1+1+1+1 =
			// 5.
			monitor.subTask("Create ASim Simulation Project \""
					+ projectSimulationName + "\"");
			monitor.beginTask("Create ASim Simulation Project \""
					+ projectSimulationName + "\"", 5);

			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			// The lists are read from the tables at finish time; these locals shadow the inherited
			// fields of the same names.
			List<String> sourceList = sourceSelectionComposite.getTableDesc(0)
					.getSourceList();
			List<String> includeList = sourceSelectionComposite.getTableDesc(1)
					.getSourceList();

			/* Worker for creation of project ASim */
			SimulationProjectCreationManager spcm = new SimulationProjectCreationManager(
					projectSimulationName, root.getLocation(), componentName,
					new String[] {
						projectSourceName
					}, toolChain, "VFBSimulation", AUTOSAR_RELEASE,
					sourceList,
					includeList, false, enableCoverage, enableProfiling);

			/* Create project */
			spcm.runInWorkspace(new SubProgressMonitor(monitor, 1));

			/* Reload project */
			IProject project = root.getProject(projectSimulationName);
			if (project == null)
			{
				throw new NullPointerException("Project Not Found");
			}
			// When the handle does not exist after creation, the whole workspace tree is refreshed
			// from disk and the handle is taken again.
			if (!project.exists())
			{
				/* Refresh the workspace and look the project up again */
				root.refreshLocal(IProject.DEPTH_INFINITE,
						new SubProgressMonitor(monitor, 1));
				project = root.getProject(projectSimulationName);
			}

			// Loads the project's models with a null monitor so this call uses none of the page's
			// ticks; the tick is reported by worked(1) afterwards.
			ModelLoadManager.INSTANCE.loadProject(project, true, false, new NullProgressMonitor());

			monitor.worked(1);
			
			/* Build with the asim Builder */
			ICommand[] commands = project.getDescription().getBuildSpec();
			// Each build-spec command naming the asim builder gets an incremental build with that
			// command's own arguments. A project without such a command skips the build and its
			// tick.
			for (ICommand command : commands)
			{
				if ("com.calveria.ab.asim.asimBuilder".equals(command.getBuilderName()))
				{
					project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD,
							"com.calveria.ab.asim.asimBuilder", command.getArguments(),
							new SubProgressMonitor(monitor, 1));
				}
			}
			
			/* Force build on CDT managed make builder */
			for (ICommand command : commands)
			{
				// The CDT managed-make builder runs after the asim builds as a full build, once
				// for each matching command and with that command's arguments.
				if ("org.eclipse.cdt.managedbuilder.core.genmakebuilder".equals(command.getBuilderName()))
				{
					project.build(IncrementalProjectBuilder.FULL_BUILD,
							"org.eclipse.cdt.managedbuilder.core.genmakebuilder", command.getArguments(),
							new SubProgressMonitor(monitor, 1));
				}
			}

			// Launch configuration handling comes last. An exception from project creation or from
			// either build propagates out of performFinish, and this step never runs.
			updateOrCreateLaunchConfiguration(newGarraRexWizard);

			monitor.done();
		}
	}

	/**
	 * Reuses the first ASim configuration whose project-name attribute equals
	 * projectSimulationName, or else creates one. Both paths end in updateLaunchConfiguration, so
	 * a reused configuration has its simulation mode and scenario attributes overwritten.
	 */
	private void updateOrCreateLaunchConfiguration(
			NewGarraRexWizard newGarraRexWizard) throws CoreException
	{
		boolean configurationDetected = false;
		ILaunchConfiguration launchConfiguration = null;
		ILaunchConfigurationWorkingCopy launchConfigurationWC = null;
		ILaunchConfigurationType lcType = DebugPlugin
				.getDefault()
				.getLaunchManager()
				.getLaunchConfigurationType(
						"com.calveria.ab.asim.ui.ASimLaunchConfigurationType");
		ILaunchConfiguration[] launchConfigurations = DebugPlugin
				.getDefault().getLaunchManager()
				.getLaunchConfigurations(lcType);
		for (ILaunchConfiguration launchConfigurationTmp : launchConfigurations)
		{
			// A configuration without the project-name attribute reads as the empty string, so it
			// can never match a non-empty simulation project name.
			if (launchConfigurationTmp.getType().equals(lcType))
			{
				String localProjectName = launchConfigurationTmp
						.getAttribute(
								Messages.ASimMainTab_ASIM_PROJECT_NAME,
								"");
				if (projectSimulationName
						.equals(localProjectName))
				{
					launchConfiguration = launchConfigurationTmp;
					configurationDetected = true;
					break;
				}
			}
		}

		if (configurationDetected == false)
		{
			// Picks an unused name by rescanning the configurations of every type after each clash.
			// Example: if "Sim" and "Sim (1)" exist, the result is "Sim (2)".
			String newConfigNamePrefix = projectSimulationName;
			String newConfigName = newConfigNamePrefix;
			int index = 1;
			boolean nameAlreadyExist = true;
			while (nameAlreadyExist == true)
			{
				nameAlreadyExist = false;
				for (ILaunchConfiguration launchConfigurationTmp : DebugPlugin
						.getDefault().getLaunchManager().getLaunchConfigurations())
				{
					if (newConfigName.equals(launchConfigurationTmp
							.getName()))
					{
						newConfigName = newConfigNamePrefix + " ("
								+ index++ + ")";
						nameAlreadyExist = true;
						break;
					}
				}
			}

			// A null container stores the new configuration locally rather than inside a project.
			// Logging is switched on with the default file name and the default directory.
			launchConfigurationWC = lcType.newInstance(null,
					newConfigName);
			launchConfigurationWC.setAttribute(
					Messages.ASimMainTab_ASIM_PROJECT_NAME,
					projectSimulationName);
			launchConfigurationWC.setAttribute(
					Messages.ASimLogTab_ASIM_DEFAULT_FILE_NAME,
					Messages.ASimLogTab_DefaultFileName);
			launchConfigurationWC.setAttribute(
					Messages.ASimLogTab_ASIM_LOG_ENABLE_BOOLEAN, true);
			launchConfigurationWC.setAttribute(
					Messages.ASimLogTab_ASIM_LOG_DEFAULT_DIRECTORY_BOOLEAN, true);

			// doSave returns the stored configuration, which is the one passed on below instead of
			// the working copy.
			launchConfiguration = launchConfigurationWC.doSave();
		}

		updateLaunchConfiguration(launchConfiguration, newGarraRexWizard);
	}

	/**
	 * Writes the automatic mode and the scenario attributes into a fresh working copy and saves
	 * it. It then records the configuration name on the workspace root and refreshes the launch
	 * menu.
	 */
	private void updateLaunchConfiguration(
			ILaunchConfiguration launchConfiguration,
			NewGarraRexWizard newGarraRexWizard) throws CoreException
	{
		ILaunchConfigurationWorkingCopy launchConfigurationWC = launchConfiguration
				.getWorkingCopy();
		/* Switch simulation mode to Automatic */
		launchConfigurationWC.setAttribute(
				Messages.ASimMainTab_ASIM_SIMULATION_MODE_NAME,
				Messages.ASimMainTab_Automatic);

		// The scenario list comes from the wizard's scenario page, which GarraRexJob finishes
		// before this page.
		List<String> scenarioList = newGarraRexWizard.getScenarioPage()
				.getScenarioList();
		createScenarioMatrix(scenarioList, launchConfigurationWC);

		launchConfigurationWC.doSave();

		// The same delegate constant serves as both the qualifier and the local name of the key.
		// When the property is absent, the value starts as the name followed by ';', for example
		// "Sim;". An existing value is handed to addOrCreatePersistentProperties together with the
		// name.
		QualifiedName key = new QualifiedName(
				ASimLaunchConfigurationDelegate.asimLaunchConfigurationProperty,
				ASimLaunchConfigurationDelegate.asimLaunchConfigurationProperty);
		String property = ResourcesPlugin.getWorkspace().getRoot()
				.getPersistentProperty(key);
		if (property != null)
		{
			property = ASimLaunchConfigurationDelegate
					.addOrCreatePersistentProperties(property,
							launchConfiguration.getName());
		}
		else
		{
			property = launchConfiguration.getName() + ";";
		}
		ResourcesPlugin.getWorkspace().getRoot()
				.setPersistentProperty(key, property);
		LaunchConfigurationAction.forceMenuRefresh();
	}

	/**
	 * Create scenario matrix
	 * 
	 * @param scenarioList
	 */
	private void createScenarioMatrix(List<String> scenarioList,
			ILaunchConfigurationWorkingCopy launchConfigurationWC)
	{
		// Builds two attribute strings: the matrix wraps each file name in braces, and the map
		// pairs each name with its full path. For example, "/ws/a.c" and "/ws/t/b.c" give "{{a},
		// {b}}" and "a>/ws/a.c;b>/ws/t/b.c;". An empty list gives "{}" and "".
		String scenarioMatrix = "{";
		String scenarioMap = "";
		boolean isfirst = true;
		for (String scenario : scenarioList)
		{
			File f = new File(scenario);

			String name = f.getName();
			// Only a trailing lowercase ".c" is removed, so "x.cpp" stays "x.cpp" and "y.C" stays
			// "y.C".
			name = name.replaceFirst("\\.c$", "");

			if (isfirst == true)
			{
				scenarioMatrix = scenarioMatrix.concat("{" + name + "}");
				isfirst = false;
			}
			else
			{
				scenarioMatrix = scenarioMatrix.concat(", {" + name + "}");
			}
			// Two scenarios with the same file name in different folders put the same key into the
			// map twice.
			scenarioMap = scenarioMap.concat(name + ">" + scenario + ";");
		}
		scenarioMatrix = scenarioMatrix.concat("}");
		launchConfigurationWC.setAttribute(
				Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX,
				scenarioMatrix);
		launchConfigurationWC.setAttribute(
				Messages.ASimScenarioTab_ASIM_SCENARIO_C_MAP, scenarioMap);
	}

	public void setComponentName(String componentName)
	{
		this.componentName = componentName;
	}

	public void setProjectSimulationName(String projectSimulationName)
	{
		this.projectSimulationName = projectSimulationName;
	}

	/**
	 * The name received is the AUTOSAR project name, which performFinish passes to the creation
	 * manager as the only entry of a string array.
	 */
	public void setProjectSourceName(String projectName)
	{
		this.projectSourceName = projectName;
	}

	public void setEnableCoverage(boolean enableCoverage)
	{
		this.enableCoverage = enableCoverage;
	}

	public void setEnableProfiling(boolean enableProfiling)
	{
		this.enableProfiling = enableProfiling;
	}

	public void setToolChain(String toolChain)
	{
		this.toolChain = toolChain;
	}
}
