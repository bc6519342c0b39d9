/*
 * Builds the main tab of an ASim launch configuration and keeps its widgets in step with four
 * attributes: project name, simulation mode, the RTRT flag and the validate-first flag.
 * initializeFrom reads the attributes into the widgets, performApply writes them back and
 * setDefaults seeds a new configuration. Every widget change calls
 * updateLaunchConfigurationDialog, which has the dialog re-check the tab through isValid. A valid
 * tab names an existing open project and, in Automatic and Debug mode, has a non-empty scenario
 * matrix written by the scenario tab. The browse dialog lists only open projects with one of the
 * two simulation natures.
 */
package launchConfigurations.tabGroup.tab.mainTab;

import java.util.ArrayList;
import java.util.List;

import launchConfigurations.tabGroup.ASimLauncherTabGroup;
import launchConfigurations.tabGroup.Messages;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * The <code>ASimMainTab</code> class encapsulates the logic for displaying and controlling the
 * main options of an ASim launch configuration:
 *<ul>
 * 		<li>the simulation project to simulate (an open project with the VFB or SA simulation
 * 		nature),</li>
 * 		<li>the simulation mode (Automatic, Interactive or Debug) and the Rational Test RealTime
 * 		option of the Automatic mode,</li>
 * 		<li>the validation of the model before the generation.</li>
 *</ul>
 */
public class ASimMainTab extends AbstractLaunchConfigurationTab {

	/** Nature of the VFB simulation projects */
	private static final String VFB_SIMULATION_NATURE = "com.calveria.ab.asim.asimVFBSimuNature"; //$NON-NLS-1$
	/** Nature of the SA simulation projects */
	private static final String SA_SIMULATION_NATURE = "com.calveria.ab.asim.asimSASimuNature"; //$NON-NLS-1$

	/**
	 * The empty default for the project name, the project text and the scenario matrices.
	 */
	public static String EMPTY_STRING = ""; //$NON-NLS-1$

	/** ASim Launcher Tab Group */
	protected ASimLauncherTabGroup asimLauncherTabGroup;

	/** Text for the project name */
	protected Text fProjectText;
	/** Browse button of the project */
	protected Button fProjectButton;

	/** Radio of the Automatic mode */
	protected Button fAutomaticButton;
	/** Radio of the Interactive mode */
	protected Button fInteractiveButton;
	/** Radio of the Debug mode */
	protected Button fDebugButton;
	/** Check box of the Rational Test RealTime option (Automatic mode only) */
	protected Button fRtrtEnableButton;

	/** Check box of the model validation before the generation */
	protected Button fValidateModelButton;

	/**
	 * Builds the main tab of the given tab group.
	 * 
	 * @param asimLauncherTabGroup
	 *            the tab group giving the images
	 */
	public ASimMainTab(ASimLauncherTabGroup asimLauncherTabGroup) {
		// The tab group supplies the images of the tab and of the projects in the browse list.
		this.asimLauncherTabGroup = asimLauncherTabGroup;
	}

	@Override
	public void createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		// setControl comes first, so the getControl call for the help context returns this
		// composite.
		setControl(comp);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.calveria.ab.asim.ui.asimconfiguration"); //$NON-NLS-1$

		GridLayout topLayout = new GridLayout();
		comp.setLayout(topLayout);

