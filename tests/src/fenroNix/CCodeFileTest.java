/*
 * Imports model projects of both releases and exercises the C code commands on them. These are the
 * creation wizard driven through its dialog, the update script, the link managers run as jobs, the
 * open-files provider, the restore-references rule and wizard, and the link wizards' runnable
 * tables. Any call that opens a modal dialog is started asynchronously or on another thread. The
 * test thread then finds the dialog by polling the display's visible shells for data of the
 * expected type. Widgets are reached by walking the control tree for tables, buttons by label and
 * editable texts, in widget order, which the tests use as indexes.
 */
package fenroNix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import com.calveria.eclipse.dialogs.CustomDialog;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;
import core.autosar30.cCodeFileConfiguration.CCodeFileLinkManager;
import fenroNix.autosar3x.CCodeCreationWizard;
import fenroNix.common.RestoreImplementationRefWizard;
import fenvoVio.SourceProjects;
import scripts.cCode.autosar3x.OpenCCodeFilesProvider;
import scripts.cCode.autosar3x.UpdateCCodeFile;
import scripts.cCode.common.RestoreImplementationReferences;
import util.autosar30.ModelAnalysis;

/**
 * Implementation/Create (CCodeCreationWizard.main, behind the licence, and
 * CCodeFileCreationManager), Implementation/Open (OpenCCodeFilesProvider) and Update (UpdateCCodeFile), Implementation/Link (CCodeFileLinkManager with the files the link
 * wizard gathers, 3.x and 2.1 Xfiles read back by ModelAnalysis.getRunnableEntity) and the broken
 * source rule (RestoreImplementationReferences) and its wizard (RestoreImplementationRefWizard:
 * broken links listed, an unused link removed).
 */
public class CCodeFileTest {

	/**
	 * Picks the implementation with the given short name and fails through orElseThrow when there
	 * is none.
	 */
	private static SwcImplementation implementation(IProject project, String name) {
		return (SwcImplementation) ModelAnalysis.eINSTANCE.findImplementations(project).stream()
				.filter(i -> name.equals(i.getShortName())).findFirst().orElseThrow();
	}

	@Test
	public void createWizardWritesSkeletonsTheModelReferences() throws Exception {
		IProject project = SourceProjects.importModel("CCreate30", "autosar30");
		SwcImplementation speed = implementation(project, "SpeedSensorImpl");
		SwcImplementation engine = implementation(project, "EngineCtrlImpl");
		RestoreImplementationReferences rule = new RestoreImplementationReferences();
		// Before any file exists, the rule names the Xfile whose source is missing, by its model
		// path.
		assertEquals("Broken src location for xfile: /Demo/Implementations/SpeedSensorImpl/SpeedSensorCode/SpeedSensor_Run",
				rule.broken_implementation_rule(speed));
		// LinkedHashMap keeps the insertion order, speed before engine.
		Map<SwcImplementation, List<RunnableEntity>> runnables = new LinkedHashMap<>();
		runnables.put(speed, speed.getBehavior().getRunnables());
		runnables.put(engine, engine.getBehavior().getRunnables());
		Path folder = Files.createTempDirectory("ccode");

		Display display = Display.getDefault();
		java.util.concurrent.CountDownLatch written = new java.util.concurrent.CountDownLatch(1);
		// main opens a modal dialog, so it is queued on the UI thread and the test thread drives
		// the dialog. The callback releases the latch once the files are written.
		display.asyncExec(() -> CCodeCreationWizard.main(project, speed, runnables, written::countDown));
		CustomDialog dialog = waitForDialog(display);
		// A single UI call does all the widget steps and returns three flags: OK before a folder
		// is set, OK after, and OK refused for a bad name.
		boolean[] okEnabled = display.syncCall(() -> {
			Button ok = button(dialog.getShell(), IDialogConstants.OK_LABEL);
			boolean before = ok.isEnabled();
			// By widget order, the first editable text is the folder and the second is the file
			// name.
			Text folderText = editableTexts(dialog.getShell()).get(0);
			folderText.setText(folder.toString());
			boolean after = ok.isEnabled();
			Text name = editableTexts(dialog.getShell()).get(1);
			String good = name.getText();
			// A hyphen in the name disables OK. The generated name is put back before OK is
			// pressed.
			name.setText("my-file.c");
			boolean refused = !ok.isEnabled();
			name.setText(good);
			ok.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			return new boolean[] { before, after, refused };
		});
		assertFalse(okEnabled[0]);
		assertTrue(okEnabled[1]);
		assertTrue(okEnabled[2]);
		// Waits up to 60 s for the callback, then joins the job by name so linking and model
		// updates are done before the checks.
		assertTrue(written.await(60, java.util.concurrent.TimeUnit.SECONDS));
		SourceProjects.join("Create C code files");

		String run = Files.readString(folder.resolve("SpeedSensor_Run.c"));
		assertTrue(run.contains("#include \"Rte_SpeedSensor.h\""), run);
		assertTrue(run.contains("void SpeedSensor_Run(void)"), run);
		assertTrue(Files.readString(folder.resolve("EngineCtrl_Init.c")).contains("void EngineCtrl_Init(void)"));
		IFile link = project.getFile("Src_C/SpeedSensor_Run.c");
		assertTrue(link.isLinked());
		// The link in Src_C points at the file written into the chosen folder.
		assertEquals(folder.resolve("SpeedSensor_Run.c").toFile(), link.getLocation().toFile());
		assertEquals(null, rule.broken_implementation_rule(speed));

		// Implementation/Update on the recorded file rewrites the missing skeleton.
		Files.writeString(folder.resolve("SpeedSensor_Run.c"), "/* emptied */\n");
		Xfile xfile = speed.getCodeDescriptors().get(0).getXfiles().get(0);
		ActionScriptContext context = new ActionScriptContext();
		context.setSelection(speed);
		// run returns true, and the rewrite is done by the job joined on the next line.
		assertTrue(new UpdateCCodeFile(speed, link, xfile) { }.run(context));
		SourceProjects.join("Update C code files");
		assertTrue(Files.readString(folder.resolve("SpeedSensor_Run.c")).contains("void SpeedSensor_Run(void)"));
		project.delete(true, null);
	}

