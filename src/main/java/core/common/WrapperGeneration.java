/*
 * Produces the C wrapper of a simulation project from its target parameters. generate first checks
 * that every scenario named in both matrices exists, then copies the run-time and writes one
 * include file per C scenario, removing those of scenarios dropped from the matrix. It turns the
 * scenario API folders into include paths and one compiled source, and finally assembles the
 * wrapper: prototypes, one array per serie, the serie table, the log, report, coverage and keyword
 * constants, and main. Serie numbers run across both matrices, C series first, so table entry i
 * always points at array i+1 and log path i.
 */
package core.common;

import com.calveria.ab.asim.Activator;

import core.common.projectCreation.SimulationProjectCreationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.ui.newui.CDTPropertyManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

import pelroTia.Messages;
import util.common.FileManagement;
import util.common.SystemUtil;
import util.common.TargetParameters;

/**
 * Writes the wrapper of a simulation project, <code>ASim_Wrapper.c</code> in
 * {@link TargetFiles#TARGET_FOLDER}, from the scenarios and log settings of a
 * {@link TargetParameters}: the series of the C scenario matrix, then those of the ISN scenario
 * matrix (<code>{{a, b}, {c}}</code>, short names found in the map
 * <code>name&gt;path;...</code>), each with its log file, the report file
 * ({@link FileManagement#getReportPath(IProject)}), the coverage files the run gives and
 * <code>main</code>, which hands over to the run-time. Each C scenario is compiled through a file
 * <code>ASim_Scenario_&lt;name&gt;.c</code> that includes it, and runs through its function
 * <code>ASim_Scenario_&lt;name&gt;</code>; the folder of its scenario API
 * (<code>ASim_ScenarioAPI.h</code>, the nearest one up from the scenario or from its link in the
 * workspace) becomes an include path and
 * the source of the API is compiled through the file <code>ASim_ScenarioAPI.c</code>.
 * ISN scenarios are read by the run-time when the simulation runs.
 * <p>
 * Log files: the log directory (the project folder when empty, relative to it otherwise) and
 * the default file name, with <code>.log</code> when it has no extension; when there are several
 * series, <code>_&lt;serie number&gt;</code> goes before the extension.
 */
public class WrapperGeneration {

	/** The simulated time between two steps of the component, in seconds. */
	public static final String STEP = "0.01";

	/** The header of the scenario API of a scenario project. */
	public static final String SCENARIO_API_HEADER = "ASim_ScenarioAPI.h";

	/** The source of the scenario API of a scenario project, beside its header. */
	public static final String SCENARIO_API_SOURCE = "ASim_ScenarioAPI.c";

	/**
	 * Matches only innermost braces: in "{{a, b}, {c}}" it finds "{a, b}" and "{c}", since the
	 * outer braces contain other braces; a bare "{x}" counts too and text outside braces is
	 * ignored.
	 */
	private static final Pattern SERIE_PATTERN = Pattern.compile("\\{([^{}]*)\\}");

	private WrapperGeneration() {
	}

	/**
	 * Parses a scenario matrix.
	 * @param matrix the matrix, e.g. <code>{{a, b}, {c}}</code>; may be empty or <code>null</code>
	 * @return the series, each a list of short names; empty series are left out
	 */
	public static List<List<String>> parseMatrix(String matrix) {
		List<List<String>> series = new ArrayList<List<String>>();
		if (matrix == null) {
			return series;
		}
		Matcher matcher = SERIE_PATTERN.matcher(matrix);
		while (matcher.find()) {
			List<String> serie = new ArrayList<String>();
			// Names are split on commas and trimmed: "{a,,b}" gives [a, b] and "{ }" gives an
			// empty serie, which is dropped; duplicates stay, so a name may appear twice in one
			// serie.
			for (String name : matcher.group(1).split(",")) {
				if (!name.trim().isEmpty()) {
					serie.add(name.trim());
				}
			}
			if (!serie.isEmpty()) {
				series.add(serie);
			}
		}
		return series;
	}

