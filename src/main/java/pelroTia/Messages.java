/*
 * Holds the localized strings used by the editor's content assist, file validator and editor icon
 * as public static fields, which the static initializer fills from the pelroTia messages
 * properties bundle. Eclipse NLS matches each field to the bundle key that has the same name, so a
 * field and its key must be renamed together. Callers read the fields directly, as PelroTia does
 * for its command icon path and image key.
 */
package pelroTia;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	/**
	 * Bundle base name, resolved as pelroTia/messages.properties plus locale variants.
	 */
	private static final String BUNDLE_NAME = "pelroTia.messages"; //$NON-NLS-1$
	
	/**
	 * Each completion command has a group of five strings: Command, Display, Info, Hover and
	 * Replacement. A new command needs all five fields plus matching keys in the properties file.
	 */
	public static String IsnCompletionProcessor_checkCommand;
	public static String IsnCompletionProcessor_checkDisplay;
	public static String IsnCompletionProcessor_checkInfo;
	public static String IsnCompletionProcessor_checkHover;
	public static String IsnCompletionProcessor_checkReplacement;
	/**
	 * Used by PelroTia as the key of its image map, not as displayed text.
	 */
	public static String IsnCompletionProcessor_IsnCommandImage;
	public static String IsnCompletionProcessor_pauseCommand;
	public static String IsnCompletionProcessor_pauseDisplay;
	public static String IsnCompletionProcessor_pauseInfo;
	public static String IsnCompletionProcessor_pauseHover;
	public static String IsnCompletionProcessor_pauseReplacement;
	public static String IsnCompletionProcessor_printLogCommand;
	public static String IsnCompletionProcessor_printConsoleCommand;
	public static String IsnCompletionProcessor_printLogDisplay;
	public static String IsnCompletionProcessor_printConsoleDisplay;
	public static String IsnCompletionProcessor_printLogInfo;
	public static String IsnCompletionProcessor_printConsoleInfo;
	public static String IsnCompletionProcessor_printLogHover;
	public static String IsnCompletionProcessor_printConsoleHover;
	public static String IsnCompletionProcessor_printLogReplacement;
	public static String IsnCompletionProcessor_printConsoleReplacement;
	public static String IsnCompletionProcessor_runduringCommand;
	public static String IsnCompletionProcessor_runduringDisplay;
	public static String IsnCompletionProcessor_runduringInfo;
	public static String IsnCompletionProcessor_runduringHover;
	public static String IsnCompletionProcessor_runduringReplacement;
	public static String IsnCompletionProcessor_runtoCommand;
	public static String IsnCompletionProcessor_runtoDisplay;
	public static String IsnCompletionProcessor_runtoInfo;
	public static String IsnCompletionProcessor_runtoHover;
	public static String IsnCompletionProcessor_runtoReplacement;
	public static String IsnCompletionProcessor_setCommand;
	public static String IsnCompletionProcessor_setDisplay;
	public static String IsnCompletionProcessor_setInfo;
	public static String IsnCompletionProcessor_setHover;
	public static String IsnCompletionProcessor_setReplacement;
	public static String IsnCompletionProcessor_terminateCommand;
	public static String IsnCompletionProcessor_terminateDisplay;
	public static String IsnCompletionProcessor_terminateInfo;
	public static String IsnCompletionProcessor_terminateHover;
	public static String IsnCompletionProcessor_terminateReplacement;
	/**
	 * PelroTia passes this to Activator.getImageDescriptor as the icon path for the standard
	 * proposal image.
	 */
	public static String PelroTia_IsnCommandPath;
	/**
	 * Validator strings, mostly the problem messages for a malformed line of an isn file.
	 */
	public static String IsnFileValidator_commentCommand;
	public static String IsnFileValidator_Data_name_is_missing;
	public static String IsnFileValidator_Data_value_is_missing;
	public static String IsnFileValidator_Line_begins_with_a_command;
	public static String IsnFileValidator_Time_value_is_missing;
	public static String IsnFileValidator_Too_many_tokens;
	public static String IsnFileValidator_Wrong_data_name;
	

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * Private so the class is never instantiated. NLS only needs the class object to set the
	 * static fields by reflection, which is also why the fields stay public, static and non-final.
	 */
	private Messages() {
	}
}