	@Test
	public void linkRecordsExistingFilesInBothReleases() throws Exception {
		Path folder = Files.createTempDirectory("clink");
		// Extra.c lies outside the project and defines EngineCtrl_Run.
		File extra = Files.writeString(folder.resolve("Extra.c"), "void EngineCtrl_Run(void) { }\n").toFile();

		IProject project = SourceProjects.importModel("CLink30", "autosar30");
		SwcImplementation engine = implementation(project, "EngineCtrlImpl");
		RunnableEntity engineRun = engine.getBehavior().getRunnables().stream()
				.filter(r -> "EngineCtrl_Run".equals(r.getShortName())).findFirst().orElseThrow();
		// One runnable maps to a description whose file list holds the absolute path of Extra.c.
		Map<RunnableEntity, CCodeFileLinkManager.CCodeDescription> files = new HashMap<>();
		CCodeFileLinkManager.CCodeDescription description = new CCodeFileLinkManager.CCodeDescription();
		description.filePathList.add(extra.getAbsolutePath());
		files.put(engineRun, description);
		CCodeFileLinkManager job = new CCodeFileLinkManager(project, engine, files);
		// The link manager is a job; join waits until it has finished.
		job.schedule();
		job.join();

		assertTrue(project.getFile("Src_C/Extra.c").isLinked());
		List<Xfile> xfiles = engine.getCodeDescriptors().get(0).getXfiles();
		// Finds the Xfile whose URL is Src_C/Extra.c, and getRunnableEntity must give back
		// EngineCtrl_Run for it.
		Xfile linked = xfiles.stream().filter(x -> URI.create("Src_C/Extra.c").equals(x.getUrl().getValue())).findFirst().orElseThrow();
		assertEquals(engineRun, ModelAnalysis.eINSTANCE.getRunnableEntity(linked));
		// No Xfile names Src_C/EngineCtrl_Run.c, and model.arxml on disk now mentions Extra.c.
		assertFalse(xfiles.stream().anyMatch(x -> URI.create("Src_C/EngineCtrl_Run.c").equals(x.getUrl().getValue())));
		assertTrue(Files.readString(project.getFile("model.arxml").getLocation().toFile().toPath()).contains("Src_C/Extra.c"));
		project.delete(true, null);

		IProject project21 = SourceProjects.importModel("CLink21", "autosar21");
		autosar21.swcomponent.implementation.Implementation speed21 = util.autosar21.ModelAnalysis.eINSTANCE.findImplementations(project21)
				.stream().filter(i -> "SpeedSensorImpl".equals(i.getShortName())).findFirst().orElseThrow();
		autosar21.swcomponent.internalbehavior.RunnableEntity speedRun = speed21.getBehavior().getRunnables().get(0);
		Map<autosar21.swcomponent.internalbehavior.RunnableEntity, core.autosar21.cCodeFileConfiguration.CCodeFileLinkManager.CCodeDescription> files21 = new HashMap<>();
		core.autosar21.cCodeFileConfiguration.CCodeFileLinkManager.CCodeDescription description21 = new core.autosar21.cCodeFileConfiguration.CCodeFileLinkManager.CCodeDescription();
		description21.filePathList.add(extra.getAbsolutePath());
		files21.put(speedRun, description21);
		core.autosar21.cCodeFileConfiguration.CCodeFileLinkManager job21 = new core.autosar21.cCodeFileConfiguration.CCodeFileLinkManager(project21, speed21, files21);
		job21.schedule();
		job21.join();

		// In the 2.1 model the project-relative path is kept in an extension entry rather than in
		// a URL.
		autosar21.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile xfile21 = speed21.getCodeDescriptor().getXfiles().stream()
				.filter(x -> "Src_C/Extra.c".equals(x.getExtensions().get("com.calveria.ab.asim.AbsoluteName"))).findFirst().orElseThrow();
		assertEquals(speedRun, util.autosar21.ModelAnalysis.eINSTANCE.getRunnableEntity(xfile21));
		// The same rule gives no broken source for the 2.1 implementation after linking.
		assertEquals(null, new RestoreImplementationReferences().broken_implementation_rule(speed21));
		project21.delete(true, null);
	}

