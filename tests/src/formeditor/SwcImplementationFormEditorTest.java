/*
 * Tests the SWC implementation form editor through the workbench as a user drives it: a
 * double-click in the software explorer opens it, buttons are pressed by sending Selection events,
 * and dialogs are found by polling the display's shells. Anything that opens a modal dialog is
 * started with asyncExec, so the test thread stays free to find the dialog with waitForShell and
 * close it through syncCall. Tables are read depth-first, so each list follows the controls' order
 * in the page. Every test closes its editors and deletes its projects.
 */
package formeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.calveria.ab.common.ui.views.explorer.TreeAwareCommonNavigator;
import com.calveria.eclipse.dialogs.CustomDialog;

import autosar3x.commonstructure.implementation.Implementation;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import core.autosar30.cCodeFileConfiguration.CCodeFileLinkManager;
import core.autosar30.cCodeFileConfiguration.CCodeFileLinkManager.CCodeDescription;
import util.AutosarTestProjects;
import util.autosar30.ModelAnalysis;

/**
 * A double-click on a 3.x SWC implementation in the software explorer opens the registered
 * SwcImplementationFormEditor, which lists the implementation's sources and headers, and a file
 * linked while it is open at once; its Create... and Link... buttons open the C code creation and link wizards
 * (no licence check on this path), or an information dialog when the behavior has no runnable
 * or is not set,
 * and a double-click on a listed file opens it in an editor.
 */
public class SwcImplementationFormEditorTest {

	@Test
	public void doubleClickOpensEditorListingSourcesAndHeaders() throws Exception {
		IProject project = AutosarTestProjects.importModel("FormEditor30", "autosar30");
		// Empty files under Src_C, which the editor is expected to list with their absolute
		// locations.
		project.getFolder("Src_C").create(true, true, null);
		for (String name : new String[] { "EngineCtrl_Init.c", "EngineCtrl.h" }) {
			project.getFile("Src_C/" + name).create(new ByteArrayInputStream(new byte[0]), true, null);
		}
		// orElseThrow fails the test at once if the model has no EngineCtrlImpl.
		Implementation engine = ModelAnalysis.eINSTANCE.findImplementations(project).stream()
				.filter(i -> "EngineCtrlImpl".equals(i.getShortName())).findFirst().orElseThrow();
		Display display = Display.getDefault();
		try {
			SwcImplementationFormEditor editor = display.syncCall(() -> {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				TreeAwareCommonNavigator navigator = (TreeAwareCommonNavigator) page.showView("com.calveria.ab.aat.ui.explorer.software");
				// Goes through the navigator's own double-click handling, which is what picks the
				// registered editor.
				navigator.handleDoubleClick(new DoubleClickEvent(navigator.getCommonViewer(), new StructuredSelection(engine)));
				return (SwcImplementationFormEditor) page.getActiveEditor();
			});
			List<List<String>> lists = display.syncCall(() -> {
				List<List<String>> texts = new ArrayList<>();
				// The part name comes first, then one list per table in page order.
				texts.add(List.of(editor.getPartName()));
				tables(editor.getActivePageInstance().getPartControl(), texts);
				return texts;
			});
			// Linking the missing file of EngineCtrl_Run, as Link... does, shows it in the open editor.
			File run = new File(Files.createTempDirectory("formeditor").toFile(), "EngineCtrl_Run.c");
			Files.writeString(run.toPath(), "");
			CCodeDescription description = new CCodeDescription();
			description.filePathList.add(run.getPath());
			// Runnable index 1 is EngineCtrl_Run, the second runnable of EngineCtrlBehavior, and
			// the map gives it the new file.
			CCodeFileLinkManager link = new CCodeFileLinkManager(project, (SwcImplementation) engine,
					Map.of(((SwcImplementation) engine).getBehavior().getRunnables().get(1), description));
			// join waits for the link job, so the table read next already shows its result.
			link.schedule();
			link.join();
			List<String> sources = display.syncCall(() -> {
				List<List<String>> texts = new ArrayList<>();
				tables(editor.getActivePageInstance().getPartControl(), texts);
				editor.getSite().getPage().closeAllEditors(false);
				// Only the first table, the sources, is kept for this check.
				return texts.get(0);
			});
			// Files in the project appear as "name [absolute portable path]".
			String location = project.getLocation().toPortableString() + "/Src_C/";
			// The fourth list is the third table (objects), which is empty for this model.
			assertEquals(List.of(List.of("EngineCtrlImpl"), List.of("EngineCtrl_Init.c [" + location + "EngineCtrl_Init.c]"),
					List.of("EngineCtrl.h [" + location + "EngineCtrl.h]"), List.of()), lists);
			// EngineCtrl_Run.c follows EngineCtrl_Init.c and is shown with the temp file's own
			// path.
			assertEquals(List.of("EngineCtrl_Init.c [" + location + "EngineCtrl_Init.c]",
					"EngineCtrl_Run.c [" + new Path(run.getPath()).toPortableString() + "]"), sources);
		} finally {
			project.delete(true, null);
		}
	}

