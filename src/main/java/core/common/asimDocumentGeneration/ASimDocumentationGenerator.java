/*
 * Builds an HTML results page from a TestDescription and saves it in the workspace. generate picks
 * the target project, makes sure the Documents folder exists, then writes the page from getHtml as
 * UTF-8, creating or overwriting the file. getHtml walks the results once: a summary table of the
 * counters, then one heading and one table per suite with a row per case. Every free text passes
 * through escape first.
 */
package core.common.asimDocumentGeneration;

import core.common.asimDocumentGeneration.TestDescription.TestSuite;
import core.common.asimDocumentGeneration.TestDescription.TestSuite.TestCase;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.common.PlatformLogUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

import util.common.ProjectManagement;

/**
 * Writes the results of a simulation as the HTML page <code>Documents/ASim_Document.html</code>
 * of the AUTOSAR source project: the summary, then each test suite with its cases, their states,
 * their lines in the log and their checks in the scenarios.
 */
public class ASimDocumentationGenerator {

	/**
	 * The simulation project; its name titles the page even when the document is written into a
	 * referenced project.
	 */
	private IProject project;
	private TestDescription testDescription;

	/**
	 * @param project the simulation project the results come from
	 * @param testDescription the results
	 */
	public ASimDocumentationGenerator(IProject project, TestDescription testDescription) {
		this.project = project;
		this.testDescription = testDescription;
	}

	/**
	 * Writes the document in the project the simulation project references (the project itself
	 * when it does not reference exactly one), replacing the previous one.
	 */
	public void generate() {
		// With zero referenced projects, or two or more, the document stays in the simulation
		// project itself.
		IProject documentProject = project;
		IProject[] referencedProjects = ProjectManagement.eINSTANCE.getReferencedProjects(project);
		if (referencedProjects.length == 1) {
			documentProject = referencedProjects[0];
		}

		try {
			IFolder folder = documentProject.getFolder("Documents");
			if (!folder.exists()) {
				// A missing Documents folder is created first, because the file can only be made
				// inside an existing folder.
				folder.create(true, true, null);
			}
			IFile document = folder.getFile("ASim_Document.html");
			// The whole page is built before any write, so a failure while building it leaves the
			// previous document untouched.
			ByteArrayInputStream content = new ByteArrayInputStream(getHtml().getBytes(StandardCharsets.UTF_8));
			// An existing file is kept and its contents replaced; the third argument keeps the
			// former contents in local history.
			if (document.exists()) {
				document.setContents(content, true, true, null);
			} else {
				document.create(content, true, null);
			}
		} catch (CoreException e) {
			// Workspace failures are logged, not thrown, so callers of generate get no sign that
			// the page was not written.
			PlatformLogUtil.logAsError(Activator.getDefault(), e);
		}
	}

	private String getHtml() {
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"UTF-8\">\n");
		html.append("<title>ASim Document - ").append(escape(project.getName())).append("</title>\n");
		html.append("</head>\n<body>\n");
		html.append("<h1>ASim Document - ").append(escape(project.getName())).append("</h1>\n");

		html.append("<table border=\"1\">\n");
		html.append("<tr><th>Report file</th><td>").append(escape(testDescription.getReportFileLocation())).append("</td></tr>\n");
		html.append("<tr><th>Result</th><td>").append(testDescription.getGlobalTestResult()).append("</td></tr>\n");
		html.append("<tr><th>Runs</th><td>").append(testDescription.getNbTest()).append("</td></tr>\n");
		html.append("<tr><th>Warnings</th><td>").append(testDescription.getNbWarning()).append("</td></tr>\n");
		html.append("<tr><th>Errors</th><td>").append(testDescription.getNbError()).append("</td></tr>\n");
		html.append("<tr><th>Failures</th><td>").append(testDescription.getNbFailure()).append("</td></tr>\n");
		html.append("</table>\n");

		for (TestSuite testSuite : testDescription.getTestSuites()) {
			html.append("<h2>").append(escape(testSuite.getLogName())).append(" - ").append(testSuite.getTestState()).append("</h2>\n");
			html.append("<p>Log file: ").append(escape(testSuite.getLogPath())).append("</p>\n");
			// A suite without cases gets a paragraph instead of an empty table, and its heading
			// then shows INIT.
			if (testSuite.getTestCases().isEmpty()) {
				html.append("<p>No test found</p>\n");
				continue;
			}
			html.append("<table border=\"1\">\n");
			html.append("<tr><th>Time</th><th>State</th><th>Test</th><th>Log line</th><th>Scenario</th><th>Scenario line</th></tr>\n");
			// Log and scenario lines are kept from 0; the document shows them from 1, as editors do.
			for (TestCase testCase : testSuite.getTestCases()) {
				String test = testCase.getComment();
				// A case added with details has a null comment, so its text is assembled from the
				// details. For example, data speed, controlled 3, kind == and required 5 give
				// Check speed Current: 3 == Expected: 5.
				if (test == null || test.isEmpty()) {
					test = "Check " + testCase.getDataName() + " Current: " + testCase.getControlledValue() + " " + testCase.getCheckKind() + " Expected: " + testCase.getRequiredValue();
				}
				html.append("<tr><td>").append(testCase.getTimestamp());
				html.append("</td><td>").append(testCase.getTestState());
				html.append("</td><td>").append(escape(test));
				html.append("</td><td>").append(testCase.getLog().getLine() + 1);
				// Only cases added through the short addTestCase lack a scenario; both scenario
				// cells are left empty so every row keeps six cells.
				if (testCase.getScenario() != null) {
					html.append("</td><td>").append(escape(testCase.getScenario().getPath()));
					html.append("</td><td>").append(testCase.getScenario().getLine() + 1);
				} else {
					html.append("</td><td></td><td>");
				}
				html.append("</td></tr>\n");
			}
			html.append("</table>\n");
		}

		html.append("</body>\n</html>\n");
		return html.toString();
	}

	/**
	 * Null becomes an empty cell. The ampersand is replaced first, because replacing it later
	 * would turn the &lt; and &gt; just produced into &amp;lt; and &amp;gt;.
	 */
	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