	@Test
	public void openScriptsListTheFilesAndOpenOne() throws Exception {
		IProject project = SourceProjects.importModel("COpen30", "autosar30");
		project.getFolder("Src_C").create(true, true, null);
		for (String name : new String[] { "EngineCtrl_Init.c", "EngineCtrl_Run.c", "EngineCtrl.h" }) {
			// Empty files are enough, because only their presence in Src_C matters.
			project.getFile("Src_C/" + name).create(new java.io.ByteArrayInputStream(new byte[0]), true, null);
		}
		SwcImplementation engine = implementation(project, "EngineCtrlImpl");
		ActionScriptContext context = new ActionScriptContext();
		context.setSelection(engine);
		// With the implementation selected there are three actions, one per file in Src_C.
		assertEquals(3, new OpenCCodeFilesProvider().getActions(context).size());
		context.setSelection(engine.getBehavior().getRunnables().stream()
				.filter(r -> "EngineCtrl_Run".equals(r.getShortName())).findFirst().orElseThrow());
		// With a runnable selected, only that runnable's file is offered.
		List<IActionScript> open = new OpenCCodeFilesProvider().getActions(context);
		assertEquals(1, open.size());
		IFile file = project.getFile("Src_C/EngineCtrl_Run.c");
		assertTrue(open.get(0).isActivable(context));
		// The label read from the context names the file and its OS location.
		assertEquals("Implementation/Open/EngineCtrl_Run.c [" + file.getLocation().toOSString() + "]", context.getLabel());
		assertTrue(open.get(0).run(context));
		Object opened = Display.getDefault().syncCall(() -> {
			org.eclipse.ui.IWorkbenchPage page = org.eclipse.ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// The editor input adapts to the workspace file it shows.
			Object input = page.getActiveEditor().getEditorInput().getAdapter(IFile.class);
			page.closeAllEditors(false);
			return input;
		});
		assertEquals(file, opened);
		project.delete(true, null);
	}

