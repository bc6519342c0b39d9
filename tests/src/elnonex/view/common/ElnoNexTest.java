/*
 * Drives the ElnoNex view through a real Automatic launch and through a direct FileManager call.
 * The first test creates source, simulation and scenario projects and launches one C scenario and
 * two ISN scenarios. It polls until the third suite has a case while the simulator still runs,
 * then checks Terminate, the two filter toggles, a double-click on a case and the context menu's
 * jump to the scenario. Tool bar actions are found by their text and the tree through the view's
 * private viewer field. Every widget access goes through syncCall or syncExec, because SWT widgets
 * may only be used on the UI thread.
 */
package elnonex.view.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

import core.common.SimulationProjects;
import core.common.asimDocumentGeneration.TestDescription;
import core.common.asimDocumentGeneration.TestDescription.TestSuite;
import core.common.asimDocumentGeneration.TestDescription.TestSuite.TestCase;
import elnonex.fileManager.common.FileManager;
import elnonex.view.common.ElnoNex.TreeObject;

/**
 * ElnoNex: an Automatic launch runs a passing C scenario, a failing ISN scenario and an ISN
 * scenario that warns (runto a time already reached) and then pauses; Terminate ends the running
 * simulator (taskkill stand-in), the warning and failure toggles limit the tree as the content
 * provider's rules say, a double-click opens the log at the case's line and "Find test in scenario
 * file" opens the scenario at the check's line.
 */
public class ElnoNexTest {

	@Test
	public void terminateFiltersAndOpenFiles() throws Exception {
		IProject source = SimulationProjects.createSourceProject("ElnoSrc");
		IProject simulation = SimulationProjects.createSimulationProject("ElnoSim", source);
		IProject scenarios = SimulationProjects.createScenarioProject("ElnoScn", source);
		// The script runs to 0.2 and then asks to run to 0.1, a time already passed, which gives
		// the warning. The pause of 600 keeps the simulator alive until Terminate.
		scenarios.getFile("Warn.isn").create(new ByteArrayInputStream("runduring 0.2\nrunto 0.1\npause 600\n".getBytes()), true, null);
		// Portable strings use forward slashes for the scenario maps below.
		String ramp = scenarios.getFile("Ramp.c").getLocation().toPortableString();
		String fail = scenarios.getFile("Fail.isn").getLocation().toPortableString();
		String warn = scenarios.getFile("Warn.isn").getLocation().toPortableString();

		// Ramp forms the first group and Fail and Warn the second. Each name is mapped to its file
		// as name>path;. The view later lists log_1.txt to log_3.txt in that order, one suite per
		// scenario.
		ILaunchConfiguration saved = SimulationProjects.automaticConfiguration("ElnoSim", "log.txt", "{{Ramp}}", "Ramp>" + ramp + ";",
				"{{Fail}, {Warn}}", "Fail>" + fail + ";Warn>" + warn + ";");
		saved.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());

		// Wait until the third serie has logged its warning and pauses.
		Display display = Display.getDefault();
		IProcess process = null;
		ElnoNex elnoNex = null;
		List<TestSuite> suites = List.of();
		// Polls every 500 ms for up to three minutes. The view may not exist until the launch
		// opens it, so while it is null the last list is kept.
		for (long until = System.currentTimeMillis() + 180000; System.currentTimeMillis() < until; Thread.sleep(500)) {
			process = SimulationProjects.simulator("ElnoSim [Automatic] ");
			elnoNex = display.syncCall(() -> (ElnoNex) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage()
					.findView("com.calveria.ab.asim.ui.elnonex"));
			suites = elnoNex == null ? suites : elnoNex.getTestDescription().getTestSuites();
			// Three suites with a case in the third means the warning has been logged, and the
			// pause keeps the process running.
			if (suites.size() == 3 && !suites.get(2).getTestCases().isEmpty()) {
				break;
			}
		}
		assertNotNull(process, "no simulator was launched");
		assertEquals(3, suites.size());
		// These hold only if the loop ended through break rather than by timing out.
		assertTrue(elnoNex.isSimulationRunning() && !process.isTerminated());