	/**
	 * Parses a scenario map.
	 * @param map the map, e.g. <code>a&gt;/path/a.c;b&gt;/path/b.c;</code>; may be empty or
	 *        <code>null</code>
	 * @return the paths by short name
	 */
	public static Map<String, String> parseMap(String map) {
		Map<String, String> paths = new LinkedHashMap<String, String>();
		if (map == null) {
			return paths;
		}
		for (String entry : map.split(";")) {
			// Only the first '>' separates, so a path may contain more; entries with no '>' or an
			// empty name, such as the empty one after a trailing ';', are skipped. A repeated name
			// takes the later path but keeps its first position.
			int separator = entry.indexOf('>');
			if (separator > 0) {
				paths.put(entry.substring(0, separator).trim(), entry.substring(separator + 1).trim());
			}
		}
		return paths;
	}

	/**
	 * Gives the log file of a serie.
	 * @param logDirectory the directory of the logs, absolute
	 * @param fileName the default file name, <code>#component#</code> already replaced
	 * @param serie the number of the serie, from 1
	 * @param serieCount the number of series
	 * @return the path of the log file
	 */
	public static String getLogPath(IPath logDirectory, String fileName, int serie, int serieCount) {
		// For example "run.txt" as serie 2 of 3 gives "run_2.txt", "run" as serie 1 of 1 gives
		// "run.log", and an empty name as serie 1 of 2 gives "ASim_1.log".
		String name = fileName.isEmpty() ? "ASim" : fileName;
		String extension = ".log";
		int dot = name.lastIndexOf('.');
		// A dot at position 0 is not an extension: ".x" stays the name and becomes ".x.log".
		if (dot > 0) {
			extension = name.substring(dot);
			name = name.substring(0, dot);
		}
		if (serieCount > 1) {
			name = name + "_" + serie;
		}
		return logDirectory.append(name + extension).toPortableString();
	}

