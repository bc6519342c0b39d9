/*
 * Supplies the C template to the scenario job of ScenarioCreationManager, which makes the file and
 * the scenario name. template returns C source whose header comment maps each ISN command to its
 * ASim_ function. The source includes ASim_ScenarioAPI.h and defines the entry function named from
 * the scenario.
 */
package core.common.scenarioCreation;

/**
 * Writes a new C scenario into a folder of a scenario project and opens it. The scenario is a C
 * file whose entry function <code>ASim_Scenario_&lt;name&gt;</code> (name: the file name without
 * its suffix) is run by the simulation; it calls the scenario API of its scenario project
 * (<code>ASim_ScenarioAPI.h</code>, written by <code>ScenarioProjectCreationManager.generateScenarioAPI</code>),
 * whose functions are the ISN commands.
 */
public class CScenarioCreationManager extends ScenarioCreationManager {

	/**
	 * @param folderName the workspace path of the folder, without leading slash ("Project/sub")
	 * @param fileName the name of the scenario file, with its suffix ".c"
	 */
	public CScenarioCreationManager(String folderName, String fileName) {
		// "C" is the kind that the base class puts in the job name and in its error message.
		super("C", folderName, fileName);
	}

	/**
	 * @param scenarioName the name of the scenario (file name without suffix)
	 * @param projectName the scenario project
	 * @return the content of the new scenario
	 */
	@Override
	protected String template(String scenarioName, String projectName) {
		// The scenario name goes unchanged into a C function name, so it must be valid in an
		// identifier: "Test1" gives ASim_Scenario_Test1. The body logs the name, runs for one unit
		// and terminates; the set and check lines are commented placeholders.
		return "/*\n"
				+ " * C scenario " + scenarioName + " of the ASim scenario project " + projectName + ".\n"
				+ " * The simulation runs the function ASim_Scenario_" + scenarioName + ".\n"
				+ " * The scenario API (ASim_ScenarioAPI.h) gives the ISN commands as C functions:\n"
				+ " *   ASim_set_<input>(value)      set <input> <value>\n"
				+ " *   ASim_check_<output>(value)   check <output> <value>\n"
				+ " *   ASim_runto(time)             runto <time>\n"
				+ " *   ASim_runduring(duration)     runduring <duration>\n"
				+ " *   ASim_pause(duration)         pause <duration>\n"
				+ " *   ASim_terminate()             terminate\n"
				+ " *   ASim_printLog(text)          printLog <text>\n"
				+ " *   ASim_printConsole(text)      printConsole <text>\n"
				+ " */\n"
				+ "#include \"ASim_ScenarioAPI.h\"\n"
				+ "\n"
				+ "void ASim_Scenario_" + scenarioName + "(void)\n"
				+ "{\n"
				+ "\tASim_printLog(\"Scenario " + scenarioName + "\");\n"
				+ "\n"
				+ "\t/* ASim_set_<input>(<value>); */\n"
				+ "\tASim_runduring(1);\n"
				+ "\t/* ASim_check_<output>(<value>); */\n"
				+ "\n"
				+ "\tASim_terminate();\n"
				+ "}\n";
	}
}