	@Test
	public void restoreWizardListsBrokenLinkAndRemovesUnusedOne() throws Exception {
		IProject project = SourceProjects.importModel("CRestore30", "autosar30");
		Path folder = Files.createTempDirectory("crestore");
		project.getFolder("Src_C").create(true, true, null);
		for (String name : new String[] { "EngineCtrl_Run.c", "Old.c" }) {
			// Both links point at real files, then one target is deleted: EngineCtrl_Run.c becomes
			// broken and Old.c stays intact.
			project.getFile("Src_C/" + name).createLink(Files.writeString(folder.resolve(name), "").toUri(), 0, null);
		}
		Files.delete(folder.resolve("EngineCtrl_Run.c"));
		// ALLOW_MISSING_LOCAL lets the link be made even though NOVAR/EngineCtrl.h does not
		// resolve to an existing file.
		project.getFile("Src_C/EngineCtrl.h").createLink(URI.create("NOVAR/EngineCtrl.h"), IResource.ALLOW_MISSING_LOCAL, null);
		ActionScriptContext context = new ActionScriptContext();
		context.setSelection(project);
		Display display = Display.getDefault();
		// run opens the wizard modally, so it is queued and the dialog is found afterwards.
		display.asyncExec(() -> new RestoreImplementationReferences().run(context));
		CustomDialog dialog = waitForDialog(display);
		List<List<String>> lists = display.syncCall(() -> {
			List<Table> tables = new java.util.ArrayList<>();
			tables(dialog.getShell(), tables);
			List<List<String>> texts = new java.util.ArrayList<>();
			// Each table's item texts are recorded before anything is changed.
			tables.forEach(t -> texts.add(Arrays.stream(t.getItems()).map(TableItem::getText).toList()));
			// Selects the first row of the first table, Old.c, and then presses Remove.
			tables.get(0).setSelection(0);
			tables.get(0).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			button(dialog.getShell(), "Remove").notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			// The first table is read again after Remove and appended after the three per-table
			// lists, which makes it lists.get(3).
			texts.add(Arrays.stream(tables.get(0).getItems()).map(TableItem::getText).toList());
			dialog.close();
			return texts;
		});
		// The first table lists the unused link, and the second lists both broken links.
		assertEquals(List.of("Old.c"), lists.get(0));
		assertEquals(List.of("EngineCtrl_Run.c", "EngineCtrl.h"), lists.get(1));
		assertEquals(List.of(), lists.get(3));
		// Remove deletes the unused link, while the broken link stays.
		assertFalse(project.getFile("Src_C/Old.c").exists());
		assertTrue(project.getFile("Src_C/EngineCtrl_Run.c").isLinked());
		project.delete(true, null);
	}

	@Test
	public void restoreAllRelinksALinkOfAnUndefinedVariable() throws Exception {
		IProject project = SourceProjects.importModel("CUndef30", "autosar30");
		project.getFolder("Src_C").create(true, true, null);
		IFile link = project.getFile("Src_C/EngineCtrl.h");
		link.createLink(URI.create("NOVAR/EngineCtrl.h"), IResource.ALLOW_MISSING_LOCAL, null);
		Path folder = Files.createTempDirectory("cundef");
		Files.writeString(folder.resolve("EngineCtrl.h"), "");
		// The list must be mutable, because restoreLink removes each entry it restores.
		List<URI> broken = new java.util.ArrayList<>(List.of(URI.create("Src_C/EngineCtrl.h")));
		// Restore All once its folder is chosen (the folder dialog is the system's own).
		java.lang.reflect.Method restore = RestoreImplementationRefWizard.class.getDeclaredMethod("restoreLink", IProject.class,
				String.class, List.class, IProgressMonitor.class);
		// restoreLink is private and is called by reflection with the folder already given.
		restore.setAccessible(true);
		restore.invoke(new RestoreImplementationRefWizard(project, new java.util.ArrayList<>(), broken, new java.util.ArrayList<>()),
				project, folder.toString(), broken, new NullProgressMonitor());
		// The entry was removed and the link now points into the chosen folder, matched by file
		// name.
		assertEquals(List.of(), broken);
		assertEquals(folder.resolve("EngineCtrl.h").toFile(), link.getLocation().toFile());
		project.delete(true, null);
	}