	/**
	 * Generates the wrapper as the GenerateWrapper job of each release does: validates the model
	 * first when the target parameters ask it, then writes the wrapper, printing an error status on
	 * the error output.
	 * @param tp the target parameters
	 * @param validModel tells whether the model of a project is valid
	 * @param monitor the progress monitor
	 * @return {@link Status#OK_STATUS} itself on success, an error status otherwise
	 * @throws CoreException when a file cannot be written
	 */
	public static IStatus generate(TargetParameters tp, Predicate<IProject> validModel, IProgressMonitor monitor) throws CoreException {
		IProject project = tp.getProject();
		monitor.beginTask("Generation of the wrapper of " + project.getName(), 1);
		try {
			// The model of the project is that of the source projects it references.
			if (tp.isValidateModel() && !validModel.test(project)) {
				// Returned without printing, unlike a generation error below; the predicate is
				// only consulted when validation is asked for.
				return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "The model of project " + project.getName() + " is not valid");
			}
			// A CoreException from the overload escapes, and the finally still ends the monitor.
			IStatus status = generate(tp, monitor);
			if (!status.isOK()) {
				SystemUtil.err.println(status.getMessage());
			}
			return status;
		} finally {
			monitor.done();
		}
	}

	/**
	 * Writes the wrapper, the files of the C scenarios and the run-time.
	 * @param tp the target parameters
	 * @param monitor the progress monitor
	 * @return {@link Status#OK_STATUS}, or an error status naming a scenario that does not exist
	 * @throws CoreException when a file cannot be written
	 */
	public static IStatus generate(TargetParameters tp, IProgressMonitor monitor) throws CoreException {
		IProject project = tp.getProject();
		IFolder targetFolder = TargetFiles.getTargetFolder(project);
		Map<String, String> cMap = parseMap(tp.getScenarioCMap());
		Map<String, String> isnMap = parseMap(tp.getScenarioIsnMap());
		List<List<String>> cSeries = parseMatrix(tp.getScenarioCMatrix());
		List<List<String>> isnSeries = parseMatrix(tp.getScenarioIsnMatrix());
		for (List<String> serie : cSeries) {
			for (String name : serie) {
				// Every name is checked before anything is written, so a missing scenario leaves
				// the folder as the last generation left it; a name missing from the map is
				// reported by its short name, a missing file by its path.
				if (cMap.get(name) == null || !new File(cMap.get(name)).isFile()) {
					return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "scenario \"" + (cMap.get(name) != null ? cMap.get(name) : name) + "\" does  not exist");
				}
			}
		}
		for (List<String> serie : isnSeries) {
			for (String name : serie) {
				if (isnMap.get(name) == null || !new File(isnMap.get(name)).isFile()) {
					return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "scenario \"" + (isnMap.get(name) != null ? isnMap.get(name) : name) + "\" does  not exist");
				}
			}
		}

		// Besides copying the run-time, this creates the target folder when missing, which
		// members() below requires.
		TargetFiles.copyRuntime(project, monitor);

		// The files compiling the C scenarios: those of scenarios no longer run are removed.
		Set<String> cScenarios = new LinkedHashSet<String>();
		// Each C scenario is kept once, in first-seen order, so a scenario used in several series
		// gets one file and one prototype.
		for (List<String> serie : cSeries) {
			cScenarios.addAll(serie);
		}
		// Refreshed so files removed or added outside the workspace are listed.
		targetFolder.refreshLocal(IResource.DEPTH_ONE, monitor);
		for (IResource member : targetFolder.members()) {
			String name = member.getName();
			// The name between prefix and ".c" is kept only while it is still in a C serie:
			// "ASim_Scenario_a.c" stays only while "a" is; prefixed files with other extensions
			// are left alone.
			if (name.startsWith(TargetFiles.SCENARIO_FILE_PREFIX) && name.endsWith(".c")
					&& !cScenarios.contains(name.substring(TargetFiles.SCENARIO_FILE_PREFIX.length(), name.length() - 2))) {
				member.delete(true, monitor);
			}
		}
		Set<String> apiFolders = new LinkedHashSet<String>();
		for (String name : cScenarios) {
			// Checked above, so the map holds a path to an existing file.
			File scenario = new File(cMap.get(name)).getAbsoluteFile();
			// The short name is spliced verbatim into a file name here and into a C function name
			// below, so it must be a valid C identifier; the file holds only an #include of the
			// scenario's absolute path.
			TargetFiles.write(targetFolder.getFile(TargetFiles.SCENARIO_FILE_PREFIX + name + ".c"),
					"/* Generated by ASim: compiles the C scenario " + name + ". */\n#include \"" + cString(portable(scenario.getPath())) + "\"\n", monitor);
			// A scenario linked into a scenario project looks up from its link there first.
			List<File> starts = new ArrayList<File>();
			// Folders of every workspace file at this location are searched before the real
			// folder, so a scenario linked into a scenario project finds that project's header.
			for (IFile file : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(scenario.toURI())) {
				starts.add(file.getParent().getLocation().toFile());
			}
			starts.add(scenario.getParentFile());
			search: for (File start : starts) {
				// Walks up to the file system root; the first folder holding the header wins for
				// this scenario, and a scenario with none adds no folder.
				for (File folder = start; folder != null; folder = folder.getParentFile()) {
					if (new File(folder, SCENARIO_API_HEADER).isFile()) {
						// A set of portable paths, so scenarios of one project add its folder
						// once.
						apiFolders.add(portable(folder.getPath()));
						break search;
					}
				}
			}
		}
		// The scenario API that the C scenarios call is compiled once per scenario project.
		StringBuilder apiText = new StringBuilder("/* Generated by ASim: compiles the scenario API of the C scenarios. */\n");
		for (String folder : apiFolders) {
			// One #include per API folder: two scenario projects give two lines, each naming the
			// source beside that folder's header.
			apiText.append("#include \"").append(cString(folder + "/" + SCENARIO_API_SOURCE)).append("\"\n");
		}
		if (apiFolders.isEmpty()) {
			// With no API folders, a source left by an earlier generation is removed so it is no
			// longer compiled.
			if (targetFolder.getFile(SCENARIO_API_SOURCE).exists()) {
				targetFolder.getFile(SCENARIO_API_SOURCE).delete(true, monitor);
			}
		} else {
			TargetFiles.write(targetFolder.getFile(SCENARIO_API_SOURCE), apiText.toString(), monitor);
			ICProjectDescription description = CDTPropertyManager.getProjectDescription(project);
			List<String> includePaths = new ArrayList<String>(description.getIncludePaths());
			// Only missing folders are appended, existing order is kept, and the description is
			// set only when something was added.
			if (!includePaths.containsAll(apiFolders)) {
				for (String folder : apiFolders) {
					if (!includePaths.contains(folder)) {
						includePaths.add(folder);
					}
				}
				description.setIncludePaths(includePaths);
			}
		}

		// Log files
		IPath logDirectory = new Path(tp.getLogDirectory() == null ? "" : tp.getLogDirectory());
		// A relative directory, the empty one included, is resolved against the project: "" gives
		// the project folder and "logs" gives "<project>/logs"; an absolute one is used as it is.
		if (!logDirectory.isAbsolute()) {
			logDirectory = project.getLocation().append(logDirectory);
		}
		if (tp.isLogEnable()) {
			// Created only when logging is on; mkdirs does nothing when the directory exists.
			logDirectory.toFile().mkdirs();
		}
		String fileName = tp.getDefaultFileName() == null ? "" : tp.getDefaultFileName();
		// Both matrices count, so one C serie plus one ISN serie already gives log names with "_1"
		// and "_2".
		int serieCount = cSeries.size() + isnSeries.size();

		StringBuilder text = new StringBuilder();
		text.append("/* Generated by ASim: the wrapper that runs the series of scenarios of ").append(project.getName()).append(". */\n");
		text.append("#include \"ASim_Runtime.h\"\n\n");
		for (String name : cScenarios) {
			text.append("void ASim_Scenario_").append(name).append("(void);\n");
		}
		int number = 0;
		List<String> logPaths = new ArrayList<String>();
		for (List<String> serie : cSeries) {
			// With two C series and one ISN serie the arrays are ASim_Serie1 and ASim_Serie2 (C),
			// then ASim_Serie3 (ISN), and logPaths indexes 0 to 2 follow the same order.
			number++;
			text.append("\nstatic const ASim_Scenario ASim_Serie").append(number).append("[] = {\n");
			for (String name : serie) {
				// Each entry gives kind, short name, absolute path and the scenario's function;
				// ISN entries below get 0 in place of a function.
				text.append("\t{ ASIM_SCENARIO_C, \"").append(cString(name)).append("\", \"").append(cString(portable(new File(cMap.get(name)).getAbsolutePath())))
						.append("\", ASim_Scenario_").append(name).append(" },\n");
			}
			text.append("};\n");
			logPaths.add(getLogPath(logDirectory, fileName, number, serieCount));
		}
		for (List<String> serie : isnSeries) {
			number++;
			text.append("\nstatic const ASim_Scenario ASim_Serie").append(number).append("[] = {\n");
			for (String name : serie) {
				text.append("\t{ ASIM_SCENARIO_ISN, \"").append(cString(name)).append("\", \"").append(cString(portable(new File(isnMap.get(name)).getAbsolutePath())))
						.append("\", 0 },\n");
			}
			text.append("};\n");
			logPaths.add(getLogPath(logDirectory, fileName, number, serieCount));
		}
		text.append("\nconst ASim_Serie ASim_Series[] = {\n");
		for (int i = 0; i < serieCount; i++) {
			// The first cSeries.size() entries are C series: with two C series and one ISN serie,
			// i = 2 reads isnSeries.get(0).
			int size = i < cSeries.size() ? cSeries.get(i).size() : isnSeries.get(i - cSeries.size()).size();
			text.append("\t{ \"").append(cString(logPaths.get(i))).append("\", ").append(size).append(", ASim_Serie").append(i + 1).append(" },\n");
		}
		// The zero entry ends the table besides ASim_SerieCount; with no series at all the table
		// holds only it and the count is 0.
		text.append("\t{ 0, 0, 0 }\n};\n");
		text.append("const int ASim_SerieCount = ").append(serieCount).append(";\n\n");
		text.append("const char *const ASim_ReportPath = \"").append(cString(FileManagement.eINSTANCE.getReportPath(project).toPortableString())).append("\";\n");
		text.append("const char *const ASim_ProjectLocation = \"").append(cString(project.getLocation().toPortableString())).append("\";\n");
		// Always serie 1 of 1, so the interactive log never carries a number: an empty default
		// name gives "ASim.log".
		text.append("const char *const ASim_InteractiveLogPath = \"").append(cString(getLogPath(logDirectory, fileName, 1, 1))).append("\";\n");
		text.append("const int ASim_LogEnable = ").append(tp.isLogEnable() ? 1 : 0).append(";\n");
		// Read at generation time and compiled into the target, so changing the property takes
		// effect only after the wrapper is regenerated; the same holds for coverage below.
		text.append("const int ASim_Profiling = ").append("true".equals(FileManagement.getProperty(project, "ENABLE_PROFILING")) ? 1 : 0).append(";\n");
		text.append("const double ASim_Step = ").append(STEP).append(";\n\n");
		// With coverage off the list is empty, so the array holds only the terminating 0 and the
		// count is 0.
		List<String> coverageFiles = "true".equals(FileManagement.getProperty(project, "ENABLE_COVERAGE")) ? findCoverageFiles(project) : new ArrayList<String>();
		text.append("const char *const ASim_CoverageFiles[] = {\n");
		for (String coverageFile : coverageFiles) {
			text.append("\t\"").append(cString(coverageFile)).append("\",\n");
		}
		text.append("\t0\n};\n");
		text.append("const int ASim_CoverageFileCount = ").append(coverageFiles.size()).append(";\n\n");
		// The declared size 9 matches the nine strings appended; adding a keyword means changing
		// both.
		text.append("const char *const ASim_IsnKeywords[9] = { \"").append(cString(Messages.IsnCompletionProcessor_setCommand)).append("\", \"")
				.append(cString(Messages.IsnCompletionProcessor_runtoCommand)).append("\", \"")
				.append(cString(Messages.IsnCompletionProcessor_runduringCommand)).append("\", \"")
				.append(cString(Messages.IsnCompletionProcessor_pauseCommand)).append("\", \"")
				.append(cString(Messages.IsnCompletionProcessor_checkCommand)).append("\", \"")
				.append(cString(Messages.IsnCompletionProcessor_terminateCommand)).append("\", \"")
				.append(cString(Messages.IsnCompletionProcessor_printLogCommand)).append("\", \"")
				.append(cString(Messages.IsnCompletionProcessor_printConsoleCommand)).append("\", \"")
				.append(cString(Messages.IsnFileValidator_commentCommand)).append("\" };\n\n");
		// main only forwards its arguments to the run-time.
		text.append("int main(int argc, char **argv)\n{\n\treturn ASim_Main(argc, argv);\n}\n");
		// Written through write, so an unchanged wrapper is not compiled again.
		TargetFiles.write(targetFolder.getFile(TargetFiles.WRAPPER_FILE), text.toString(), monitor);
		return Status.OK_STATUS;
	}

	/**
	 * @param project a simulation project
	 * @return the <code>.gcov</code> files that the coverage of the C files under
	 *         <code>SWC_Sources</code> gives: <code>Debug/SWC_Sources/a.gcov</code> for
	 *         <code>SWC_Sources/a.c</code>
	 * @throws CoreException when the folder cannot be visited
	 */
	private static List<String> findCoverageFiles(final IProject project) throws CoreException {
		final List<String> files = new ArrayList<String>();
		IFolder sources = project.getFolder(SimulationProjectCreationManager.SWC_SOURCES_FOLDER);
		if (sources.exists()) {
			// The visitor returns true, so every folder under the sources is descended into.
			sources.accept(new IResourceVisitor() {
				public boolean visit(IResource resource) {
					if (resource.getType() == IResource.FILE && "c".equals(resource.getFileExtension())) {
						// The project-relative path is kept under "Debug": "SWC_Sources/x/a.c"
						// gives "<project>/Debug/SWC_Sources/x/a.gcov".
						files.add(project.getLocation().append("Debug").append(resource.getProjectRelativePath().removeFileExtension().addFileExtension("gcov")).toPortableString());
					}
					return true;
				}
			});
		}
		return files;
	}

	private static String portable(String path) {
		// Every path put into generated C goes through this helper before cString.
		return FileManagement.eINSTANCE.convertToPortablePath(path);
	}

	/**
	 * @return the text as the content of a C string literal
	 */
	private static String cString(String text) {
		// Backslashes are doubled before quotes are escaped, otherwise the backslash added before
		// a quote would be doubled too: "C:\a" gives "C:\\a" and a"b gives a\"b.
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