		// Terminate kills the simulator and stops the analysis.
		IAction terminate = action(elnoNex, "Terminate");
		assertTrue(display.syncCall(terminate::isEnabled));
		display.syncExec(terminate::run);
		// Terminate may return before the process has ended, so the process is polled every 200 ms
		// for up to 10 s.
		for (long until = System.currentTimeMillis() + 10000; !process.isTerminated() && System.currentTimeMillis() < until; Thread.sleep(200)) {
		}
		assertTrue(process.isTerminated());
		// Besides ending the process, Terminate clears both running flags of the view.
		assertTrue(!elnoNex.isSimulationRunning() && !elnoNex.isAnalyseRunning());

		// Filters: the toggles apply to suites and cases alike.
		TreeViewer viewer = viewer(elnoNex);
		IAction warning = action(elnoNex, "Show Warning Only");
		IAction failures = action(elnoNex, "Show Failures Only");
		// The expected tree is each suite's log name followed by the state of its single case.
		List<String> all = List.of("log_1.txt", "OK", "log_2.txt", "FAILURE", "log_3.txt", "WARNING");
		assertEquals(all, visible(viewer));
		toggle(warning);
		// Warning only: just the warning suite and its case remain.
		assertEquals(List.of("log_3.txt", "WARNING"), visible(viewer));
		toggle(failures);
		// With both toggles on, the tree shows the failing suite and the warning suite.
		assertEquals(List.of("log_2.txt", "FAILURE", "log_3.txt", "WARNING"), visible(viewer));
		toggle(warning);
		// Failures only: just the failing suite remains.
		assertEquals(List.of("log_2.txt", "FAILURE"), visible(viewer));
		toggle(failures);
		// With both toggles off, the full tree is back.
		assertEquals(all, visible(viewer));

		// A double-click on the failed case opens its log at the case's line.
		TestCase failed = suites.get(1).getTestCases().get(0);
		display.syncExec(() -> {
			// The second top-level item is log_2.txt, and its first child is the FAILURE case.
			TreeItem item = viewer.getTree().getItem(1).getItem(0);
			viewer.getTree().setSelection(item);
			Event event = new Event();
			event.item = item;
			// SWT sends DefaultSelection on a double-click, so the view's handler runs with the
			// item set as in a real event.
			viewer.getTree().notifyListeners(SWT.DefaultSelection, event);
		});
		// getLineOfOffset counts from zero, as the analyser's log line does, so the two values
		// compare directly.
		assertEquals(List.of(suites.get(1).getLogPath(), "" + failed.getLog().getLine()), editorFileAndLine());
		assertTrue(lineText().contains("Check TorqueOut_Torque") && lineText().contains("FAILURE"));

