/*
 * Holds the outcome of one simulation as a tree. The root keeps a list of TestSuite objects plus
 * four counters, a report path and a global state; each suite keeps its TestCase objects; each
 * case points to a Log position and, for detailed checks, a Scenario position. Suites and cases
 * have private constructors, so they are made only through addTestSuite and the two addTestCase
 * methods, which append to the owning list and return the new object. The counters and the global
 * result are set by separate calls rather than derived from the suites, and clear resets
 * everything for the next report.
 */
package core.common.asimDocumentGeneration;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

/**
 * The results of a simulation: one {@link TestSuite} per log file of the report, each holding the
 * {@link TestSuite.TestCase}s (checks and warnings) read from its log, plus the counters and the
 * global result that the ElnoNex view keeps while it fills its tree.
 */
public class TestDescription {

	/**
	 * The state of a test. The constants are ordered by severity, so the state of a group of tests
	 * is the greatest state of its members.
	 */
	public enum TestState {
		/**
		 * compareTo follows the declaration order, so inserting or moving a constant changes which
		 * state wins in TestSuite.getTestState.
		 */
		INIT,
		EMPTY,
		OK,
		WARNING,
		ERROR,
		FAILURE
	};

	/**
	 * A test of the results: a suite or a case.
	 */
	public static abstract class AbstractTest {

		/**
		 * @return the state of this test
		 */
		public abstract TestState getTestState();
	}

	/**
	 * The tests of one log file written by the simulation.
	 */
	public static class TestSuite extends AbstractTest {

		private IPath logPath;
		/**
		 * The getter hands out this same list, so additions or removals made through it change the
		 * suite and its computed state.
		 */
		private List<TestCase> testCases = new ArrayList<TestCase>();

		private TestSuite(IPath logPath) {
			this.logPath = logPath;
		}

		/**
		 * @return the file system path of the log file
		 */
		public String getLogPath() {
			return logPath.toOSString();
		}

		/**
		 * @return the name of the log file
		 */
		public String getLogName() {
			return logPath.lastSegment();
		}

		/**
		 * @return the cases of this suite, in the order they were added
		 */
		public List<TestCase> getTestCases() {
			return testCases;
		}

		/**
		 * The state of the suite is the most severe state of its cases: INIT without any case, EMPTY
		 * when no case has a result.
		 * @return the state of the suite
		 */
		public TestState getTestState() {
			// Starting from INIT, the lowest constant, a suite with no cases reports INIT. A case
			// raises the result only when it is strictly more severe: cases OK, WARNING, OK give
			// WARNING, and one FAILURE anywhere gives FAILURE.
			TestState state = TestState.INIT;
			for (TestCase testCase : testCases) {
				if (testCase.getTestState().compareTo(state) > 0) {
					state = testCase.getTestState();
				}
			}
			return state;
		}

		/**
		 * Adds a check whose comment gave its details.
		 * @param timestamp the simulation time of the check
		 * @param dataName the name of the checked data
		 * @param requiredValue the value the scenario requires
		 * @param controlledValue the value the data had
		 * @param checkKind the comparison of the check
		 * @param testState the result of the check
		 * @param logLine the line of the check in the log file, from 0
		 * @param scenarioPath the path of the scenario file
		 * @param scenarioLine the line of the check in the scenario file, from 0
		 * @param comment the comment of the check, null if it only has details
		 * @return the new case
		 */
		public TestCase addTestCase(double timestamp, String dataName, String requiredValue, String controlledValue, String checkKind, TestState testState, int logLine, String scenarioPath, int scenarioLine, String comment) {
			// The constructor leaves the details null, so they are filled in here afterwards. The
			// scenario is always created, even for a null scenarioPath, so getScenario is non-null
			// for every case added by this method.
			TestCase testCase = new TestCase(timestamp, testState, new TestCase.Log(logLine), comment);
			testCase.dataName = dataName;
			testCase.requiredValue = requiredValue;
			testCase.controlledValue = controlledValue;
			testCase.checkKind = checkKind;
			testCase.scenario = new TestCase.Scenario(scenarioPath, scenarioLine);
			testCases.add(testCase);
			return testCase;
		}

		/**
		 * Adds a check or a warning known by its comment only; it has no scenario.
		 * @param timestamp the simulation time of the check
		 * @param comment the comment of the check
		 * @param testState the result of the check
		 * @param logLine the line of the check in the log file, from 0
		 * @return the new case
		 */
		public TestCase addTestCase(double timestamp, String comment, TestState testState, int logLine) {
			// Details and scenario stay null; the document writer then falls back on the comment
			// and leaves the scenario cells empty.
			TestCase testCase = new TestCase(timestamp, testState, new TestCase.Log(logLine), comment);
			testCases.add(testCase);
			return testCase;
		}

		/**
		 * One check or warning of a log file.
		 */
		public static class TestCase extends AbstractTest {

			/**
			 * Where the case is written in the log file.
			 */
			public static class Log {

				private int line;

				/**
				 * @param line the line in the log file, from 0
				 */
				public Log(int line) {
					this.line = line;
				}

				/**
				 * @return the line in the log file, from 0
				 */
				public int getLine() {
					return line;
				}
			}

			/**
			 * Where the check is written in its scenario file.
			 */
			public static class Scenario {