	@Test
	public void buttonsOpenWizardsAndDoubleClickOpensFile() throws Exception {
		IProject project = AutosarTestProjects.importModel("FormEditorButtons30", "autosar30");
		project.getFolder("Src_C").create(true, true, null);
		for (String name : new String[] { "EngineCtrl_Init.c", "EngineCtrl_Run.c", "EngineCtrl.h" }) {
			project.getFile("Src_C/" + name).create(new ByteArrayInputStream(new byte[0]), true, null);
		}
		// The same model without the runnables of EngineCtrlBehavior.
		String model;
		// Reads the bundled autosar30 model text so that two variants of it can be written.
		try (InputStream in = Platform.getBundle("com.calveria.ab.asim.ui.tests").getEntry("data/autosar30/model.arxml").openStream()) {
			model = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		IProject empty = AutosarTestProjects.create("FormEditorEmpty30", "autosar30");
		// In the regex, (?s) lets . match line ends, and the lazy .*? stops at the first RUNNABLES
		// block after the behavior's short name. $1 puts back everything before that block, so
		// only the block is dropped.
		empty.getFile("model.arxml").create(new ByteArrayInputStream(model.replaceFirst("(?s)(EngineCtrlBehavior</SHORT-NAME>.*?)<RUNNABLES>.*?</RUNNABLES>", "$1")
				.getBytes(StandardCharsets.UTF_8)), true, null);
		IProject unset = AutosarTestProjects.create("FormEditorNoBehavior30", "autosar30");
		// Dropping the behavior reference leaves the implementation with no behavior set.
		unset.getFile("model.arxml").create(new ByteArrayInputStream(model.replaceFirst("<BEHAVIOR-REF [^<]*EngineCtrlBehavior</BEHAVIOR-REF>", "")
				.getBytes(StandardCharsets.UTF_8)), true, null);
		Display display = Display.getDefault();
		try {
			Control page = open(project);
			// Create... opens the creation wizard with the behavior's runnables; Cancel creates nothing.
			display.asyncExec(() -> press(page, "Create\u2026"));
			Shell create = waitForShell(display, CustomDialog.class);
			// closeListing reads the wizard's tables and cancels it, so nothing is created.
			List<List<String>> createLists = display.syncCall(() -> closeListing(create));
			// Link... opens the link wizard with the files linked to the first runnable.
			display.asyncExec(() -> press(page, "Link\u2026"));
			Shell link = waitForShell(display, CustomDialog.class);
			List<List<String>> linkLists = display.syncCall(() -> closeListing(link));
			// A double-click on the second source opens it.
			Object opened = display.syncCall(() -> {
				List<Table> tables = new ArrayList<>();
				controls(page, Table.class, tables);
				// Row 1 of the first (sources) table is EngineCtrl_Run.c. Selection followed by
				// DefaultSelection is what a double-click sends.
				tables.get(0).setSelection(1);
				tables.get(0).notifyListeners(SWT.Selection, new Event());
				tables.get(0).notifyListeners(SWT.DefaultSelection, new Event());
				IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				// The file is read before the editors are closed, because closing them drops the
				// active editor.
				Object input = workbenchPage.getActiveEditor().getEditorInput().getAdapter(IFile.class);
				workbenchPage.closeAllEditors(false);
				return input;
			});
			// Without runnables Create... tells so and opens no wizard, and so does Link... without a behavior.
			String title = informationTitle(open(empty), "Create\u2026");
			String unsetTitle = informationTitle(open(unset), "Link\u2026");

			String location = project.getLocation().toPortableString() + "/Src_C/";
			List<String> runnables = List.of("/Demo/Components/EngineCtrlBehavior/EngineCtrl_Init", "/Demo/Components/EngineCtrlBehavior/EngineCtrl_Run");
			// The creation wizard lists the component first, then the runnables.
			assertEquals(List.of(List.of("/Demo/Components/EngineCtrl"), runnables), createLists);
			assertEquals(List.of(runnables, List.of("EngineCtrl_Init.c [" + location + "EngineCtrl_Init.c]")), linkLists);
			// Cancel on the link wizard left the existing file unlinked.
			assertFalse(project.getFile("Src_C/EngineCtrl_Init.c").isLinked());
			assertEquals(project.getFile("Src_C/EngineCtrl_Run.c"), opened);
			assertEquals("Runnable list is empty", title);
			assertEquals("Runnable list is empty", unsetTitle);
		} finally {
			project.delete(true, null);
			empty.delete(true, null);
			unset.delete(true, null);
		}
	}

	/** Opens the project's EngineCtrlImpl from the software explorer; returns the editor's page control. */
	private static Control open(IProject project) throws Exception {
		// The same lookup as in the first test; it fails if the project has no EngineCtrlImpl.
		Implementation engine = ModelAnalysis.eINSTANCE.findImplementations(project).stream()
				.filter(i -> "EngineCtrlImpl".equals(i.getShortName())).findFirst().orElseThrow();
		return Display.getDefault().syncCall(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			TreeAwareCommonNavigator navigator = (TreeAwareCommonNavigator) page.showView("com.calveria.ab.aat.ui.explorer.software");
			navigator.handleDoubleClick(new DoubleClickEvent(navigator.getCommonViewer(), new StructuredSelection(engine)));
			// The page control is the root under which buttons and tables are searched.
			return ((SwcImplementationFormEditor) page.getActiveEditor()).getActivePageInstance().getPartControl();
		});
	}

