/*
 * Builds and runs the log tab of a launch configuration dialog, which holds a log file name field
 * and a log location group with an enable check box, a "use default location" check box, and a
 * directory field with a browse button. `initializeFrom` copies four configuration attributes into
 * the widgets, `performApply` writes the widget values back, `setDefaults` seeds them and
 * `isValid` checks them. The listeners on the widgets call `updateLaunchConfigurationDialog`, so
 * the dialog checks the tab again after each change. The field `defaultLogDirectory` holds the
 * user's own path so it can be shown again when the default check box is cleared, while the
 * default path comes from the "logPreference" preference or the main tab's project.
 */
package launchConfigurations.tabGroup.tab.logTab;

import com.calveria.ab.asim.Activator;

import java.io.File;

import launchConfigurations.tabGroup.ASimLauncherTabGroup;
import launchConfigurations.tabGroup.Messages;
import launchConfigurations.tabGroup.tab.mainTab.ASimMainTab;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.preference.IPreferenceStore;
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
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class ASimLogTab extends AbstractLaunchConfigurationTab {
	/**
	 * Controls used in log tab
	 */
	
	/** Label for the default file name */
	protected Label fDefaultFileNameLabel;
	/** Text for the default file name */
	protected Text fDefaultFileNameText;
	/** Default file name button */
	protected Button fDefaultFileNameButton;

	/** Check box for the log enable */
	protected Button  fLogEnableButton;
	
	/** Label for the log directory */
	protected Label fLogDirectoryLabel;
	/** Text for the log directory */
	protected Text fLogDirectoryText;
	/** Browse button */
	protected Button fLogDirectoryButton;

	/** Check box for the default log directory */
	protected Button fLogDefaultDirectoryButton;
	
	/** ASim Launcher Tab Group **/
	ASimLauncherTabGroup asimLauncherTabGroup;
	
	/**
	 * Fallback value for string attributes that are missing or cannot be read.
	 */
	public static String EMPTY_STRING = "";
	
	/** Default Log directory */
	protected String defaultLogDirectory = EMPTY_STRING;

	/**
	 * The tab group supplies this tab's image and gives access to the main tab, whose project is
	 * the fallback for the default log directory.
	 */
	public ASimLogTab(ASimLauncherTabGroup asimLauncherTabGroup)
	{
		this.asimLauncherTabGroup = asimLauncherTabGroup;
	}

	@Override
	public void createControl(Composite parent) {
		
		//Make the composite for the new tab
		Composite comp = new Composite(parent, SWT.NONE);
		// The composite must be set as the control before the help call, because `getControl()`
		// returns what `setControl` stored.
		setControl(comp);
		
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(), "com.calveria.ab.asim.ui.asimconfiguration");
		
		GridLayout topLayout = new GridLayout();
		comp.setLayout(topLayout);		
		
		// The top layout has one column, so spacers and groups stack vertically and each group is
		// given a span of 1.
		createVerticalSpacer(comp, 1);
		createDefaultFileNameGroup(comp, 1);
		createVerticalSpacer(comp, 1);
		createLogLocationGroup(comp, 1);
	}

	@Override
	public String getName() {
		return Messages.ASimLogTab_Log_tab;
	}
	
	@Override
	public Image getImage() {
		// The image is looked up through the tab group by a key taken from `Messages`.
		return this.asimLauncherTabGroup.getImage(Messages.ASimLauncherTabGroup_LogImage);
	}
	
	/**
	 * Initialize parameters from the ILaunchConfiguration
	 * 
	 * @param configuration
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		updateDefaultFileNameFromConfig(configuration);
		// This also runs `enableLogDirectoryField`, which may fill the directory text from the
		// check box's old selection; the next two calls then overwrite it with the loaded values.
		updateLogEnableFromConfig(configuration);
		// The default-location flag must be loaded first, because `updateLogDirectoryConfig` uses
		// it to choose between the stored path and the computed default.
		boolean defaultDirectory = updateLogDefaultDirectoryConfig(configuration);
		updateLogDirectoryConfig(configuration, defaultDirectory);
	}

	/**
	 * Perform Apply
	 */
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// All four values are stored as shown, so when the default box is checked, the computed
		// default path is saved under the directory name attribute.
		configuration.setAttribute(Messages.ASimLogTab_ASIM_DEFAULT_FILE_NAME, fDefaultFileNameText.getText());
		configuration.setAttribute(Messages.ASimLogTab_ASIM_LOG_ENABLE_BOOLEAN, fLogEnableButton.getSelection());
	    configuration.setAttribute(Messages.ASimLogTab_ASIM_LOG_DEFAULT_DIRECTORY_BOOLEAN, fLogDefaultDirectoryButton.getSelection());
		configuration.setAttribute(Messages.ASimLogTab_ASIM_LOG_DIRECTORY_NAME, fLogDirectoryText.getText());
	}

	/**
	 * Set default log values
	 */
	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		configuration.setAttribute(Messages.ASimLogTab_ASIM_LOG_ENABLE_BOOLEAN, true);
		configuration.setAttribute(Messages.ASimLogTab_ASIM_DEFAULT_FILE_NAME, Messages.ASimLogTab_DefaultFileName);
		configuration.setAttribute(Messages.ASimLogTab_ASIM_LOG_DEFAULT_DIRECTORY_BOOLEAN, true);
		// Unlike `getDefaultLogDirectory`, this stores the raw preference with no project
		// fallback, so the directory attribute can be an empty string here.
		IPreferenceStore prefStore = Activator.getInstance().getPreferenceStore();
		String logDirectoryPref = prefStore.getString("logPreference");
		configuration.setAttribute(Messages.ASimLogTab_ASIM_LOG_DIRECTORY_NAME, logDirectoryPref);
	}
	
	/**
	 * Return whether the current tab is valid
	 * 
	 * @return boolean valid
	 */
	@Override
	public boolean isValid (ILaunchConfiguration config) {
		// Messages are cleared first so an earlier error does not stay visible once the input
		// becomes valid.
		setErrorMessage(null);
		setMessage(null);
		String defaultFileName = fDefaultFileNameText.getText();
		if (defaultFileName.isEmpty()) {
			setErrorMessage(Messages.ASimLogTab_Default_file_name_can_not_be_empty);
			return false;
		}
	    IWorkspace workspace = ResourcesPlugin.getWorkspace();
	    // The file name must pass the workspace's rules for a project name, and on failure the
	    // workspace's own message is shown.
	    IStatus status = workspace.validateName(defaultFileName, IResource.PROJECT);
	    if (!status.isOK()) {
			setErrorMessage(status.getMessage());
			return false;		  
	    }
		// The directory must exist only when logging is on and a custom location is chosen, and
		// the default path is never checked here.
		if (fLogEnableButton.getSelection() && !fLogDefaultDirectoryButton.getSelection()) {
			// Surrounding whitespace is ignored for the directory check, but performApply stores
			// the text as typed.
			if (!new File(fLogDirectoryText.getText().trim()). isDirectory ()) {
				setErrorMessage(Messages.ASimLogTab_Directory_does_not_exist);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Creates the default file name control group
	 * 
	 * @param parent - parent composite to add child controls to
	 * @param colSpan - number of horizontal columns to span
	 */
	protected void createDefaultFileNameGroup(Composite parent, int colSpan) {

		//Group the default file name entry
		Group fileNameGroup = new Group(parent, SWT.NONE);
		fileNameGroup.setText(Messages.ASimLogTab_File_Name_Group);
		GridLayout projLayout = new GridLayout();
		// There are four columns: the label, the text spanning two, and the Default button, with
		// the detail label below taking a full row of four.
		projLayout.numColumns = 4;
		projLayout.marginHeight = 5;
		projLayout.marginWidth = 5;
		fileNameGroup.setLayout(projLayout);
		
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colSpan;
		fileNameGroup.setLayoutData(gd);
		
		fDefaultFileNameLabel = new Label(fileNameGroup, SWT.NONE);
		fDefaultFileNameLabel.setText(Messages.ASimLogTab_Default_file_name);
		fDefaultFileNameLabel.setToolTipText(Messages.ASimLogTab_Default_file_name_ToolTip);
		
		fDefaultFileNameText = new Text(fileNameGroup, SWT.BORDER | SWT.SINGLE);
		fDefaultFileNameText.setToolTipText(Messages.ASimLogTab_Default_file_name_ToolTip);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		fDefaultFileNameText.setLayoutData(gd);
		// Each edit, including `setText` from the Default button or `initializeFrom`, makes the
		// dialog call `isValid` again.
		fDefaultFileNameText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				updateLaunchConfigurationDialog();
			}
		});

		fDefaultFileNameButton = createPushButton(fileNameGroup, Messages.ASimLogTab_Default, null);
		fDefaultFileNameButton.setToolTipText(Messages.ASimLogTab_Default_file_name_ToolTip);
		fDefaultFileNameButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				handleDefaultFileNameSelected(e);
			}
		});

		// This label repeats the tooltip text as a visible line under the field.
		Label defaultFileDetailLabel = new Label(fileNameGroup, SWT.NONE);
		defaultFileDetailLabel.setText(Messages.ASimLogTab_Default_file_name_ToolTip);		
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 4;
		defaultFileDetailLabel.setLayoutData(gd);
	}

	/**
	 * Creates the log location control group
	 * 
	 * @param parent - parent composite to add child controls to
	 * @param colSpan - number of horizontal columns to span
	 */
	protected void createLogLocationGroup(Composite parent, int colSpan) {

		Group logDirectoryComp = new Group(parent, SWT.CHECK);
		logDirectoryComp.setText(Messages.ASimLogTab_Log);
		GridLayout projLayout = new GridLayout();
		// There are three columns: each check box spans all three, and the label, text and Browse
		// button share the last row.
		projLayout.numColumns = 3;
		projLayout.marginHeight = 5;
		projLayout.marginWidth = 5;
		logDirectoryComp.setLayout(projLayout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = colSpan;
		logDirectoryComp.setLayoutData(gd);
		
		fLogEnableButton = new Button(logDirectoryComp, SWT.CHECK);
		fLogEnableButton.setText(Messages.ASimLogTab_Log_enable);
		gd = new GridData();
		gd.horizontalSpan = 3;
		fLogEnableButton.setLayoutData(gd);
		fLogEnableButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				// Enabled states are updated before the dialog checks the tab again, so validation
				// sees the new state.
				handleLogEnableSelected(evt);
				updateLaunchConfigurationDialog();
			}
		});
		
	    fLogDefaultDirectoryButton = new Button(logDirectoryComp, SWT.CHECK);
	    fLogDefaultDirectoryButton.setText(Messages.ASimLogTab_Use_Default_Location);
	    gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		gd.horizontalIndent = 10;
		gd.horizontalSpan = 3;
	    fLogDefaultDirectoryButton.setLayoutData(gd);
	    fLogDefaultDirectoryButton.addSelectionListener(new SelectionAdapter(){
	      public void widgetSelected(SelectionEvent evt){
		        handleLogDefaultDirectorySelected(evt);
		        updateLaunchConfigurationDialog();
	      }
	    });
		
		fLogDirectoryLabel = new Label(logDirectoryComp, SWT.NONE);
		fLogDirectoryLabel.setText(Messages.ASimLogTab_Log_directory);
		fLogDirectoryLabel.setToolTipText(Messages.ASimLogTab_Log_directory_is_optional);
		gd = new GridData(GridData.VERTICAL_ALIGN_CENTER);
		gd.horizontalIndent = 10;
		fLogDirectoryLabel.setLayoutData(gd);
		
		fLogDirectoryText = new Text(logDirectoryComp, SWT.BORDER | SWT.SINGLE);
		fLogDirectoryText.setToolTipText(Messages.ASimLogTab_Log_directory_is_optional);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalIndent = 10;
		fLogDirectoryText.setLayoutData(gd);
		fLogDirectoryText.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent evt) {
				// `setText` also fires this listener, so the guard keeps a computed default path
				// from replacing the user's remembered path while the default box is checked.
				if (!fLogDefaultDirectoryButton.getSelection())
					defaultLogDirectory = fLogDirectoryText.getText();
				updateLaunchConfigurationDialog();
			}
		});

		fLogDirectoryButton = createPushButton(logDirectoryComp, Messages.ASimLogTab_Browse, null);
		fLogDirectoryButton.setToolTipText(Messages.ASimLogTab_Log_directory_is_optional);
		fLogDirectoryButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				handleLogDirectoryButtonSelected();
				updateLaunchConfigurationDialog();
			}			
		});		
	}
	
	/**
	 * Default file name button selected
	 * 
	 * @param e - selection button event
	 */
	protected void handleDefaultFileNameSelected(SelectionEvent e) {
		// Puts back the default file name, and the text's modify listener then triggers the check
		// again.
		fDefaultFileNameText.setText(Messages.ASimLogTab_DefaultFileName);
	}	
	
	/**
	 * ASim log directory enable button selected
	 * 
	 * @param evt - selection button event
	 */
	protected void handleLogEnableSelected(SelectionEvent evt){
	    // The selection is read from the event source, which is `fLogEnableButton` when called
	    // from its listener.
	    if(evt.getSource() instanceof Button){
	      Button button = (Button)evt.getSource();
	      boolean logEnable = button.getSelection();
	      enableLogDirectoryField (logEnable);
	    }
	}
	
	/**
	 * ASim default log directory button selected
	 * 
	 * @param evt - selection button event
	 */
	protected void handleLogDefaultDirectorySelected(SelectionEvent evt){
	    if(evt.getSource() instanceof Button){
	      Button button = (Button)evt.getSource();
	      boolean logDefaultLocation = button.getSelection();
	      setLogDefaultLocationFieldAndButton(logDefaultLocation);
	    }
	}
	
	/**
	 * Log directory browse button selected
	 */
	private void handleLogDirectoryButtonSelected() {
		String logDirectory = chooseLogDirectory();
		// `null` means the dialog was cancelled, and then the remembered path and the text stay
		// unchanged.
		if (logDirectory == null) {
			return;
		}
		defaultLogDirectory = logDirectory;
		fLogDirectoryText.setText(logDirectory);
	}
	
	/**
	 * When enabling, the directory text is not enabled here; `setLogDefaultLocationFieldAndButton`
	 * decides that and also reloads the text, while disabling leaves the text as it is.
	 */
	private void enableLogDirectoryField(boolean logEnable) {
		if (logEnable) {
			fLogDefaultDirectoryButton.setEnabled(true);
			fLogDirectoryLabel.setEnabled(true);
			fLogDirectoryButton.setEnabled(true);
			
			//Adjust the fields state to the checkbox state to make sure it is in the right state
			fLogDefaultDirectoryButton.setEnabled(true);
			setLogDefaultLocationFieldAndButton(fLogDefaultDirectoryButton.getSelection());
		}else {
			fLogDefaultDirectoryButton.setEnabled(false);
			fLogDirectoryLabel.setEnabled(false);
			fLogDirectoryText.setEnabled(false);
			fLogDirectoryButton.setEnabled(false);
			fLogDefaultDirectoryButton.setEnabled(false);
		}
	}
	
	/**
	 * When true, the text shows the default path and cannot be edited or browsed. When false, it
	 * shows the remembered user path, editable while logging is on.
	 */
	private void setLogDefaultLocationFieldAndButton (boolean logDefaultLocation) {
		if (logDefaultLocation) {
			String logDirectoryPref = getDefaultLogDirectory();
			fLogDirectoryText.setText(logDirectoryPref);
		} else
			fLogDirectoryText.setText(defaultLogDirectory);
		// The text and Browse button are usable only with a custom location and logging on; for
		// example, with logging on and default checked, both are disabled.
		fLogDirectoryText.setEnabled(!logDefaultLocation && fLogEnableButton.getSelection());
		fLogDirectoryButton.setEnabled(!logDefaultLocation && fLogEnableButton.getSelection());
	}
	
	/**
	 * Returns the "logPreference" value if it is not empty, or else the main tab project's
	 * location plus "/Log" (a project at /ws/P gives /ws/P/Log), or the empty preference when
	 * there is no project.
	 */
	private String getDefaultLogDirectory() {
		IPreferenceStore prefStore = Activator.getInstance().getPreferenceStore();
		String logDirectoryPref = prefStore.getString("logPreference");
		if (logDirectoryPref.isEmpty()) {
			// The cast expects the tab group's main tab to be an `ASimMainTab`.
			ASimMainTab asimMainTab = (ASimMainTab)asimLauncherTabGroup.getMainTab();
			IProject project = asimMainTab.getProject();
			if (project != null) {
				return project.getLocation().toString() + "/Log";
			}
		}
		return logDirectoryPref;
	}

	/**
	 * Choose log directory using default system directory browser
	 */
	private String chooseLogDirectory() {
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		dialog.setText(Messages.ASimLogTab_Log_directory_title);
		dialog.setMessage(Messages.ASimLogTab_Log_directory_text);
	    IWorkspace workspace = ResourcesPlugin.getWorkspace();
	    String workspacePath = workspace.getRoot().getLocation().toString();
		// The directory dialog opens at the workspace root folder.
		dialog.setFilterPath(workspacePath);
		return dialog.open();
	}
	
	/**
	 * Update Default file name from launch  config
	 * 
	 * @param config - ILaunchConfiguration
	 */
	private void updateDefaultFileNameFromConfig(ILaunchConfiguration config) {
		// If the attribute cannot be read, the empty string remains and `isValid` then reports the
		// empty-name error.
		String defaultFileName = EMPTY_STRING;
		try {
			defaultFileName = config.getAttribute(Messages.ASimLogTab_ASIM_DEFAULT_FILE_NAME, EMPTY_STRING);
		} catch (CoreException ce) {
			ce.printStackTrace();
		}
		fDefaultFileNameText.setText(defaultFileName);
	}

	/**
	 * Update log enable from config
	 * 
	 * @param config - ILaunchConfiguration
	 */
	protected void updateLogEnableFromConfig(ILaunchConfiguration config) {
		// A missing attribute reads as logging off, although `setDefaults` writes true for new
		// configurations.
		boolean logEnable = false;
		try {
			logEnable = config.getAttribute(Messages.ASimLogTab_ASIM_LOG_ENABLE_BOOLEAN, false);
		} catch (CoreException ce) {
			ce.printStackTrace();
		}
		fLogEnableButton.setSelection(logEnable);
		enableLogDirectoryField(logEnable);
	}
	
	/**
	 * Update log directory from config
	 * 
	 * @param config - ILaunchConfiguration
	 */
	protected void updateLogDirectoryConfig(ILaunchConfiguration config, boolean isDefaultDirectory) {
		// The remembered path is loaded only for a custom location, and with the default location
		// the earlier value of `defaultLogDirectory` stays.
		if (!isDefaultDirectory) {
			try {
				defaultLogDirectory = config.getAttribute(Messages.ASimLogTab_ASIM_LOG_DIRECTORY_NAME, EMPTY_STRING);
			} catch (CoreException ce) {
				ce.printStackTrace();
			}
			fLogDirectoryText.setText (defaultLogDirectory);
		} else {
			fLogDirectoryText.setText(getDefaultLogDirectory());
		}
	}
	
	/**
	 * Update default log directory from config
	 * 
	 * @param config - ILaunchConfiguration, value return if any
	 * @return boolean true/false
	 */
	protected boolean updateLogDefaultDirectoryConfig(ILaunchConfiguration config) {
		boolean logDefaultLocation = false;
		try {
			// A missing attribute reads as true, but a `CoreException` leaves the starting value
			// of false.
			logDefaultLocation = config.getAttribute(Messages.ASimLogTab_ASIM_LOG_DEFAULT_DIRECTORY_BOOLEAN, true);
		} catch (CoreException ce) {
			ce.printStackTrace();
		}
		// The check box is set before the text is filled, so the modify listener's guard sees the
		// new selection when `setText` fires.
		fLogDefaultDirectoryButton.setSelection(logDefaultLocation);
		setLogDefaultLocationFieldAndButton(logDefaultLocation);
		return logDefaultLocation;
	}
}
