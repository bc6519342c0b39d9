/*
 * Holds user-facing strings, each public static String field bound at class load to the resource
 * bundle key of the same name through Eclipse NLS. Callers read the fields directly, so the
 * properties file and these field names must stay in step; the fields are not final because NLS
 * assigns them reflectively.
 */
package cEditor.common;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	
	/**
	 * NLS resolves this base name on the classpath as cEditor/messages.properties, with
	 * locale-specific variants such as messages_de.properties preferred when present.
	 */
	private static final String BUNDLE_NAME = "cEditor.messages"; //$NON-NLS-1$
	
	/**
	 * Renaming any field here means renaming its key in the properties file too, or NLS leaves the
	 * field with a missing-message placeholder instead of the text.
	 */
	public static String NewCScenarioPage_AtomicComponentTypeImage;
	public static String NewCScenarioPage_Component_selection;
	public static String NewCScenarioPage_Creation_Configuraiton;
	public static String NewCScenarioPage_Source_Configuration;
	public static String NewCScenarioPage_Choose_a_software_component_or_a_compostion_to_simulate;
	public static String NewCScenarioPage_Loading_autosar_project;
	public static String NewCScenarioPage_Select_a_project;
	public static String NewCScenarioPage_Target_Component;
	public static String NewCScenarioPage_Target_Component_is_empty;
	public static String NewCScenarioPage_Target_component_does_not_exist;
	public static String NewCScenarioPage_Source_Project_is_empty;
	public static String NewCScenarioPage_Source_Project_must_be_entered_before_searching_for_a_component;
	public static String NewCScenarioPage_Source_Project;
	public static String NewCScenarioPage_Source_project_does_not_exist;
	public static String NewCScenarioPage_Source_project_is_not_an_AAT_project;
	public static String NewCScenarioPage_Project_is_empty;
	public static String NewCScenarioPage_Project_must_be_entered;
	public static String NewCScenarioPage_Project;
	public static String NewCScenarioPage_Folder_selection;
	public static String NewCScenarioPage_Folder;
	public static String NewCScenarioPage_scenario;
	public static String NewCScenarioPage_Scenario_already_exists;
	public static String NewCScenarioPage_Scenario_file_is_empty;
	public static String NewCScenarioPage_does_not_exist;
	public static String NewCScenarioPage_Project_required;
	public static String NewCScenarioPage_is_an_invalid_part;
	public static String NewCScenarioPage_dot_C;
	public static String NewCScenarioPage_dot;
	public static String NewCScenarioPage_Browse;
	public static String NewCScenarioPage_Select_a_project_message;
	public static String NewCScenarioPage_scenario_file_must_have_the_suffix;
	public static String NewCScenarioPage_The_path;
	public static String NewCScenarioPage_Create_C_Scenario;
	public static String NewCScenarioPage_SensorActuatorComponentTypeImage;
	public static String NewCScenarioPage_CompositionTypeImage;
	public static String NewCScenarioPage_CalibrationParameterComponentTypeImage;
	public static String NewCScenarioPage_ProjectImage;
	
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}
	
	/**
	 * The class holds only static fields, so it is never instantiated.
	 */
	private Messages() {
	}
	
}