	/** Presses the button and returns the title of the information dialog it opens; closes it and the editors. */
	private static String informationTitle(Control page, String label) throws Exception {
		Display display = Display.getDefault();
		// Runs asynchronously for the same reason as the wizards: the information dialog is modal.
		display.asyncExec(() -> press(page, label));
		Shell information = waitForShell(display, MessageDialog.class);
		return display.syncCall(() -> {
			String text = information.getText();
			((MessageDialog) information.getData()).close();
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
			return text;
		});
	}

	/** Presses the first button with the label under the control, as a click does. */
	private static void press(Control control, String label) {
		List<Button> buttons = new ArrayList<>();
		controls(control, Button.class, buttons);
		// Notifying Selection runs the button's listeners without real mouse input. A missing
		// label throws NoSuchElementException.
		buttons.stream().filter(b -> label.equals(b.getText())).findFirst().orElseThrow().notifyListeners(SWT.Selection, new Event());
	}

	/** Returns the item texts of the dialog's tables and presses Cancel. */
	private static List<List<String>> closeListing(Shell shell) {
		List<Table> tables = new ArrayList<>();
		controls(shell, Table.class, tables);
		List<List<String>> texts = new ArrayList<>();
		tables.forEach(t -> texts.add(Arrays.stream(t.getItems()).map(TableItem::getText).toList()));
		// Pressing Cancel ends the wizard's modal loop without finishing it.
		press(shell, IDialogConstants.CANCEL_LABEL);
		return texts;
	}

	/**
	 * Polls every 100 ms for up to 20 seconds. Each check runs on the UI thread, and the test
	 * thread sleeps between checks.
	 */
	private static Shell waitForShell(Display display, Class<?> dialogType) throws Exception {
		long until = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < until) {
			Shell shell = display.syncCall(() -> {
				for (Shell s : display.getShells()) {
					// JFace windows keep themselves as their shell's data, so the dialog's class
					// is tested there. Only visible shells count.
					if (s.isVisible() && dialogType.isInstance(s.getData())) {
						return s;
					}
				}
				return null;
			});
			if (shell != null) {
				return shell;
			}
			Thread.sleep(100);
		}
		// Ends the test if no such dialog appeared within the time.
		throw new AssertionError("no dialog opened");
	}

	/** Adds the item texts of each table under the control, in order: sources, headers, objects. */
	private static void tables(Control control, List<List<String>> texts) {
		List<Table> tables = new ArrayList<>();
		controls(control, Table.class, tables);
		for (Table table : tables) {
			texts.add(Arrays.stream(table.getItems()).map(TableItem::getText).toList());
		}
	}

	/** Adds the controls of the type under the control, in order. */
	private static <T extends Control> void controls(Control control, Class<T> type, List<T> found) {
		// Searches depth-first; the children of a matching control are not searched further.
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				controls(child, type, found);
			}
		}
	}
}
