/*
 * Implements a batch command that generates a simulation wrapper for an existing workspace project
 * from C and Isn scenario files. main checks out a licence and reads the arguments through
 * getInputParameters, which turns either an explicit brace matrix or a list of files and
 * directories into a short-name matrix plus a short-name-to-path map. It then validates the paths,
 * resolves the project and prints a summary. Last, generate fills a TargetParameters object and
 * dispatches to the AUTOSAR 2.1 or 3.x generator inside a workspace operation. Fields written
 * during argument parsing are read by every later step, so that parsing must run first.
 */
package cli;

import autosar21.util.Autosar21ReleaseDescriptor;

import autosar3x.util.Autosar3xReleaseDescriptor;

import com.calveria.ab.ccg.Util;
import com.calveria.ab.common30.utils.ARPackageUtil;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.CLIApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.CodeBlock;
import org.artop.ecl.emf.workspace.loading.ModelLoadManager;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import util.common.FileManagement;
import util.common.SystemUtil;
import util.common.TargetParameters;
import util.common.TargetTypeEnum;

public class GenerateWrapper extends CLIApplication.AbstractBatchScript {

	private String projectDirectory = "";
	private String logDirectory = "";
	/**
	 * Holds the short-name form of the C matrix, e.g. "{{a, b}, {c}}". The full paths live in
	 * scenarioCMap, keyed by the same short names.
	 */
	private String scenarioCMatrix = "";
	private String scenarioIsnMatrix = "";
	/**
	 * Maps each scenario short name (file name without extension) to its portable full path. It is
	 * null until getInputParameters runs.
	 */
	private Map<String, String> scenarioCMap = null;
	private Map<String, String> scenarioIsnMap = null;

	@Override
	public void usage() {
		printUsage(new String[] { "-project <existingProject>",
				"[-scenarioCMatrix <{{<scen1.c>;<scen2.c>}{<scen3.c>}}> | " +
				"-oneCScenPerSerie <scen1.c> <scen2.c> <directory>]",
				"[-scenarioIsnMatrix <{{<scen1.isn>;<scen2.isn>}{<scen3.isn>}}> | " +
				"-oneIsnScenPerSerie <scen1.isn> <scen2.isn> <directory>]",
				"[-logDir <log directory>]" });
	}

	/**
	 * The order matters: parameters must be parsed before checkPathExist reads the maps, and the
	 * log default needs the resolved project before paths are converted and printed.
	 */
	@Override
	public void main(String[] args) throws Exception {
		
		//Check out of ASIM licences
		if (!AutosarBuilderLicenseManagement.getDefault().checkOutLicenses(new String[] { "ASIM" }))
		{
			error("No license for ASim project generation - Require ASim tokens");
		}
		
		// ///////////////////
		// GET INPUT PARAMETERS
		
		getInputParameters();
		checkPathExist();
		
		// Retrieve project by name
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(this.projectDirectory);
		if (!project.exists() || !project.isOpen() ) {
			error("Project " + this.projectDirectory + " does not exist or is not open.");
		}
		
		//If log path is not set, the log file will be save in the Log
		// sub-directory of the project
		if (this.logDirectory == null) {
			// When -logDir is absent, the log goes to the project's Log folder, e.g.
			// <projectLocation>/Log.
			this.logDirectory = project.getLocation().append("Log").toPortableString();
		}
		
		transformPath2Unix();
		printArgument();
		
		IStatus generationstatus = generate(project);
		if (generationstatus != Status.OK_STATUS) {
		  // Raise an error
		  error(generationstatus.getMessage());
			
		} else {
		System.out.println("Wrapper generation succedded");
		}
	
	}

