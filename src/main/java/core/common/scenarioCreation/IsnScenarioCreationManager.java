/*
 * Supplies the ISN template to the scenario job of ScenarioCreationManager. Every line starts with
 * the ISN comment command from Messages, followed by a title, a note on the syntax or the hover
 * text of one ISN command, so the new file holds no command.
 */
package core.common.scenarioCreation;

import pelroTia.Messages;

/**
 * Writes a new ISN scenario into a folder of a scenario project and opens it. The new scenario
 * holds only comments: the commands of the ISN language, one per line, as the ISN editor knows
 * them (<code>pelroTia/messages.properties</code>).
 */
public class IsnScenarioCreationManager extends ScenarioCreationManager {

	/**
	 * @param folderName the workspace path of the folder, without leading slash ("Project/sub")
	 * @param fileName the name of the scenario file, with its suffix ".isn"
	 */
	public IsnScenarioCreationManager(String folderName, String fileName) {
		// "ISN" is the kind that the base class puts in the job name and in its error message.
		super("ISN", folderName, fileName);
	}

	/**
	 * @param scenarioName the name of the scenario (file name without suffix)
	 * @param projectName the scenario project
	 * @return the content of the new scenario: comment lines only
	 */
	@Override
	protected String template(String scenarioName, String projectName) {
		// The marker and the command texts are read from Messages, so the template uses the same
		// texts as the ISN validator and completion processor.
		String comment = Messages.IsnFileValidator_commentCommand + " ";
		// The third line is the marker alone, giving a blank comment line; an empty line ends the
		// file.
		return comment + "ISN scenario " + scenarioName + " of the ASim scenario project " + projectName + "\n"
				+ comment + "One command per line; " + Messages.IsnFileValidator_commentCommand + " starts a comment.\n"
				+ comment + "\n"
				+ comment + Messages.IsnCompletionProcessor_setHover + "\n"
				+ comment + Messages.IsnCompletionProcessor_runtoHover + "\n"
				+ comment + Messages.IsnCompletionProcessor_runduringHover + "\n"
				+ comment + Messages.IsnCompletionProcessor_pauseHover + "\n"
				+ comment + Messages.IsnCompletionProcessor_checkHover + "\n"
				+ comment + Messages.IsnCompletionProcessor_printLogHover + "\n"
				+ comment + Messages.IsnCompletionProcessor_printConsoleHover + "\n"
				+ comment + Messages.IsnCompletionProcessor_terminateHover + "\n"
				+ "\n";
	}
}