				private String path;
				private int line;

				/**
				 * @param path the path of the scenario file
				 * @param line the line in the scenario file, from 0
				 */
				public Scenario(String path, int line) {
					this.path = path;
					this.line = line;
				}

				/**
				 * @return the path of the scenario file
				 */
				public String getPath() {
					return path;
				}

				/**
				 * @return the line in the scenario file, from 0
				 */
				public int getLine() {
					return line;
				}
			}

			/**
			 * The simulation time, printed as a double by the document writer.
			 */
			private double timestamp;
			private TestState testState;
			/**
			 * Never null, since both adders create a Log, so readers call getLog().getLine()
			 * without a check.
			 */
			private Log log;
			private String comment;
			private String dataName;
			private String requiredValue;
			private String controlledValue;
			private String checkKind;
			/**
			 * Null unless the detailed adder was used.
			 */
			private Scenario scenario;

			private TestCase(double timestamp, TestState testState, Log log, String comment) {
				this.timestamp = timestamp;
				this.testState = testState;
				this.log = log;
				this.comment = comment;
			}

			/**
			 * @return the state of the case
			 */
			public TestState getTestState() {
				return testState;
			}

			/**
			 * @return the simulation time of the case
			 */
			public double getTimestamp() {
				return timestamp;
			}

			/**
			 * @return the comment, null for a check that only has details
			 */
			public String getComment() {
				return comment;
			}

			/**
			 * @return the name of the checked data, null without details
			 */
			public String getDataName() {
				return dataName;
			}

			/**
			 * @return the required value, null without details
			 */
			public String getRequiredValue() {
				return requiredValue;
			}

			/**
			 * @return the controlled value, null without details
			 */
			public String getControlledValue() {
				return controlledValue;
			}

			/**
			 * @return the comparison of the check, null without details
			 */
			public String getCheckKind() {
				return checkKind;
			}

			/**
			 * @return where the case is in the log file
			 */
			public Log getLog() {
				return log;
			}

			/**
			 * @return where the check is in its scenario, null without details
			 */
			public Scenario getScenario() {
				return scenario;
			}
		}
	}

	private String reportFileLocation;
	/**
	 * The same list object serves for the life of the description. clear empties it rather than
	 * replacing it, so a list obtained earlier from getTestSuites also shows the clear.
	 */
	private List<TestSuite> testSuites = new ArrayList<TestSuite>();
	/**
	 * Changed only through setGlobalTestResult or clear; adding suites or cases does not update
	 * it.
	 */
	private TestState globalTestResult = TestState.INIT;
	/**
	 * These boxed counters start at zero, and each increment unboxes, adds one and boxes a new
	 * value. They are independent of how many cases the suites hold.
	 */
	private Integer nbTest = 0;
	private Integer nbWarning = 0;
	private Integer nbError = 0;
	private Integer nbFailure = 0;

	/**
	 * Creates empty results.
	 */
	public TestDescription() {
	}

	/**
	 * Forgets the suites, the report, the counters and the global result.
	 */
	public void clear() {
		// Null again, so the document writer shows an empty report cell until a new location is
		// set.
		reportFileLocation = null;
		testSuites.clear();
		globalTestResult = TestState.INIT;
		nbTest = 0;
		nbWarning = 0;
		nbError = 0;
		nbFailure = 0;
	}

	/**
	 * @param reportFileLocation the path of the report file the results come from
	 */
	public void setReportFileLocation(String reportFileLocation) {
		this.reportFileLocation = reportFileLocation;
	}

	/**
	 * @return the path of the report file the results come from, null before one is read
	 */
	public String getReportFileLocation() {
		return reportFileLocation;
	}

	/**
	 * Adds the suite of a log file.
	 * @param logPath the path of the log file
	 * @return the new suite
	 */
	public TestSuite addTestSuite(IPath logPath) {
		TestSuite testSuite = new TestSuite(logPath);
		testSuites.add(testSuite);
		return testSuite;
	}

	/**
	 * @return the suites, in the order they were added
	 */
	public List<TestSuite> getTestSuites() {
		return testSuites;
	}

	/**
	 * @return the global result, INIT before the first case
	 */
	public TestState getGlobalTestResult() {
		return globalTestResult;
	}

	/**
	 * @param globalTestResult the global result
	 */
	public void setGlobalTestResult(TestState globalTestResult) {
		this.globalTestResult = globalTestResult;
	}

	/**
	 * Counts one more run test.
	 */
	public void incrementNbTest() {
		nbTest++;
	}

	/**
	 * Counts one more warning.
	 */
	public void incrementNbWarning() {
		nbWarning++;
	}

	/**
	 * Counts one more error.
	 */
	public void incrementNbError() {
		nbError++;
	}

	/**
	 * Counts one more failure.
	 */
	public void incrementNbFailure() {
		nbFailure++;
	}

	/**
	 * @return the number of run tests
	 */
	public Integer getNbTest() {
		return nbTest;
	}

	/**
	 * @return the number of warnings
	 */
	public Integer getNbWarning() {
		return nbWarning;
	}

	/**
	 * @return the number of errors
	 */
	public Integer getNbError() {
		return nbError;
	}

	/**
	 * @return the number of failures
	 */
	public Integer getNbFailure() {
		return nbFailure;
	}
}
