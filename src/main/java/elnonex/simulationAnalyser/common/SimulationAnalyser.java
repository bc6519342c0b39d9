package elnonex.simulationAnalyser.common;

import zenrerix.ZenreRixFileParser;
import zenrerix.navigator.InfoCoverage;

import elnonex.view.common.ElnoNex;
import elnonex.view.common.ElnoNex.TreeObject;

import com.calveria.ab.asim.ui.Activator;

import core.common.asimDocumentGeneration.TestDescription;
import core.common.asimDocumentGeneration.TestDescription.TestState;
import core.common.asimDocumentGeneration.TestDescription.TestSuite;
import core.common.asimDocumentGeneration.TestDescription.TestSuite.TestCase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class SimulationAnalyser {

	private ElnoNex elnoNex;

	private static final Pattern generalCheckPattern = Pattern.compile("^([0-9\\.]+)[ :\t*]*Check[\\s]*(.+) - ([ A-Z_]+) - Scenario:(.+)\\|([0-9]+)"); // $1 is the timestamp (elapsed time of simulation) - $2 comment - $3 state - $4 scenario path - $5 line of check in scenario
	private static final Pattern detailsOfCheckPattern = Pattern.compile("^(\\S+) - [\\s a-zA-Z0-9_]+: ([a-zA-Z0-9_.\\- ]+) ([!<>=\\-]+) [\\s a-zA-Z0-9_]+: ([a-zA-Z0-9_.\\- ]+)"); // $1 is the data name - $2 controlled value - $3 comparator - $4 required value
	private static final Pattern warningPattern = Pattern.compile("^#WARNING: ([0-9\\.]+)[ :\t*]*([\\s a-zA-Z0-9_: -?]+)$"); // $1 is the timestamp - $2 comment

	private ZenreRixFileParser zenreRixFileParser = new ZenreRixFileParser();

	public SimulationAnalyser(ElnoNex elnoNex) {
		this.elnoNex = elnoNex;
	}

	/**
	 * Schedules the analysis as an Eclipse Job so the caller is not blocked; this method returns
	 * as soon as the job is queued.
	 */
	public void analyseReport(final File report, final boolean dynamicAnalyse) {
		Job startSimuJob = new Job("Simulation results analysis") {

			@Override
			protected IStatus run(final IProgressMonitor monitor) {

				analyseReportJobWithAutoRefresh(report, dynamicAnalyse);

				return Status.OK_STATUS;
			}

		};
		startSimuJob.schedule();
	}

	/**
	 * Call the method analyseReportJob(report) or dynamicAnalyseReportJob(report) and auto-refresh the Test Explorer tree during the analyse
	 */
	private void analyseReportJobWithAutoRefresh(File report, boolean dynamicAnalyse){

		// Refreshes the tree every 200 ms while the report is analysed. It is a daemon so it never
		// keeps the JVM alive, and it runs until the finally block sets stop.
		class AutoRefresh extends Thread {
			public volatile boolean stop = false;
			public AutoRefresh() {
				// Auto refresh
				super("AutoRefresh");
				setDaemon(true);
			}

			@Override
			public void run() {
				while (!stop) {
					try {
						Thread.sleep(200);
						elnoNex.refreshTree();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}

		AutoRefresh autoRefresh = new AutoRefresh();
		try {

			// Must be set before reading starts, because every reading loop aborts as soon as
			// isAnalyseRunning() turns false.
			elnoNex.setAnalyseIsRunning(true);
			autoRefresh.start();

			if(!dynamicAnalyse)
				analyseReportJob(report);

			else
				dynamicAnalyseReportJob(report);

		} finally {
			elnoNex.setAnalyseIsRunning(false);
			autoRefresh.stop = true;
			// One last refresh after the refresher is told to stop, so results added during its
			// final sleep still appear.
			elnoNex.refreshTree();
		}
	}

	/**
	 * Read the history of simulation at the same time it's being run to get the scenario results immediately
	 */
	public void dynamicAnalyseReportJob(final File report){

		elnoNex.eraseAllTestSuite();
		TestDescription testDescription = elnoNex.getTestDescription();
		testDescription.setReportFileLocation(report.getAbsolutePath());

		IProject[] projects;
		TestSuite ts;
		ElnoNex.TreeObject suiteNode;
		double elapsedTime = 0;

		try {
			// Wait for report file creation
			while(elnoNex.isSimulationRunning() && !report.exists()) {
				if (!elnoNex.isAnalyseRunning()) {
					return;	// If analyse is stopped, we abort the method
				}
				Thread.sleep(500);
			}

			if(report.exists()){
				List<Thread> childThreads = new ArrayList<Thread>();

				FileReader fileReader = new FileReader(report);
				BufferedReader buff = new BufferedReader(fileReader);
				StringBuilder partialLine = new StringBuilder();
				String line = readLine(buff, partialLine);
				String projectToken = "<project>";
				String logToken = "<log>";
				String timeToken = "<elapsedTime>";
				String scenarioCToken = "<scenarioC>";
				String scenarioISNToken = "<scenarioISN>";
				String logFilename;
				String elapsedTimeStr;
				String projectLocation;
				List<String> logFiles = new ArrayList<String>();

				// Read the first line
				// Read until end of file
				while(elnoNex.isSimulationRunning() || (!elnoNex.isSimulationRunning() && line != null)){
					if (!elnoNex.isAnalyseRunning()) {
						return;	// If analyse is stopped, we abort the method
					}

					if(line != null){
						if(line.startsWith(logToken)){
							logFilename = line.substring(logToken.length());
							// If it's the first <log> token in xml Simu File
							if(!logFiles.contains(logFilename)){
								logFiles.add(logFilename);
								// Add test suite to test description
								ts = testDescription.addTestSuite(new Path(logFilename));
								suiteNode = elnoNex.addTestSuiteToTree(ts);

								// Analyse the logFile contents in a separated thread
								childThreads.add(dynamicAnalyseLogThread(logFilename, suiteNode, ts));
							}
						}

						else if(line.startsWith(timeToken)){
							elapsedTimeStr = line.substring(timeToken.length());
							if(elapsedTimeStr != null){
								// Several <elapsedTime> lines are summed, so the displayed time is
								// the total of all of them.
								elapsedTime += Double.valueOf(elapsedTimeStr);
							}

							// Truncates to two decimals: 12.3456 gives (int)1234.56 = 1234, so
							// 12.34 is shown.
							elnoNex.setElapsedTime("Elapsed time: " + (((int)(elapsedTime*100))/100.0) + " seconds");
						}

						else if(line.startsWith(scenarioCToken)){
							elnoNex.addScenariosList(line.substring(scenarioCToken.length()));
						}

						else if(line.startsWith(scenarioISNToken)){
							elnoNex.addScenariosList(line.substring(scenarioISNToken.length()));
						}

						else if(line.startsWith(projectToken)){
							projectLocation = line.substring(projectToken.length());

							projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
							for (IProject project : projects) {
								// The project is matched by exact equality of its portable
								// location string. If several match, the last one wins; if none
								// match, the current project is kept.
								if(projectLocation.equals(project.getLocation().toPortableString())){
									elnoNex.setProject(project);
								}
							}
						}
					}else{
						// Wait for new line in report file
						Thread.sleep(500);
					}
					line = readLine(buff, partialLine);
				}

				// Wait until all log file threads are finished
				while(!childThreads.isEmpty()){
					for(int threadIndex=0; threadIndex<childThreads.size(); threadIndex++){
						Thread thread = childThreads.get(threadIndex);
						if(!thread.isAlive()){
							childThreads.remove(thread);
						}
					}
					Thread.sleep(500);
				}

			}

			// Also shown when the report never appeared, in which case the time is 0.0.
			elnoNex.setElapsedTime("Finished after " + (((int)(elapsedTime*100))/100.0) + " seconds");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The next line of a report that the simulator may still be writing, without its line break.
	 * While the simulation runs, a line counts only once its line break is written: until then this
	 * gives null and keeps the characters read so far in partialLine.
	 */
	private String readLine(BufferedReader reader, StringBuilder partialLine) throws IOException {
		int c;
		while ((c = reader.read()) != -1 && c != '\n') {
			partialLine.append((char) c);
		}
		if (c == -1 && (elnoNex.isSimulationRunning() || partialLine.length() == 0)) {
			return null;
		}
		String line = partialLine.toString().replaceFirst("\r$", "");
		partialLine.setLength(0);
		return line;
	}

	/**
	 * Read the LogFile at the same time it's being run to get the scenario results immediately
	 * @param logFilename The filename of the current analysed log
	 * @param treeObjectSuite The tree node of the Test Suite being analysed
	 * @param testSuite The Test Suite being analysed
	 * @return The Thread created to analyse the LogFile in real time
	 */
	private Thread dynamicAnalyseLogThread(final String logFilename, final TreeObject treeObjectSuite, final TestSuite testSuite){
		// Reads raw 1024-char chunks because the file is still growing. An incomplete last line
		// stays in strBuffer until its newline arrives.
		Thread thread = new Thread("Analyse log: "+logFilename){
			@Override
			public void run() {
				try {
					File logFile = new File(logFilename);

					// If file not created yet, wait for
					while(elnoNex.isSimulationRunning() && !logFile.exists()) {
						if (!elnoNex.isAnalyseRunning()) {
							return;	// If analyse is stopped, we abort the method
						}
						Thread.sleep(500);
					}

					int lineNumber = 0;
					String strBuffer = "";
					FileReader fileReader = new FileReader(logFile);
					char[] charBuffer = new char[1024];
					int nbRead = fileReader.read(charBuffer);

					// While simulation is running or if this is the end of simulation and all the file isn't read
					while(elnoNex.isSimulationRunning() || (!elnoNex.isSimulationRunning() && nbRead != -1)){
						if (!elnoNex.isAnalyseRunning()) {
							return;	// If analyse is stopped, we abort the method
						}

						if(nbRead != -1){
							// Add the new content to the buffer
							strBuffer += String.valueOf(charBuffer, 0, nbRead);

							// Read line by line
							int index;
							while((index = strBuffer.indexOf("\n")) >= 0){
								String line = strBuffer.substring(0, index);

								// Remove this line of the buffer
								if(index <= strBuffer.length())
									strBuffer = strBuffer.substring(index+1);
								else
									strBuffer = "";

								// Analyse error and warning
								if(line.contains("ERROR") || line.contains("WARNING") || line.contains("Check")){
									addTestCase(lineNumber, treeObjectSuite, testSuite, line);
								}

								else if(line.contains("Simulation is finished")){
									// Simulation is finished
									return;
								}

								// Lines are counted from 0, the same as in analyseLogLines, so
								// both modes give identical line numbers.
								lineNumber++;
							}

						}
						else {
							// Wait for next update of the log file
							Thread.sleep(500);
						}
						nbRead = fileReader.read(charBuffer);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		thread.start();
		return thread;
	}

	private void analyseReportJob(final File report) {

		if (!report.exists()) {
			elnoNex.showError("Enable to open file " + report.getAbsolutePath());
		} else {
			elnoNex.eraseAllTestSuite();
			TestDescription testDescription = elnoNex.getTestDescription();
			testDescription.setReportFileLocation(report.getAbsolutePath());

			List<IPath> listLog = getLogs(report);
			List<String> listScenarios = getScenarios(report);
			List<IPath> listCoverage = getCoverageFiles(report);
			elnoNex.setScenariosList(listScenarios);

			// If no project matches, the project and the ZenreRix view are left unchanged.
			String projectLocation = getProject(report);
			IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			for (IProject project : projects) {
				if(projectLocation.equals(project.getLocation().toPortableString())){
					elnoNex.setProject(project);
					resetZenreRixView(project);
				}
			}

			for (IPath log : listLog) {
				if (!elnoNex.isAnalyseRunning()) {
					return;	// If analyse is stopped, we abort the method
				}
				TestSuite ts = testDescription.addTestSuite(log);
				TreeObject suiteNode = elnoNex.addTestSuiteToTree(ts);
				analyseLogLines(log, suiteNode, ts);
			}

			// Display ASimCoverage view at the end of analyse (all results file are loaded)
			if(!listCoverage.isEmpty()) {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				for(IPath coverage: listCoverage) {
					IFile zenrerixFile = workspace.getRoot().getFileForLocation(coverage);
					zenreRixFileParser.parse(zenrerixFile);
				}
			}

		}

	}

	private void resetZenreRixView(final IProject project){
		Display display = Activator.getDefault().getWorkbench()
				.getDisplay();

		if (display != null && !display.isDisposed()) {

			// syncExec runs on the UI thread and blocks this job until the reset is done. It is
			// skipped when there is no usable display.
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					// Reset project properties
					try {
						Map<QualifiedName, String> persistentProperties = project.getPersistentProperties();

						for (QualifiedName qn : persistentProperties.keySet()) {
							// Only these two property names are cleared; other persistent
							// properties are kept.
							if(InfoCoverage.PERCENT_PROPERTY.equals(qn.getLocalName()) || InfoCoverage.TOTAL_LINE_PROPERTY.equals(qn.getLocalName()))
								project.setPersistentProperty(qn, null);
						}


						InfoCoverage.eInstance.cleanInfos();

						project.accept(new MarkersCleanVisitor());

					} catch (CoreException e) {
						e.printStackTrace();
					}

					return;
				}
			});
		}

	}

	class MarkersCleanVisitor implements IResourceVisitor {
		/**
		 * Returns true so every child resource is visited too. .c/.cpp files lose their coverage
		 * markers and .gcda files are deleted.
		 */
		public boolean visit(IResource resource) {
			if (resource instanceof IFile) {
				try {
					String name = ((IFile) resource).getName();
					if (name.endsWith(".c") || name.endsWith(".cpp")) { // .c or
																		// .cpp
																		// file
						ZenreRixFileParser.deleteMarkers((IFile) resource);
					} else if(name.endsWith(".gcda")){ // .gcda file
						resource.delete(IFile.FORCE, null);
					}
				} catch (CoreException e) {
					e.printStackTrace();
				}
			}
			return true;

		}
	}


	/**
	 * Each helper reopens and scans the whole report file for its own tag.
	 */
	private List<IPath> getLogs(File simuFile) {
		List<IPath> listLog = new ArrayList<IPath>();
		try {
			FileReader fileReader = new FileReader(simuFile);
			BufferedReader buff = new BufferedReader(fileReader);
			String line = buff.readLine();
			String type;
			Double elapsedTime = 0.0;
			String elapsedTimeStr;
			// The tag and its value must fill the rest of the line. A value containing any
			// character outside this class is not matched, so that line is ignored.
			Pattern pattern = Pattern.compile("<([\\w]+)>[ \t]*([/\\\\\\.\\-a-zA-Z0-9_: éèà']+)$"); // $1 is the tag - $2 is the tag value
			Matcher matcher;

			while (line != null) {
				matcher = pattern.matcher(line);
				while (matcher.find()) {
					type = matcher.group(1);
					if ("log".equals(type)){
						listLog.add(new Path(matcher.group(2)));
					}
					else if ("elapsedTime".equals(type)){
						elapsedTimeStr = matcher.group(2);
						if(elapsedTimeStr != null){
							elapsedTime += Double.valueOf(elapsedTimeStr);
						}

						// Updated for each tag, so the label grows while the file is read.
						elnoNex.setElapsedTime("Elapsed time: " + (((int)(elapsedTime*100))/100.0) + " seconds");

					}
				}

				line = buff.readLine();
			}

			elnoNex.setElapsedTime("Finished after " + (((int)(elapsedTime*100))/100.0) + " seconds");

			return listLog;
		} catch (Exception e) {
			elnoNex.showError("Error during Report File analysis.");
		}

		return listLog;
	}

	private String getProject(File simuFile) {
		try {
			FileReader fileReader = new FileReader(simuFile);
			BufferedReader buff = new BufferedReader(fileReader);
			String line = buff.readLine();
			String type;
			Pattern pattern = Pattern.compile("<([\\w]+)>[ \t]*([/\\\\\\.\\-a-zA-Z0-9_: éèà']+)$"); // $1 is the tag - $2 is the tag value
			Matcher matcher;

			while (line != null) {
				matcher = pattern.matcher(line);
				while (matcher.find()) {
					type = matcher.group(1);
					if ("project".equals(type))
						return matcher.group(2);
				}

				line = buff.readLine();
			}
		} catch (Exception e) {
			elnoNex.showError("Error during Simu File analysis.");
		}

		return "";
	}

	private List<String> getScenarios(File simuFile) {
		List<String> listScenarios = new ArrayList<String>();
		try {
			FileReader fileReader = new FileReader(simuFile);
			BufferedReader buff = new BufferedReader(fileReader);
			String line = buff.readLine();
			String type;
			Pattern pattern = Pattern.compile("<([\\w]+)>[ \t]*([/\\\\\\.\\-a-zA-Z0-9_: éèà']+)$"); // $1 is the tag - $2 is the tag value
			Matcher matcher;

			while (line != null) {
				matcher = pattern.matcher(line);
				while (matcher.find()) {
					type = matcher.group(1);
					if ("scenarioC".equals(type))
						listScenarios.add(matcher.group(2));
					else if ("scenarioISN".equals(type))
						listScenarios.add(matcher.group(2));
				}

				line = buff.readLine();
			}

			return listScenarios;
		} catch (Exception e) {
			elnoNex.showError("Error during Simu File analysis.");
		}

		return listScenarios;
	}

	private List<IPath> getCoverageFiles(File simuFile) {
		List<IPath> files = new ArrayList<IPath>();
		try {
			FileReader fileReader = new FileReader(simuFile);
			BufferedReader buff = new BufferedReader(fileReader);
			String line = buff.readLine();
			String type;
			Pattern pattern = Pattern.compile("<([\\w]+)>[ \t]*([/\\\\\\.\\-a-zA-Z0-9_: éèà']+)$"); // $1 is the tag - $2 is the tag value
			Matcher matcher;

			while (line != null) {
				matcher = pattern.matcher(line);
				while (matcher.find()) {
					type = matcher.group(1);
					if ("coverageFile".equals(type))
						files.add(new Path(matcher.group(2)));
				}

				line = buff.readLine();
			}

			return files;
		} catch (Exception e) {
			elnoNex.showError("Error during Simu File analysis.");
		}

		return files;
	}



	private void analyseLogLines(IPath logPath, TreeObject treeObjectSuite, TestSuite testSuite) {

		if (!elnoNex.isAnalyseRunning()) {
			return;		// If analyse is stopped, we abort the method
		}

		try {
			File logFile = logPath.toFile();
			if(!logFile.exists()) {
				elnoNex.showError("Enable to open file " + logPath);
				return;
			}
			BufferedReader fileReader = new BufferedReader(new FileReader(logFile));
			String line = null;
			int lineNumber = 0;

			while ((line = fileReader.readLine()) != null) {
				if (!elnoNex.isAnalyseRunning()) {
					return;		// If analyse is stopped, we abort the method
				}
				// A cheap substring filter; addTestCase still applies the exact patterns, and
				// lines that fail them add nothing.
				if(line.contains("ERROR") || line.contains("WARNING") || line.contains("Check")) {
					addTestCase(lineNumber, treeObjectSuite, testSuite, line);
				}
				lineNumber++;
			}

			fileReader.close();

		} catch (Exception e) {
			elnoNex.showError("Error during Log File analysis.");
		}

	}

	private void addTestCase(int lineNumber, TreeObject treeObjectSuite, TestSuite testSuite, String line) {

		Matcher generalMatcher = generalCheckPattern.matcher(line);
		if (generalMatcher.find()) {

			double timestamp = Double.valueOf(generalMatcher.group(1));
			// valueOf throws for a state that is not a TestState constant. The exception ends the
			// analysis of the current log.
			TestState testState = TestState.valueOf(generalMatcher.group(3));
			String scenPath = generalMatcher.group(4);
			// The scenario reports lines starting at 1 and the index here starts at 0: "|3" gives
			// 2.
			int scenLine = Integer.valueOf(generalMatcher.group(5)) - 1;	// Scenario sequence lines begin at 1
			String comment = generalMatcher.group(2);

			// A comment in the "data - label: value op label: value" form gives a detailed test
			// case. Any other comment is stored as plain text.
			Matcher detailsMatcher = detailsOfCheckPattern.matcher(comment);
			if(detailsMatcher.find()){

				String dataName = detailsMatcher.group(1);
				String controlledValue = detailsMatcher.group(2);
				String checkKind = detailsMatcher.group(3);
				String requiredValue = detailsMatcher.group(4);

				TestCase testCase = testSuite.addTestCase(timestamp, dataName, requiredValue, controlledValue, checkKind, testState, lineNumber, scenPath, scenLine, null);
				elnoNex.addTestCaseToTree(treeObjectSuite, testCase);
				return;

			}else{
				TestCase testCase = testSuite.addTestCase(timestamp, comment, testState, lineNumber);

				elnoNex.addTestCaseToTree(treeObjectSuite, testCase);
			}
		}
		// The check pattern needs a leading digit and this one needs "#WARNING:", so a line
		// matches at most one of them.
		Matcher warningMatcher = warningPattern.matcher(line);
		if (warningMatcher.find()) {

			double timestamp = Double.valueOf(warningMatcher.group(1));
			String comment = warningMatcher.group(2);
			// The value group may end with spaces, so it is trimmed before being stored.
			comment = comment.trim();

			TestCase testCase = testSuite.addTestCase(timestamp, comment, TestState.WARNING, lineNumber);

			elnoNex.addTestCaseToTree(treeObjectSuite, testCase);
		}
	}
}