		// Its context menu opens the scenario at the check's line.
		display.syncExec(() -> {
			Menu menu = viewer.getTree().getMenu();
			// Show lets the menu's listeners fill the menu before its items are read.
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem item : menu.getItems()) {
				if ("Find test in scenario file".equals(item.getText())) {
					item.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		// "3" is a zero-based editor line, which is the fourth line of Fail.isn.
		assertEquals(List.of(new File(fail).getPath(), "3"), editorFileAndLine());
		assertEquals("check TorqueOut_Torque 7", lineText());

		// closeAllEditors(false) closes without asking to save, so no dialog blocks the UI thread.
		display.syncExec(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().closeAllEditors(false));
		saved.delete();
		for (IProject project : new IProject[] { simulation, scenarios, source }) {
			project.delete(true, null);
		}
	}

	/** A log already open in an editor that is not a text editor is shown in it, without an error. */
	@Test
	public void logOpenInAnotherEditor() throws Exception {
		// The temporary file lies outside the workspace, so it is opened by URI.
		File log = Files.createTempFile("log", ".txt").toFile();
		List<String> errors = new ArrayList<String>();
		// Collects ERROR-severity entries from any plug-in for as long as the listener is
		// registered.
		ILogListener listener = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR) {
				errors.add(status.getMessage());
			}
		};
		Platform.addLogListener(listener);
		IEditorPart[] parts = Display.getDefault().syncCall(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
			ElnoNex elnoNex = (ElnoNex) page.showView("com.calveria.ab.asim.ui.elnonex");
			// Opens the file by id in an editor that is not a text editor.
			IEditorPart part = IDE.openEditor(page, log.toURI(), "org.eclipse.debug.ui.sourcelookup.CommonSourceNotFoundEditor", true);
			TestSuite suite = new TestDescription().addTestSuite(new Path(log.getPath()));
			// TreeObject is an inner class of ElnoNex, so it needs the view as its outer instance.
			// The suite is passed wrapped in a selection, as the tree would pass it.
			new FileManager(elnoNex).openLogFile(new StructuredSelection(elnoNex.new TreeObject(suite, ElnoNex.State.OK)));
			// The active editor is read inside the same UI call, before the editors are closed.
			IEditorPart active = page.getActiveEditor();
			page.closeAllEditors(false);
			return new IEditorPart[] { part, active };
		});
		Platform.removeLogListener(listener);
		// The same part means the log was shown in the editor that was already open rather than in
		// a new one.
		assertSame(parts[0], parts[1]);
		assertEquals(List.of(), errors);
	}

	private static IAction action(ElnoNex elnoNex, String text) {
		return Display.getDefault().syncCall(() -> {
			// Returns the action of the first tool bar contribution whose text matches, or null
			// when none does.
			for (IContributionItem item : elnoNex.getViewSite().getActionBars().getToolBarManager().getItems()) {
				if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText())) {
					return ((ActionContributionItem) item).getAction();
				}
			}
			return null;
		});
	}

	/** Clicks a check box action as its tool item does. */
	private static void toggle(IAction action) {
		Display.getDefault().syncExec(() -> {
			// The checked state is flipped before run, as a check box tool item does, so run sees
			// the new state.
			action.setChecked(!action.isChecked());
			action.run();
		});
	}

	/** The tree has no other handle than the view's own field. */
	private static TreeViewer viewer(ElnoNex elnoNex) throws Exception {
		// getDeclaredField finds only fields declared on ElnoNex itself; setAccessible lifts the
		// private access check.
		Field field = ElnoNex.class.getDeclaredField("viewer");
		field.setAccessible(true);
		return (TreeViewer) field.get(elnoNex);
	}

	/** The visible tree: each suite's log name followed by the states of its visible cases. */
	private static List<String> visible(TreeViewer viewer) {
		return Display.getDefault().syncCall(() -> {
			// Expanding first makes sure every suite's case items exist before they are read.
			viewer.expandAll();
			List<String> names = new ArrayList<String>();
			for (TreeItem suite : viewer.getTree().getItems()) {
				names.add(((TreeObject) suite.getData()).getName());
				for (TreeItem testCase : suite.getItems()) {
					names.add(((TreeObject) testCase.getData()).getState().name());
				}
			}
			return names;
		});
	}

	/** The active editor's file and the document line of its selection. */
	private static List<String> editorFileAndLine() throws Exception {
		return Display.getDefault().syncCall(() -> {
			ITextEditor editor = (ITextEditor) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().getActiveEditor();
			IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
			ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
			// The editor's URI is turned into a plain path so it compares with getLogPath and new
			// File(...).getPath(). The line is turned into a string so both values fit in one
			// list.
			return List.of(new File(((IURIEditorInput) editor.getEditorInput()).getURI()).getPath(), "" + document.getLineOfOffset(selection.getOffset()));
		});
	}

	/** The text of the selected line of the active editor. */
	private static String lineText() throws Exception {
		return Display.getDefault().syncCall(() -> {
			ITextEditor editor = (ITextEditor) PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().getActiveEditor();
			IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
			ITextSelection selection = (ITextSelection) editor.getSelectionProvider().getSelection();
			int line = document.getLineOfOffset(selection.getOffset());
			// The line length includes its line delimiter, which trim removes.
			return document.get(document.getLineOffset(line), document.getLineLength(line)).trim();
		});
	}
}