	@Test
	public void linkWizardsGiveTheFilesBackWithTheRunnable() throws Exception {
		IProject project = SourceProjects.importModel("CRelink30", "autosar30");
		SwcImplementation engine = implementation(project, "EngineCtrlImpl");
		IProject project21 = SourceProjects.importModel("CRelink21", "autosar21");
		autosar21.swcomponent.implementation.Implementation speed21 = util.autosar21.ModelAnalysis.eINSTANCE.findImplementations(project21)
				.stream().filter(i -> "SpeedSensorImpl".equals(i.getShortName())).findFirst().orElseThrow();
		Display display = Display.getDefault();
		// Closing the dialog makes main throw OperationCanceledException. cancelled swallows it,
		// so the queued runnable ends quietly.
		display.asyncExec(() -> cancelled(() -> fenroNix.autosar3x.CCodeLinkWizard.main(project, engine, engine.getBehavior().getRunnables())));
		assertTrue(reselect(display, waitForDialog(display)));
		display.asyncExec(() -> cancelled(() -> fenroNix.autosar21.CCodeLinkWizard.main(project21, speed21, speed21.getBehavior().getRunnables())));
		assertTrue(reselect(display, waitForDialog(display)));

		// Link on an implementation without behavior tells so instead of failing.
		speed21.setBehavior(null);
		ActionScriptContext context = new ActionScriptContext();
		context.setSelection(speed21);
		// run blocks on its message dialog, so it runs on its own thread while this thread finds
		// the dialog.
		new Thread(() -> new scripts.cCode.autosar21.LinkCCodeFile().run(context)).start();
		MessageDialog information = waitForDialog(display, MessageDialog.class);
		assertEquals("Runnable list is empty", display.syncCall(() -> {
			String title = information.getShell().getText();
			information.close();
			return title;
		}));
		project.delete(true, null);
		project21.delete(true, null);
	}

	private static void cancelled(Runnable wizard) {
		try {
			// Any exception other than OperationCanceledException still propagates.
			wizard.run();
		} catch (OperationCanceledException e) {
			// the dialog was closed
		}
	}

	/**
	 * Clears the runnable selection of a link wizard, selects the first runnable again and tells
	 * whether its file list is enabled; then closes the wizard.
	 */
	private static boolean reselect(Display display, CustomDialog dialog) {
		return display.syncCall(() -> {
			List<Table> tables = new java.util.ArrayList<>();
			tables(dialog.getShell(), tables);
			// The first table holds the runnables and the second their files. Each selection
			// change is followed by a Selection event so the wizard reacts as it would to a click.
			tables.get(0).deselectAll();
			tables.get(0).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			tables.get(0).setSelection(0);
			tables.get(0).notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
			boolean enabled = tables.get(1).isEnabled();
			dialog.close();
			return enabled;
		});
	}

	/**
	 * Collects tables depth-first in widget order, so index 0 is the first table shown.
	 */
	private static void tables(Control control, List<Table> tables) {
		if (control instanceof Table) {
			tables.add((Table) control);
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				tables(child, tables);
			}
		}
	}

	private static CustomDialog waitForDialog(Display display) throws Exception {
		return waitForDialog(display, CustomDialog.class);
	}

	private static <T> T waitForDialog(Display display, Class<T> type) throws Exception {
		// Polls every 100 ms for up to 20 s. JFace windows store themselves as their shell's data,
		// which is what the type check matches.
		long until = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < until) {
			T dialog = display.syncCall(() -> {
				for (Shell shell : display.getShells()) {
					// Only visible shells count, so a dialog that is closing is skipped.
					if (shell.isVisible() && type.isInstance(shell.getData())) {
						return type.cast(shell.getData());
					}
				}
				return null;
			});
			if (dialog != null) {
				return dialog;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog opened");
	}

	private static Button button(Control control, String label) {
		// Returns the first button with the label, searching depth-first, or null when none
		// matches.
		if (control instanceof Button && label.equals(((Button) control).getText())) {
			return (Button) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Button found = button(child, label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static List<Text> editableTexts(Control control) {
		List<Text> texts = new java.util.ArrayList<>();
		// Read-only texts are skipped, so they do not shift the indexes the tests use.
		if (control instanceof Text && ((Text) control).getEditable()) {
			texts.add((Text) control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				texts.addAll(editableTexts(child));
			}
		}
		return texts;
	}
}
