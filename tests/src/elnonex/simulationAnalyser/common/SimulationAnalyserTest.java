/*
 * Writes a log and an ASim.report into a temporary folder, opens the ElnoNex view, and runs its
 * SimulationAnalyser over them in three ways. The file analysis runs as a job; the test waits for
 * it through a job listener and expects every log line to count. The dynamic analysis is called
 * directly on this thread, with the test setting the view's running flags around each call, and
 * stops reading the log at "Simulation is finished". The last pass writes one report line in two
 * pieces from another thread. It ends only after that thread clears the simulation flag.
 */
package elnonex.simulationAnalyser.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import core.common.asimDocumentGeneration.TestDescription;
import core.common.asimDocumentGeneration.TestDescription.TestState;
import core.common.asimDocumentGeneration.TestDescription.TestSuite;
import core.common.asimDocumentGeneration.TestDescription.TestSuite.TestCase;
import elnonex.view.common.ElnoNex;

/**
 * ElnoNex rules: the report tags (a value with a character outside the allowed set is ignored, the
 * tag may be followed by blanks), the log lines SimulationAnalyser turns into cases (a detailed
 * check, a check with a plain comment, a warning; other lines are skipped), the end of a log at
 * "Simulation is finished" when the results are read while the simulation runs, and how ElnoNex
 * aggregates the states of the cases into the suite, the global result and the counters.
 */
public class SimulationAnalyserTest {

	@Test
	public void reportAndLogLinesGiveCasesAndStates() throws Exception {
		File folder = Files.createTempDirectory("analyser").toFile();
		File log = new File(folder, "log_1.txt");
		// The log holds a header, a passing detailed check (20 == 20), a warning, a check with
		// only a comment marked ERROR, the end marker, and a failing check written after the
		// marker. The final empty element gives the last line its line break.
		Files.writeString(log.toPath(), String.join("\n",
				"ASim simulation - serie 1",
				"0.100 Check TorqueOut_Torque - Controlled value: 20 == Required value: 20 - OK - Scenario:/s/Ramp.c|8",
				"#WARNING: 0.200 runto 0.100 in /s/Ramp.c: time already reached",
				"0.300 Check Unknown data name Foo - ERROR - Scenario:/s/Ramp.c|9",
				"Simulation is finished",
				"0.400 Check TorqueOut_Torque - Controlled value: 6 != Required value: 7 - FAILURE - Scenario:/s/Ramp.c|10", ""));
		File report = new File(folder, "ASim.report");
		// The second log name contains parentheses, which the tag rules reject, so only one suite
		// is expected.
		Files.writeString(report.toPath(), String.join("\n",
				"<scenarioC>/s/Ramp.c",
				"<log>" + log.getPath(),
				"<elapsedTime>1.5",
				"<log>" + folder.getPath() + "/log(2).txt", ""));

		Display display = Display.getDefault();
		// showView must run on the UI thread. syncCall runs it there and returns the view to this
		// thread.
		ElnoNex elnoNex = display.syncCall(() -> (ElnoNex) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
				.showView("com.calveria.ab.asim.ui.elnonex"));

		// Loaded from a file: every line of the log counts.
		Object done = new Object();
		// The listener matches on the job name only, so any job of that name finishing releases
		// the wait.
		JobChangeAdapter listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if ("Simulation results analysis".equals(event.getJob().getName())) {
					synchronized (done) {
						done.notifyAll();
					}
				}
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		// The analysis starts while this thread holds the lock, and done() needs that same lock to
		// notify. The notification therefore cannot arrive before wait has released the lock.
		synchronized (done) {
			elnoNex.simulationAnalyser.analyseReport(report, false);
			// Waits at most 30 s. On a timeout the test continues and the assertions below fail on
			// an incomplete description.
			done.wait(30000);
		}
		Job.getJobManager().removeJobChangeListener(listener);
		TestDescription description = elnoNex.getTestDescription();
		List<TestSuite> suites = description.getTestSuites();
		assertEquals(1, suites.size());
		List<TestCase> cases = suites.get(0).getTestCases();
		// Four cases: three before the marker and one after it, because a file load reads every
		// line. The header line gives no case.
		assertEquals(4, cases.size());
		assertEquals("TorqueOut_Torque", cases.get(0).getDataName());
		assertEquals("20", cases.get(0).getControlledValue());
		assertEquals("==", cases.get(0).getCheckKind());
		// "Ramp.c|8" is read as 7, and the first check, on the log's second line, is read as 1, so
		// both positions count from zero.
		assertEquals(7, cases.get(0).getScenario().getLine());
		assertEquals(1, cases.get(0).getLog().getLine());
		assertEquals(TestState.WARNING, cases.get(1).getTestState());
		assertEquals("runto 0.100 in /s/Ramp.c: time already reached", cases.get(1).getComment());
		assertEquals("Unknown data name Foo", cases.get(2).getComment());
		// The check whose only text is a comment gets no scenario position, even though its line
		// names one.
		assertNull(cases.get(2).getScenario());
		assertEquals(TestState.FAILURE, cases.get(3).getTestState());
		// With one case each of OK, WARNING, ERROR and FAILURE, both the suite and the global
		// result are FAILURE. The counters count one each of warning, error and failure out of
		// four tests.
		assertEquals(TestState.FAILURE, suites.get(0).getTestState());
		assertEquals(TestState.FAILURE, description.getGlobalTestResult());
		assertEquals(4, description.getNbTest());
		assertEquals(1, description.getNbWarning());
		assertEquals(1, description.getNbError());
		assertEquals(1, description.getNbFailure());

		// Read while the simulation writes it: the log ends at "Simulation is finished".
		elnoNex.setSimulationIsRunning(false);
		elnoNex.setAnalyseIsRunning(true);
		elnoNex.simulationAnalyser.dynamicAnalyseReportJob(report);
		elnoNex.setAnalyseIsRunning(false);
		// Cases are read from the same TestDescription instance again, so the dynamic pass filled
		// that object rather than replacing it.
		cases = description.getTestSuites().get(0).getTestCases();
		// Three cases: the failing check after the marker is dropped, which leaves ERROR as the
		// worst state of the suite and the run.
		assertEquals(3, cases.size());
		assertEquals(TestState.ERROR, description.getTestSuites().get(0).getTestState());
		assertEquals(TestState.ERROR, description.getGlobalTestResult());
		assertEquals(1, description.getNbError());

		// A report line is read once the simulator has written its line break.
		Files.writeString(report.toPath(), "<log>" + folder.getPath() + "/log_");
		elnoNex.setSimulationIsRunning(true);
		elnoNex.setAnalyseIsRunning(true);
		// After one second the thread writes the rest of the name and the line break. After
		// another second it clears the simulation flag. Exceptions are swallowed so the flag is
		// always cleared.
		new Thread(() -> {
			try {
				Thread.sleep(1000);
				Files.writeString(report.toPath(), "1.txt\n", StandardOpenOption.APPEND);
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			elnoNex.setSimulationIsRunning(false);
		}).start();
		elnoNex.simulationAnalyser.dynamicAnalyseReportJob(report);
		elnoNex.setAnalyseIsRunning(false);
		// Exactly one suite exists, for the completed path, so the unfinished "log_" text was
		// never taken as a log.
		assertEquals(List.of(log.getPath()), description.getTestSuites().stream().map(TestSuite::getLogPath).toList());
	}
}