	/**
	 * Returns the generator's status, or CANCEL_STATUS when regeneration is disabled or the
	 * generator throws.
	 */
	private IStatus generate(final IProject project) {
		
		// One-element array so the anonymous classes below can set the result. It is an error
		// status when the release is neither 2.1 nor 3.x.
		final IStatus[] generationStatus = new IStatus[1];
		
		try {
			
			final TargetParameters tp = new TargetParameters();
			
			// The project's model is loaded before any project property is read or the builder
			// runs.
			loadAutosarProject(project, monitor);
			
			tp.setProject(project);
			tp.setValidateModel(false);
			tp.setTargetType(TargetTypeEnum.Automatic);
			tp.setRtrtEnable(false);
			tp.setLogEnable(true);
			tp.setLogDirectory(this.logDirectory);
			tp.setDefaultFileName("ASim_#component#");
			tp.setScenarioCMatrix(this.scenarioCMatrix);
			tp.setScenarioCMap(scenariosMap2String(this.scenarioCMap));
			tp.setScenarioIsnMatrix(this.scenarioIsnMatrix);
			tp.setScenarioIsnMap(scenariosMap2String(this.scenarioIsnMap));
			
			// This returns before the build and the generation, but the finally block still
			// re-enables the workspace listeners.
			if("true".equals(FileManagement.getProperty(project, "DISABLE_REGENERATION")))
			{
				SystemUtil.out.println("\"Disable Regeneration\" option is checked, the model will not be regenerated even if needed. It will only be executed.");
				return Status.CANCEL_STATUS;
			}
			
			// The 11 below is the length of "#component#". For a component path "/Pkg/Comp", the
			// default name becomes the text before the placeholder followed by "Comp" and the text
			// after it.
			if(tp.getDefaultFileName().contains("#component#")) {
				String prefix = tp.getDefaultFileName().substring(0, tp.getDefaultFileName().indexOf("#component#"));
				String suffix = tp.getDefaultFileName().substring(tp.getDefaultFileName().indexOf("#component#") + 11);
				String componentName = FileManagement.getProperty(project, "SIMULATED_COMPONENT_SHORTNAME");
				String shortname = componentName.substring(componentName.lastIndexOf("/") + 1, componentName.length());
				tp.setDefaultFileName(prefix + shortname + suffix);
			}
			
			FileManagement.eINSTANCE.convertToPortablePath(tp.getLogDirectory());
			
			// The log directory gets a trailing "/", so a file name can be appended to it
			// directly.
			if(!tp.getLogDirectory().isEmpty() && !tp.getLogDirectory().endsWith("/")) {
				tp.setLogDirectory(tp.getLogDirectory().concat("/"));
			}
				
			// Build in order to get the last modifications
			for(ICommand command :project.getDescription().getBuildSpec()){
				if("com.calveria.ab.asim.asimWrapperBuilder".equals(command.getBuilderName())){
					project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, "com.calveria.ab.asim.asimWrapperBuilder", command.getArguments(), monitor);
				}
			}
			
			// Disable the broken workspace listeners during the generation
			Util.disableBrokenWorkspaceListeners();
			ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
				
				public void run(IProgressMonitor monitor) throws CoreException {
					// The dispatch runs inside a read-write code block bound to the project's
					// model object.
					new CodeBlock.ReturnVoid(ARPackageUtil.pickEObject(project)) {
						public void block() {
							try {
								AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil.getAutosarRelease(project);
								// Only AUTOSAR 2.1 and 3.x are handled. Any other release is
								// reported as an error.
								if (autosarRelease.equals(Autosar21ReleaseDescriptor.INSTANCE)) { // AUTOSAR 2.1 models
									generationStatus[0] = new core.autosar21.GenerateWrapper(tp).runInWorkspace(monitor);
								} else if (autosarRelease.equals(Autosar3xReleaseDescriptor.INSTANCE)) {  // AUTOSAR 3.x models
									generationStatus[0] = new core.autosar30.GenerateWrapper(tp).runInWorkspace(monitor);
								} else {
									generationStatus[0] = Status.error("Wrapper generation supports only AUTOSAR 2.1 and 3.x projects");
								}
							}
							catch (Exception e) {
								// Any failure in the generator is reported and mapped to
								// CANCEL_STATUS rather than being propagated out of the workspace
								// operation.
								generationStatus [0] = Status.CANCEL_STATUS;
								GenerateWrapper.error(e);
							}
						}	
						
					}.execRW("ASim generation");
				}
			}, monitor);
			
		} catch (CoreException e) {
			error(e);
		}
		finally {
			Util.enableBrokenWorkspaceListeners();
		}
		
		return generationStatus [0];
		
	}

	/*
	 * Loads the AUTOSAR model of the specified project.
	 */
	protected static void loadAutosarProject(IProject aatPrj, IProgressMonitor monitor) throws CoreException {
		
		monitor.setTaskName("Loading project "+aatPrj.getName());
		ModelLoadManager.INSTANCE.loadProject(aatPrj, true, false, monitor);
		
	}
	
	private void printArgument() {

		String date = SystemUtil.eINSTANCE.date("yyyy.MM.dd hh:mm:ss");
		System.out.println("\n***** " + date + " - ASim - Generation of Wrapper for project " + this.projectDirectory + " *****\n");	
		System.out.println("******************************************************");

		if(this.logDirectory != null) {
			System.out.println("Log directory: " + this.logDirectory);
			System.out.println("******************************************************");
		}

		System.out.println("\"C\" Scenaros:");
		printScenarioMap(scenarioCMatrix, scenarioCMap);

		System.out.println("\"Isn\" Scenarios:");
		printScenarioMap(scenarioIsnMatrix, scenarioIsnMap);
		System.out.flush();
	}

	private void checkPathExist() {

		if (this.scenarioCMap != null) {
			for( String scen : this.scenarioCMap.values()) {
				if(!new File(scen).exists()) {
					error("scenario \"" + scen + "\" does  not exist");
				}
			}
		}

		if (this.scenarioIsnMap != null) {
			for( String scen : this.scenarioIsnMap.values()) {
				if(!new File(scen).exists()) {
					error("scenario \"" + scen + "\" does  not exist");
				}
			}
		}

	}

	/**
	 * Only the project name and the log directory are converted; the scenario paths were already
	 * made portable during extraction.
	 */
	private void transformPath2Unix() {
		// Convert path to Unix.
		this.projectDirectory = FileManagement.eINSTANCE.convertToPortablePath(this.projectDirectory);
		if (this.logDirectory != null) {
			this.logDirectory = FileManagement.eINSTANCE.convertToPortablePath(this.logDirectory);
		}
	}

	/**
	 * Builds "key>path;" pairs, e.g. {a=/x/a.c} gives "a>/x/a.c;". Their order follows the HashMap
	 * iteration order, and a null map yields "".
	 */
	private String scenariosMap2String(Map<String, String> map) {
		if (map == null) {
			return "";
		}
		String scenarioMap = new String();
		for (String key : map.keySet()) {
			scenarioMap +=key + ">" + map.get(key) + ";";
		}
		return scenarioMap;
	}

	/**
	 * For each scenario kind, the explicit matrix and the one-per-series list are mutually
	 * exclusive. Either source ends up as a full-path matrix that is then split into the
	 * short-name matrix and the path map.
	 */
	private void getInputParameters() {

		this.projectDirectory = arg("project", true);
		this.logDirectory = arg("logDir", false);

		// Get scenario matrix given by the user, or build it from the
		// scenario files given one per serie
		String scenarioCPathMatrix = arg("scenarioCMatrix", false);
		String[] oneCScenPerSerie = args("oneCScenPerSerie", false);
		if (scenarioCPathMatrix != null && !scenarioCPathMatrix.isEmpty() && oneCScenPerSerie != null && oneCScenPerSerie.length != 0) {
			error("\"scenarioCMatrix\" argument and \"oneCScenPerSerie\" argument are used together. You cannot mix these arguments");
		}
		// Each found file becomes its own series. For example, files p1 and p2 give "{{p1},
		// {p2}}".
		if (oneCScenPerSerie.length!= 0) {
			List<String> scenarios = getScenarios(Arrays.asList(oneCScenPerSerie), "c");
			scenarioCPathMatrix = "{";
			boolean first = true;
			for (String scenario : scenarios) {
				if (first) {
					first = false;
				} else {
					scenarioCPathMatrix += ", ";
				}
				scenarioCPathMatrix += "{" + scenario + "}";
			}
			scenarioCPathMatrix += "}";
		}

		this.scenarioCMatrix = extractScenarioMatrix(scenarioCPathMatrix);
		this.scenarioCMap = extractScenarioMap(scenarioCPathMatrix);

		// Get scenario matrix given by the user, or build it from the
		// scenario files given one per serie
		String scenarioIsnPathMatrix = arg("scenarioIsnMatrix", false);
		String[] oneIsnScenPerSerie = args("oneIsnScenPerSerie", false);
		if (scenarioIsnPathMatrix != null && !scenarioIsnPathMatrix.isEmpty() && oneIsnScenPerSerie != null && oneIsnScenPerSerie.length != 0) {
			error("\"scenarioIsnMatrix\" argument and \"oneIsnScenPerSerie\" argument are used together. You cannot mix these arguments");
		}
		if (oneIsnScenPerSerie.length!= 0) {
			List<String> scenarios = getScenarios(Arrays.asList(oneIsnScenPerSerie), "isn");
			scenarioIsnPathMatrix = "{";
			boolean first = true;
			for (String scenario : scenarios) {
				if (first) {
					first = false;
				} else {
					scenarioIsnPathMatrix += ", ";
				}
				scenarioIsnPathMatrix += "{" + scenario + "}";
			}
			scenarioIsnPathMatrix += "}";
		}
		this.scenarioIsnMatrix = extractScenarioMatrix(scenarioIsnPathMatrix);
		this.scenarioIsnMap = extractScenarioMap(scenarioIsnPathMatrix);

		// At least one scenario of either kind is required.
		if (this.scenarioCMatrix.isEmpty() && this.scenarioIsnMatrix.isEmpty() && oneCScenPerSerie.length == 0 && oneIsnScenPerSerie.length == 0 ) {
			error("No scenario has been found, you must specify at least 1 \"C\" scenario or 1 \"Isn\" scenario.");
		}
	}

	/**
	 * Directories are walked recursively and their children are checked in turn. Missing paths are
	 * dropped silently, and plain files are kept only when their name ends with validExtension.
	 */
	private List<String> getScenarios(List<String> files, final String validExtension) {
		List<String> extracted = new ArrayList<String>();
		for (String fileName : files) {
			File file = new File(fileName);
			if(file.exists()) {
				if(file.isDirectory()) {
					String[] fileArray = file.list();
					List<String> children = new ArrayList<String>();
					for (int i = 0; i < fileArray.length; i++) {
						children.add(fileName + File.separator + fileArray[i]);
					}
					extracted.addAll(getScenarios(children, validExtension));
				} else {
					if (fileName.endsWith(validExtension)) {
						extracted.add(fileName);
					}
				}
			}
		}
		return extracted;
	}

	private String extractScenarioMatrix(String scenarioFullPathMatrix) {

		if(scenarioFullPathMatrix == null) {
			return "";
		}

		String scenarioMatrix = "{";
		boolean firstI = true;

		// The split is on "{{", "},{" and "}}", with spaces allowed around them. "{{a.c, b.c},
		// {c.c}}" gives ["", "a.c, b.c", "c.c"]: the leading "{{" leaves an empty first element,
		// and the trailing empty string is dropped.
		String[] scenarioListRegex = scenarioFullPathMatrix.split("\\s*(\\{\\s*\\{|\\}\\s*,\\s*\\{|\\}\\s*\\})\\s*");

		if(scenarioListRegex.length < 1) {
			return "";
		} else if(scenarioListRegex.length == 1) {
			String scenarioFullPath = scenarioListRegex[0];
			scenarioFullPath = FileManagement.eINSTANCE.convertToPortablePath(scenarioFullPath);
			String shortname = scenarioFullPath.substring(scenarioFullPath.lastIndexOf("/") + 1);
			if (!shortname.contains(".")) {
				error("Extension of scenario " + scenarioFullPath + " is missing");
			}
			shortname = shortname.substring(0, shortname.lastIndexOf("."));
			scenarioMatrix = "{{" + shortname + "}}";	
		} else if(scenarioListRegex.length > 1) {
			// The loop starts at 1 to skip the empty element produced by the leading "{{". Each
			// element is a comma-separated series, and each path in it is reduced to its file name
			// without extension.
			for (int i = 1; i < scenarioListRegex.length; i++) {
				if(!firstI) {
					scenarioMatrix += ", ";
				} else {
					firstI = false;
				}
				scenarioMatrix += "{";
				String scenarioList = scenarioListRegex[i];
				boolean firstJ = true;

				String[] scenarioRegex = scenarioList.split("\\s*(,)\\s*");

				if(scenarioRegex.length > 0) {

					for (int j = 0; j < scenarioRegex.length; j++) {

						if(!firstJ) {
							scenarioMatrix += ", ";
						} else {
							firstJ = false;
						}

						String scenarioFullPath = scenarioRegex[j];
						scenarioFullPath = FileManagement.eINSTANCE.convertToPortablePath(scenarioFullPath);
						String shortname = scenarioFullPath.substring(scenarioFullPath.lastIndexOf("/") + 1);
						if (!shortname.contains(".")) {
							error("Extension of scenario " + scenarioFullPath + " is missing");
						}
						shortname = shortname.substring(0, shortname.lastIndexOf("."));
						scenarioMatrix += shortname;
					}	
				} else {
					return null;
				}
				scenarioMatrix += "}";
			}
			scenarioMatrix += "}";
		}

		return scenarioMatrix;
	} 

	/**
	 * This uses the same split as extractScenarioMatrix, but it collects short name to portable
	 * path pairs. When two paths share a short name, the later one overwrites the earlier.
	 */
	private Map<String, String> extractScenarioMap(String scenarioFullPathMatrix) {

		if(scenarioFullPathMatrix == null) {
			return new HashMap<String, String>();
		}

		Map<String, String> scenarioMap = new HashMap<String, String>();

		String[] scenarioListRegex = scenarioFullPathMatrix.split("\\s*(\\{\\s*\\{|\\}\\s*,\\s*\\{|\\}\\s*\\})\\s*");


		if(scenarioListRegex.length == 1) {
			String scenarioFullPath = scenarioListRegex[0];
			scenarioFullPath = FileManagement.eINSTANCE.convertToPortablePath(scenarioFullPath);
			String shortname = scenarioFullPath.substring(scenarioFullPath.lastIndexOf("/") + 1);
			if (!shortname.contains(".")) {
				error("Extension of scenario " + scenarioFullPath + " is missing");
			}
			shortname = shortname.substring(0, shortname.lastIndexOf("."));
			scenarioMap.put(shortname, scenarioFullPath);
			return scenarioMap;	
		} else {

			for (int i = 1; i < scenarioListRegex.length; i++) {

				String scenarioList = scenarioListRegex[i];
				String[] scenarioRegex = scenarioList.split("\\s*(,)\\s*");

				for (int j = 0; j < scenarioRegex.length; j++) {
					String scenarioFullPath = FileManagement.eINSTANCE.convertToPortablePath(scenarioRegex[j]);
					String shortname = scenarioFullPath.substring(scenarioFullPath
							.lastIndexOf("/") + 1);
					if (!shortname.contains(".")) {
						error("Extension of scenario " + scenarioFullPath + " is missing");
					}
					shortname = shortname.substring(0, shortname.lastIndexOf("."));
					
					scenarioMap.put(shortname, scenarioFullPath);
				}
			}
			return scenarioMap;

		}
	} 

	/**
	 * This expects the short-name matrix, not the full paths. Each short name is looked up in the
	 * map to print its full path, and series are numbered from 1.
	 */
	private void printScenarioMap(String scenarioFullPathMatrix, Map<String, String> scenarioMap) {

		if(scenarioFullPathMatrix == null || "{}".equals(scenarioFullPathMatrix) || scenarioFullPathMatrix.isEmpty()) {
			return;
		}

		String scenarioList;
		String[] scenarioRegex;

		String[] scenarioListRegex = scenarioFullPathMatrix.split("\\s*(\\{\\s*\\{|\\}\\s*,\\s*\\{|\\}\\s*\\})\\s*");

		if(scenarioListRegex.length == 1) { // one scenario, one serie
			System.out.println("\t--------- Serie 1 ---------");
			String scenarioFullPath = scenarioMap.get(scenarioListRegex[0]);
			System.out.println("\t\t Scenario: "+scenarioFullPath);
			System.out.println("\t--------------------------");
		} else { // more than one scenario, at least one serie


			for (int i = 1; i < scenarioListRegex.length; i++) {
				System.out.println("\t--------- Serie "+ i +" ---------");

				scenarioList = scenarioListRegex[i];
				scenarioRegex = scenarioList.split("\\s*(,)\\s*");

				for (int j = 0; j < scenarioRegex.length; j++) {					
					String scenario = scenarioRegex[j];
					String scenarioFullPath = scenarioMap.get(scenario);
					System.out.println("\t\t Scenario: "+ scenarioFullPath);
				}
				System.out.println("\t--------------------------");
			}
		}
	}

}
