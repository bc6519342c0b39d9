/*
 * Holds the settings of one target generation as plain fields: the caller fills it through the
 * setters and the generation reads them back. Nothing is checked or derived here. Until set, the
 * object fields are null and the flags are false. The scenario strings are kept as the launch
 * configuration writes them and are not parsed here. The C and ISN matrix and map strings form
 * pairs, with short names in each matrix that the matching map resolves to paths.
 */
package util.common;

import org.eclipse.core.resources.IProject;

/**
 * The settings a target (wrapper) generation runs with: the simulation project, the kind of target,
 * the log settings and the scenarios to run. The scenarios are kept as the launch configuration
 * holds them: a matrix of short names (<code>{{a, b}, {c}}</code>) and a map
 * (<code>name&gt;portable/path;...</code>), once for C and once for ISN scenarios.
 */
public class TargetParameters {

	/**
	 * The simulation project the generation is for; null until set.
	 */
	private IProject project;
	private boolean validateModel;
	/**
	 * Null until set; there is no default kind of target.
	 */
	private TargetTypeEnum targetType;
	private boolean rtrtEnable;
	private boolean logEnable;
	private String logDirectory;
	private String defaultFileName;
	/**
	 * Raw matrix text such as {{a, b}, {c}}; the short names in it are looked up in scenarioCMap.
	 */
	private String scenarioCMatrix;
	/**
	 * Raw map text of name>path entries separated by ";".
	 */
	private String scenarioCMap;
	/**
	 * Like scenarioCMatrix, but for ISN scenarios, resolved through scenarioIsnMap.
	 */
	private String scenarioIsnMatrix;
	private String scenarioIsnMap;
	/**
	 * A file system path stored as given, with no check that it exists.
	 */
	private String targetDirectory;

	/**
	 * @return the simulation project
	 */
	public IProject getProject() {
		return project;
	}

	/**
	 * @param project the simulation project
	 */
	public void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * @return whether the model is validated before the generation
	 */
	public boolean isValidateModel() {
		return validateModel;
	}

	/**
	 * @param validateModel whether the model is validated before the generation
	 */
	public void setValidateModel(boolean validateModel) {
		this.validateModel = validateModel;
	}

	/**
	 * @return the kind of target
	 */
	public TargetTypeEnum getTargetType() {
		return targetType;
	}

	/**
	 * @param targetType the kind of target
	 */
	public void setTargetType(TargetTypeEnum targetType) {
		this.targetType = targetType;
	}

	/**
	 * @return whether RTRT is enabled
	 */
	public boolean isRtrtEnable() {
		return rtrtEnable;
	}

	/**
	 * @param rtrtEnable whether RTRT is enabled
	 */
	public void setRtrtEnable(boolean rtrtEnable) {
		this.rtrtEnable = rtrtEnable;
	}

	/**
	 * @return whether the simulation writes log files
	 */
	public boolean isLogEnable() {
		return logEnable;
	}

	/**
	 * @param logEnable whether the simulation writes log files
	 */
	public void setLogEnable(boolean logEnable) {
		this.logEnable = logEnable;
	}

	/**
	 * @return the directory of the log files
	 */
	public String getLogDirectory() {
		return logDirectory;
	}

	/**
	 * @param logDirectory the directory of the log files
	 */
	public void setLogDirectory(String logDirectory) {
		this.logDirectory = logDirectory;
	}

	/**
	 * @return the default name of the log files
	 */
	public String getDefaultFileName() {
		return defaultFileName;
	}

	/**
	 * @param defaultFileName the default name of the log files
	 */
	public void setDefaultFileName(String defaultFileName) {
		this.defaultFileName = defaultFileName;
	}

	/**
	 * @return the matrix of the C scenarios
	 */
	public String getScenarioCMatrix() {
		return scenarioCMatrix;
	}

	/**
	 * @param scenarioCMatrix the matrix of the C scenarios
	 */
	public void setScenarioCMatrix(String scenarioCMatrix) {
		this.scenarioCMatrix = scenarioCMatrix;
	}

	/**
	 * @return the map of the C scenarios (short name to path)
	 */
	public String getScenarioCMap() {
		return scenarioCMap;
	}

	/**
	 * @param scenarioCMap the map of the C scenarios (short name to path)
	 */
	public void setScenarioCMap(String scenarioCMap) {
		this.scenarioCMap = scenarioCMap;
	}

	/**
	 * @return the matrix of the ISN scenarios
	 */
	public String getScenarioIsnMatrix() {
		return scenarioIsnMatrix;
	}

	/**
	 * @param scenarioIsnMatrix the matrix of the ISN scenarios
	 */
	public void setScenarioIsnMatrix(String scenarioIsnMatrix) {
		this.scenarioIsnMatrix = scenarioIsnMatrix;
	}

	/**
	 * @return the map of the ISN scenarios (short name to path)
	 */
	public String getScenarioIsnMap() {
		return scenarioIsnMap;
	}

	/**
	 * @param scenarioIsnMap the map of the ISN scenarios (short name to path)
	 */
	public void setScenarioIsnMap(String scenarioIsnMap) {
		this.scenarioIsnMap = scenarioIsnMap;
	}

	/**
	 * @return the directory the target files are generated into
	 */
	public String getTargetDirectory() {
		return targetDirectory;
	}

	/**
	 * @param targetDirectory the directory the target files are generated into
	 */
	public void setTargetDirectory(String targetDirectory) {
		this.targetDirectory = targetDirectory;
	}
}
