/*
 * Holds the launcher's text and image settings as public static String fields that Eclipse's NLS
 * fills in when the class first loads. The static initializer hands BUNDLE_NAME and this class to
 * NLS.initializeMessages, which reads the properties bundle and assigns each value to the field
 * whose name matches its key. ASimLauncherTabGroup.loadImages reads pairs of these fields: each
 * *ImagePath value goes to Activator.getImageDescriptor, and the matching *Image value becomes the
 * key in its image map. Any field must be read only after class initialization, which the JVM
 * guarantees on first static access.
 */
package launchConfigurations.tabGroup;

import org.eclipse.osgi.util.NLS;

/**
 * Class giving access to strings in the <code>messages.properties</code> file
 */
public class Messages extends NLS {
	/**
	 * Dotted bundle base name, resolved through this class's class loader, so it points to
	 * messages.properties in the launchConfigurations/tabGroup package next to this class.
	 */
	private static final String BUNDLE_NAME = "launchConfigurations.tabGroup.messages"; //$NON-NLS-1$
	/**
	 * Field names must match property keys exactly, because NLS binds by name and not by
	 * declaration order; a key renamed on one side only leaves the field with NLS's "missing
	 * message" text instead of null.
	 */
	public static String ASimLogTab_Use_Default_Location;
	public static String ASimLogTab_File_Name_Group;
	public static String ASimLauncherTabGroup_AtomicComponentTypeImage;
	public static String ASimLauncherTabGroup_AtomicComponentTypeImagePath;
	public static String ASimLauncherTabGroup_CalibrationParameterComponentTypeImage;
	public static String ASimLauncherTabGroup_CalibrationParameterComponentTypeImagePath;
	public static String ASimLauncherTabGroup_CompositionTypeImage;
	public static String ASimLauncherTabGroup_CompositionTypeImagePath;
	/**
	 * In each *Image / *ImagePath pair, the path is fed to the image descriptor lookup, while the
	 * *Image string only serves as the lookup key for ASimLauncherTabGroup.getImage, so tabs must
	 * ask for the image using the same field.
	 */
	public static String ASimLauncherTabGroup_FolderImage;
	public static String ASimLauncherTabGroup_FolderImagePath;
	public static String ASimLauncherTabGroup_ProjectImage;
	public static String ASimLauncherTabGroup_ProjectImagePath;
	public static String ASimLauncherTabGroup_LogDirectoryImage;
	public static String ASimLauncherTabGroup_LogDirectoryImagePath;
	public static String ASimLauncherTabGroup_LogImage;
	public static String ASimLauncherTabGroup_LogImagePath;
	public static String ASimLauncherTabGroup_MainImage;
	public static String ASimLauncherTabGroup_MainImagePath;
	public static String ASimLauncherTabGroup_ScenarioImage;
	public static String ASimLauncherTabGroup_ScenarioImagePath;
	/**
	 * Scenario-in-error image pair, loaded alongside the plain scenario image so the scenario tab
	 * can switch between them through getImage.
	 */
	public static String ASimLauncherTabGroup_ScenarioErrImage;
	public static String ASimLauncherTabGroup_ScenarioErrImagePath;
	public static String ASimLauncherTabGroup_SensorActuatorComponentTypeImage;
	public static String ASimLauncherTabGroup_SensorActuatorComponentTypeImagePath;
	public static String ASimLauncherTabGroup_EcuConfigurationImage;
	public static String ASimLauncherTabGroup_EcuConfigurationImagePath;
	public static String ASimLogTab_Log_directory_is_optional_default;
	public static String ASimLogTab_Default_file_name;
	public static String ASimLogTab_Default_file_name_ToolTip;
	public static String ASimLogTab_Default_file_name_can_not_be_empty;
	/**
	 * These ASimMainTab_ASIM_* entries are read as plain strings like the rest; changing their
	 * property values changes whatever the main tab does with them, without any compile-time
	 * check.
	 */
	public static String ASimMainTab_ASIM_COMPONENT_NAME;
	public static String ASimMainTab_ASIM_PROJECT_NAME;
	public static String ASimMainTab_ASIM_RTRT_ENABLE;
	public static String ASimMainTab_ASIM_COMPILER_ID;
	public static String ASimMainTab_ASIM_VALIDATE_MODEL_FIRST;
	public static String ASimMainTab_DefaultCompilerId;
	public static String ASimMainTab_ASIM_SIMULATION_MODE_NAME;
	public static String ASimMainTab_Auto_one_scenario_must_be_provided;
	public static String ASimMainTab_Automatic;
	public static String ASimMainTab_AutomaticModeInfo;
	public static String ASimMainTab_Browse;
	public static String ASimMainTab_Choose_a_software_component_or_a_compostion_to_simulate;
	public static String ASimMainTab_Choose_project_to_simulate;
	public static String ASimMainTab_Component_does_not_exist;
	public static String ASimMainTab_Component_not_specified;
	public static String ASimMainTab_Component_selection;
	public static String ASimMainTab_DebugModeInfo;
	public static String ASimMainTab_Debug_one_scenario_must_be_provided;
	public static String ASimMainTab_Enable_rational_test_realtime;
	public static String ASimMainTab_Interactive;
	public static String ASimMainTab_Debug;
	public static String ASimMainTab_InteractiveModeInfo;
	public static String ASimMainTab_Loading_Autosar_project;
	public static String ASimMainTab_Main;
	public static String ASimMainTab_Project;
	public static String ASimMainTab_Project_does_not_exist;
	public static String ASimMainTab_Project_must_be_opened;
	public static String ASimMainTab_Project_is_not_an_Autosar_Project;
	public static String ASimMainTab_Project_must_first_be_entered_before_searching_for_a_component;
	public static String ASimMainTab_Project_not_specified;
	public static String ASimMainTab_Project_required;
	public static String ASimMainTab_Project_selection;
	public static String ASimMainTab_Search;
	public static String ASimMainTab_Simulated_component;
	public static String ASimMainTab_Simulation_mode;
	public static String ASimMainTab_Simulation_mode_not_specified;
	public static String ASimLogTab_ASIM_LOG_DIRECTORY_NAME;
	public static String ASimLogTab_ASIM_LOG_DEFAULT_DIRECTORY_BOOLEAN;
	public static String ASimLogTab_ASIM_LOG_ENABLE_BOOLEAN;
	/**
	 * The log tab has both a default-file-name key and a DefaultFileName value here, and the two
	 * are kept as separate properties.
	 */
	public static String ASimLogTab_ASIM_DEFAULT_FILE_NAME;
	public static String ASimLogTab_DefaultFileName;
	public static String ASimLogTab_Browse;
	public static String ASimLogTab_Default;
	public static String ASimLogTab_Directory_does_not_exist;
	public static String ASimLogTab_Log;
	public static String ASimLogTab_Log_directory;
	public static String ASimLogTab_Log_directory_is_optional;
	public static String ASimLogTab_Log_directory_text;
	public static String ASimLogTab_Log_directory_title;
	public static String ASimLogTab_Log_enable;
	public static String ASimLogTab_Log_tab;
	/**
	 * Scenario entries come in C and Isn variants, each with map, matrix and file-extension
	 * values, so both variants need matching keys in the properties file.
	 */
	public static String ASimScenarioTab_ASIM_SCENARIO_C_MAP;
	public static String ASimScenarioTab_ASIM_SCENARIO_C_MATRIX;
	public static String ASimScenarioTab_ASIM_SCENARIO_Isn_MAP;
	public static String ASimScenarioTab_ASIM_SCENARIO_Isn_MATRIX;
	public static String ASimScenarioTab_CExtension;
	public static String ASimScenarioTab_IsnExtension;
	public static String ASimScenarioTab_Copy;
	public static String ASimScenarioTab_Cut;
	public static String ASimScenarioTab_Delete;
	public static String ASimScenarioTab_Delete_All;
	public static String ASimScenarioTab_Paste;
	public static String ASimScenarioTab_Scenarios;
	public static String ASimScenarioTab_ScenarioTab;
	public static String ASimScenarioTab_Serie;
	public static String ASimScenarioTab_HowToSelectCScenario;
	public static String ASimScenarioTab_HowToSelectIsnScenario;
	/**
	 * SourceTab image pair, also loaded by loadImages even though no source tab is in the tab list
	 * built by createTabs.
	 */
	public static String ASimLauncherTabGroup_SourceTabImagePath;
	public static String ASimLauncherTabGroup_SourceTabImage;
	/**
	 * The wizard image entries share this bundle, so the bundle serves more than the launch tabs.
	 */
	public static String ASimWizard_FileImage;
	public static String ASimWizard_FolderImage;
	public static String ASimWizard_CFileImagePath;
	public static String ASimWizard_CFolderImagePath;
	public static String ASimWizard_HFileImagePath;
	public static String ASimWizard_HFolderImagePath;
	public static String ASimWizard_AutosarFileImagePath;
	public static String ASimWizard_AutosarFolderImagePath;
	public static String ASimSourceTab_ASIM_SOURCES_LIST;
	public static String ASimScenarioTab_HowToSelectSource;
	

	static {
		// initialise resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private constructor stops instantiation; every value is reached statically, for example
	 * Messages.ASimMainTab_Browse.
	 */
	private Messages() {
	}
}