		// Spacers and groups each take the single column of the default top layout.
		createVerticalSpacer(comp, 1);
		createProjectGroup(comp, 1);
		createVerticalSpacer(comp, 1);
		createSimulationModeGroup(comp, 1);
		createVerticalSpacer(comp, 1);
		fValidateModelButton = createCheckButton(comp, "Validate the model first"); //$NON-NLS-1$
		// The check box only marks the dialog for an update; its state is read in performApply.
		fValidateModelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateLaunchConfigurationDialog();
			}
		});
	}

	@Override
	public String getName() {
		return Messages.ASimMainTab_Main;
	}

	@Override
	public Image getImage() {
		return asimLauncherTabGroup.getImage(Messages.ASimLauncherTabGroup_MainImage);
	}

	/**
	 * Creates the project group: a text and a browse button listing the open simulation
	 * projects.
	 * 
	 * @param parent - parent composite to add child controls to
	 * @param colSpan - number of horizontal columns to span
	 */
	protected void createProjectGroup(Composite parent, int colSpan) {
		Group projectGroup = new Group(parent, SWT.NONE);
		projectGroup.setText(Messages.ASimMainTab_Project_selection);
		GridLayout layout = new GridLayout();
		// Three columns put the label, the text and the browse button on one row.
		layout.numColumns = 3;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		projectGroup.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colSpan;
		projectGroup.setLayoutData(gd);

		Label projectLabel = new Label(projectGroup, SWT.NONE);
		projectLabel.setText(Messages.ASimMainTab_Project);

		fProjectText = new Text(projectGroup, SWT.BORDER | SWT.SINGLE);
		fProjectText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Every edit re-runs the dialog update, so isValid checks the name as it is typed.
		fProjectText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateLaunchConfigurationDialog();
			}
		});

		fProjectButton = createPushButton(projectGroup, Messages.ASimMainTab_Browse, null);
		fProjectButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleProjectButtonSelected();
			}
		});
	}

	/**
	 * Creates the simulation mode group: one radio per mode, and the Rational Test RealTime check
	 * box under the Automatic mode.
	 * 
	 * @param parent - parent composite to add child controls to
	 * @param colSpan - number of horizontal columns to span
	 */
	protected void createSimulationModeGroup(Composite parent, int colSpan) {
		Group modeGroup = new Group(parent, SWT.NONE);
		modeGroup.setText(Messages.ASimMainTab_Simulation_mode);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		modeGroup.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colSpan;
		modeGroup.setLayoutData(gd);

		SelectionAdapter modeListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each radio sends an event when it loses the selection too; only the new one counts.
				if (((Button) e.widget).getSelection()) {
					// The RTRT box is updated first, so its enable state is current when the
					// dialog re-checks the tab.
					updateRtrtEnableButton();
					updateLaunchConfigurationDialog();
				}
			}
		};

		fAutomaticButton = createRadioButton(modeGroup, Messages.ASimMainTab_Automatic);
		fAutomaticButton.setToolTipText(Messages.ASimMainTab_AutomaticModeInfo);
		fAutomaticButton.addSelectionListener(modeListener);

		// Placed right after the Automatic radio and indented by 20 pixels to show that it belongs
		// to that mode.
		fRtrtEnableButton = createCheckButton(modeGroup, Messages.ASimMainTab_Enable_rational_test_realtime);
		gd = new GridData();
		gd.horizontalIndent = 20;
		fRtrtEnableButton.setLayoutData(gd);
		fRtrtEnableButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				updateLaunchConfigurationDialog();
			}
		});

		fInteractiveButton = createRadioButton(modeGroup, Messages.ASimMainTab_Interactive);
		fInteractiveButton.setToolTipText(Messages.ASimMainTab_InteractiveModeInfo);
		fInteractiveButton.addSelectionListener(modeListener);

		fDebugButton = createRadioButton(modeGroup, Messages.ASimMainTab_Debug);
		fDebugButton.setToolTipText(Messages.ASimMainTab_DebugModeInfo);
		fDebugButton.addSelectionListener(modeListener);
	}

	/**
	 * Rational Test RealTime runs only in Automatic mode, so its check box is enabled only then.
	 */
	private void updateRtrtEnableButton() {
		// Only the enable state changes: a checked box stays checked while disabled, and
		// performApply still writes its value.
		fRtrtEnableButton.setEnabled(fAutomaticButton.getSelection());
	}

	/**
	 * Opens the list of the open simulation projects and writes the chosen one in the project
	 * text.
	 */
	private void handleProjectButtonSelected() {
		ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((IProject) element).getName();
			}

			@Override
			public Image getImage(Object element) {
				return asimLauncherTabGroup.getImage(Messages.ASimLauncherTabGroup_ProjectImage);
			}
		});
		dialog.setTitle(Messages.ASimMainTab_Project_selection);
		dialog.setMessage(Messages.ASimMainTab_Choose_project_to_simulate);
		// The list is built anew each time the dialog opens, so it includes projects opened or
		// closed since the last time.
		dialog.setElements(getSimulationProjects());
		// The named project is preselected whenever it exists, even when it is not in the list.
		IProject project = getProject();
		if (project != null) {
			dialog.setInitialSelections(new Object[] { project });
		}
		// Cancel leaves the text unchanged; on OK, setting the text fires the modify listener and
		// so the dialog update.
		if (dialog.open() == ElementListSelectionDialog.OK) {
			IProject selectedProject = (IProject) dialog.getFirstResult();
			fProjectText.setText(selectedProject.getName());
		}
	}

	/**
	 * Returns the open projects with the VFB or SA simulation nature.
	 */
	private IProject[] getSimulationProjects() {
		List<IProject> simulationProjects = new ArrayList<IProject>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			try {
				// isOpen is checked first because hasNature throws a CoreException on a closed
				// project; a project with either nature is listed once.
				if (project.isOpen() && (project.hasNature(VFB_SIMULATION_NATURE) || project.hasNature(SA_SIMULATION_NATURE))) {
					simulationProjects.add(project);
				}
			} catch (CoreException e) {
				// A project whose natures cannot be read is left out of the list, and the error is
				// only printed.
				e.printStackTrace();
			}
		}
		return simulationProjects.toArray(new IProject[simulationProjects.size()]);
	}

	/**
	 * Returns the project named in the project text.
	 * 
	 * @return the project, or <code>null</code> if no existing project is named
	 */
	public IProject getProject() {
		// The text exists only after createControl and before disposal; outside that span no
		// project is named.
		if (fProjectText == null || fProjectText.isDisposed()) {
			return null;
		}
		String projectName = fProjectText.getText().trim();
		// An empty or malformed name (for example with a '/') names no project.
		if (projectName.isEmpty() || !ResourcesPlugin.getWorkspace().validateName(projectName, IResource.PROJECT).isOK()) {
			return null;
		}
		// getProject returns a handle even for a missing project, so exists decides; a closed
		// project exists and is returned.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		return project.exists() ? project : null;
	}

	/**
	 * Returns the name of the selected simulation mode, as stored in the launch configuration.
	 */
	private String getSimulationMode() {
		// If neither Automatic nor Interactive is selected, the mode is Debug, just as
		// initializeFrom shows an unknown mode.
		if (fAutomaticButton.getSelection()) {
			return Messages.ASimMainTab_Automatic;
		} else if (fInteractiveButton.getSelection()) {
			return Messages.ASimMainTab_Interactive;
		} else {
			return Messages.ASimMainTab_Debug;
		}
	}

	/**
	 * Initialize parameters from the ILaunchConfiguration
	 * 
	 * @param configuration
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		// If a read fails, the values read before it are kept and the rest keep these defaults, so
		// the widgets are still filled.
		String projectName = EMPTY_STRING;
		// A missing mode is shown as Debug, the mode the launch delegate runs for it.
		String simulationMode = Messages.ASimMainTab_Debug;
		boolean rtrtEnable = false;
		boolean validateModel = false;
		try {
			projectName = configuration.getAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, EMPTY_STRING);
			simulationMode = configuration.getAttribute(Messages.ASimMainTab_ASIM_SIMULATION_MODE_NAME, Messages.ASimMainTab_Debug);
			rtrtEnable = configuration.getAttribute(Messages.ASimMainTab_ASIM_RTRT_ENABLE, false);
			validateModel = configuration.getAttribute(Messages.ASimMainTab_ASIM_VALIDATE_MODEL_FIRST, false);
		} catch (CoreException ce) {
			ce.printStackTrace();
		}
		fProjectText.setText(projectName);
		// Modes are compared with the same Messages values that performApply stores; any other
		// stored value, such as a misspelled one, selects Debug.
		fAutomaticButton.setSelection(Messages.ASimMainTab_Automatic.equals(simulationMode));
		fInteractiveButton.setSelection(Messages.ASimMainTab_Interactive.equals(simulationMode));
		// Debug is derived from the other two, so exactly one radio is on.
		fDebugButton.setSelection(!fAutomaticButton.getSelection() && !fInteractiveButton.getSelection());
		fRtrtEnableButton.setSelection(rtrtEnable);
		// The enable state follows the loaded mode here because setSelection on the radios sends
		// no selection event.
		updateRtrtEnableButton();
		fValidateModelButton.setSelection(validateModel);
	}

	/**
	 * Perform Apply
	 */
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// The name is stored trimmed, the same form that getProject and isValid use.
		configuration.setAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, fProjectText.getText().trim());
		configuration.setAttribute(Messages.ASimMainTab_ASIM_SIMULATION_MODE_NAME, getSimulationMode());
		configuration.setAttribute(Messages.ASimMainTab_ASIM_RTRT_ENABLE, fRtrtEnableButton.getSelection());
		configuration.setAttribute(Messages.ASimMainTab_ASIM_VALIDATE_MODEL_FIRST, fValidateModelButton.getSelection());
	}

	/**
	 * Set default main values: no project, Automatic mode, no Rational Test RealTime and no model
	 * validation.
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, EMPTY_STRING);
		// A new configuration starts in Automatic mode, while initializeFrom shows a configuration
		// with no mode as Debug.
		configuration.setAttribute(Messages.ASimMainTab_ASIM_SIMULATION_MODE_NAME, Messages.ASimMainTab_Automatic);
		configuration.setAttribute(Messages.ASimMainTab_ASIM_RTRT_ENABLE, false);
		configuration.setAttribute(Messages.ASimMainTab_ASIM_VALIDATE_MODEL_FIRST, false);
	}

	/**
	 * Return whether the current tab is valid: an existing open project is named, and the
	 * Automatic and Debug modes have at least one scenario.
	 * 
	 * @return boolean valid
	 */
	@Override
	public boolean isValid(ILaunchConfiguration config) {
		setErrorMessage(null);
		setMessage(null);
		// The checks stop at the first failure, so only one error message is shown.
		String projectName = fProjectText.getText().trim();
		if (projectName.isEmpty()) {
			setErrorMessage(Messages.ASimMainTab_Project_not_specified);
			return false;
		}
		// A name that is not empty can still be malformed or unknown; both give null and the same
		// does-not-exist message.
		IProject project = getProject();
		if (project == null) {
			setErrorMessage(Messages.ASimMainTab_Project_does_not_exist);
			return false;
		}
		if (!project.isOpen()) {
			setErrorMessage(Messages.ASimMainTab_Project_must_be_opened);
			return false;
		}
		// Interactive mode needs no scenario; Automatic and Debug need one in either the C or the
		// ISN matrix.
		if (fAutomaticButton.getSelection() || fDebugButton.getSelection()) {
			// The scenario tab writes its series into the configuration as "{{a, b}, {c}}".
			boolean scenarioProvided = false;
			try {
				scenarioProvided = hasScenario(config.getAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX, EMPTY_STRING))
						|| hasScenario(config.getAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_Isn_MATRIX, EMPTY_STRING));
			} catch (CoreException ce) {
				// A failed read leaves scenarioProvided false, so the tab shows the
				// missing-scenario error.
				ce.printStackTrace();
			}
			if (!scenarioProvided) {
				// The error message names the selected mode that needs the scenario.
				setErrorMessage(fAutomaticButton.getSelection() ? Messages.ASimMainTab_Auto_one_scenario_must_be_provided
						: Messages.ASimMainTab_Debug_one_scenario_must_be_provided);
				return false;
			}
		}
		// On success, the info message of the selected mode is shown in place of an error.
		if (fAutomaticButton.getSelection()) {
			setMessage(Messages.ASimMainTab_AutomaticModeInfo);
		} else if (fInteractiveButton.getSelection()) {
			setMessage(Messages.ASimMainTab_InteractiveModeInfo);
		} else {
			setMessage(Messages.ASimMainTab_DebugModeInfo);
		}
		return true;
	}

	/**
	 * Tells whether a scenario matrix holds a scenario name: "{}" and "" hold none.
	 */
	private static boolean hasScenario(String scenarioMatrix) {
		// Braces, commas and whitespace are removed, and anything left is a name: "{{a, b}, {c}}"
		// leaves "abc", while "{ {}, {} }" leaves "" and so no scenario.
		return !scenarioMatrix.replaceAll("[{},\\s]", EMPTY_STRING).isEmpty(); //$NON-NLS-1$
	}
}
