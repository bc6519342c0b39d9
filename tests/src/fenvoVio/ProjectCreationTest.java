/*
 * Drives the project-creation wizards and jobs end to end on the UI thread and checks the
 * workspace they leave behind. Each test imports or creates source projects. It then either runs a
 * wizard through finish, where a Filler sets inputs before canFinish and performFinish, or reads
 * first-page validation through firstPageError. After that it asserts natures, references,
 * builders, properties, linked folders and generated files, and deletes the projects it made. The
 * GarraRex test also launches the resulting configuration and polls until the simulator process
 * ends. The tests share only the workspace, and find and editableTexts walk SWT widget trees to
 * reach inputs.
 */
package fenvoVio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.ui.newui.CDTPropertyManager;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import cEditor.common.NewCScenarioWizard;
import core.autosar30.projectCreation.ScenarioProjectCreationManager;
import core.common.SimulateTarget;
import core.common.SimulationProjects;
import fenvoVio.simulationProject.common.NewFenvoVioWizard;
import garraRex.GarraRexJob;
import garraRex.NewGarraRexWizard;
import launchConfigurations.tabGroup.Messages;
import pelroTia.NewIsnScenarioWizard;
import util.common.FileManagement;

/**
 * New Simulation Project (NewFenvoVioWizard), New Scenario Project
 * (ScenarioProjectCreationManager 3.x), New C and ISN Scenario (their wizards), GarraRex
 * (NewGarraRexWizard and GarraRexJob, whose set-up then runs), and the page rules they rest on.
 */
public class ProjectCreationTest {

	/**
	 * Component path used as the target in most tests, and its last segment drives the derived
	 * names checked below: "/Demo/Components/EngineCtrl" gives the short name "EngineCtrl" and the
	 * GarraRex projects "EngineCtrl", "EngineCtrl_TestCases" and "EngineCtrl_Simulation".
	 */
	private static final String ENGINE = "/Demo/Components/EngineCtrl";

	/** Opens the wizard in a dialog, lets the caller fill it, and finishes it as Finish does. */
	private interface Filler {
		/**
		 * Runs on the UI thread inside the syncCall of finish, after dialog.create(), so it may
		 * touch widgets directly; anything it throws leaves finish only after the dialog is
		 * closed.
		 */
		void fill(WizardDialog dialog) throws Exception;
	}

	/**
	 * Returns true only when canFinish is true and performFinish returns true; because of && a
	 * wizard that cannot finish never has performFinish called. Everything runs inside
	 * Display.syncCall so widgets are used on the UI thread, and init comes before the dialog is
	 * built so the pages are created against the workbench and an empty selection.
	 */
	private static boolean finish(INewWizard wizard, Filler filler) throws Exception {
		Display display = Display.getDefault();
		return display.syncCall(() -> {
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			WizardDialog dialog = new WizardDialog(display.getActiveShell(), wizard);
			dialog.create();
			try {
				filler.fill(dialog);
				return wizard.canFinish() && wizard.performFinish();
			} finally {
				// Closed in finally so a throwing filler or finish still leaves no shell open for
				// the next test.
				dialog.close();
			}
		});
	}

	/**
	 * Opens the wizard and gives its first page's error message (or its message when it is
	 * incomplete without error, null when complete), then cancels.
	 */
	private static String firstPageError(IWizard wizard) {
		Display display = Display.getDefault();
		return display.syncCall(() -> {
			WizardDialog dialog = new WizardDialog(display.getActiveShell(), wizard);
			dialog.create();
			// Only the first page is read; later pages are never shown, so their checks are not
			// part of the result.
			IWizardPage page = wizard.getPages()[0];
			// Complete page gives null; otherwise the error message wins over the plain message.
			// The cast is needed because IWizardPage has no getMessage, and it assumes the first
			// page is a WizardPage.
			String message = page.isPageComplete() ? null
					: page.getErrorMessage() != null ? page.getErrorMessage() : ((org.eclipse.jface.wizard.WizardPage) page).getMessage();
			// The dialog is closed without Finish and init is never called here, unlike in finish,
			// so nothing is created by this check.
			dialog.close();
			return message;
		});
	}

	/**
	 * Builds a throwaway tree in a new temp directory: src/EngineCtrl_Run.c, which includes
	 * inc/EngineCtrl.h. Callers link its folders or files into projects, and the directory is left
	 * in place.
	 */
	private static File cSources() throws Exception {
		Path dir = Files.createTempDirectory("asimSrc");
		Path src = Files.createDirectory(dir.resolve("src"));
		Files.writeString(src.resolve("EngineCtrl_Run.c"), "#include \"EngineCtrl.h\"\nvoid EngineCtrl_Run(void) { }\n");
		Path inc = Files.createDirectory(dir.resolve("inc"));
		Files.writeString(inc.resolve("EngineCtrl.h"), "void EngineCtrl_Run(void);\n");
		return dir.toFile();
	}

	@Test
	public void newSimulationProjectWizardMakesTheProject() throws Exception {
		IProject source = SourceProjects.importModel("SimSrc30", "autosar30");
		File dir = cSources();
		// Absolute paths outside the workspace, one folder each, so the project can only link
		// them; the checks below expect linked folders.
		List<String> sources = Collections.singletonList(new File(dir, "src").getAbsolutePath());
		List<String> includes = Collections.singletonList(new File(dir, "inc").getAbsolutePath());

		// Empty filler: every input comes from the constructor, so this checks that the first page
		// accepts them and Finish succeeds.
		assertTrue(finish(new NewFenvoVioWizard("Sim30", ENGINE, "SimSrc30", sources, includes), dialog -> { }));
		SourceProjects.join("Create ASim Simulation Project");

		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Sim30");
		assertTrue(project.hasNature("com.calveria.ab.asim.asimVFBSimuNature"));
		assertArrayEquals(new IProject[] { source }, project.getDescription().getReferencedProjects());
		// Builder names are compared in order, so a builder that is moved or added anywhere in the
		// spec fails the assertion.
		String[] builders = Arrays.stream(project.getDescription().getBuildSpec()).map(ICommand::getBuilderName).toArray(String[]::new);
		assertArrayEquals(new String[] { "com.calveria.ab.asim.asimBuilder", "com.calveria.ab.asim.asimWrapperBuilder",
				"org.eclipse.cdt.managedbuilder.core.genmakebuilder", "com.calveria.ab.asim.ui.gcovFileGenerationBuilder" }, builders);
		assertTrue(project.getFile("ASim.properties").exists());
		assertEquals(ENGINE, FileManagement.getProperty(project, "SIMULATED_COMPONENT"));
		// Short name is the last path segment: "/Demo/Components/EngineCtrl" gives "EngineCtrl".
		assertEquals("EngineCtrl", FileManagement.getProperty(project, "SIMULATED_COMPONENT_SHORTNAME"));
		assertEquals("MinGWToolchain", FileManagement.getProperty(project, "COMPILER_ID"));
		// Chosen folders appear under SWC_Sources with their own last names, here src and inc.
		IFolder src = project.getFolder("SWC_Sources/src");
		IFolder inc = project.getFolder("SWC_Sources/inc");
		assertTrue(src.isLinked() && src.getFile("EngineCtrl_Run.c").exists());
		assertTrue(inc.isLinked());
		// Include path is matched as the linked folder's workspace path, for example
		// "/Sim30/SWC_Sources/inc", not its file-system location.
		assertTrue(CDTPropertyManager.getProjectDescription(project).getIncludePaths().contains(inc.getFullPath().toString()));
		project.delete(true, null);
		source.delete(true, null);
	}

	@Test
	public void projectPagesRefuseBadNamesAndComponents() throws Exception {
		IProject source = SourceProjects.importModel("RuleSrc30", "autosar30");
		List<String> none = Collections.emptyList();
		// Each case changes one input from the valid set, which the last NewFenvoVioWizard case
		// shows to produce a complete page.
		assertEquals("Target component /Demo/Components/Nope does not exist",
				firstPageError(new NewFenvoVioWizard("RuleSim", "/Demo/Components/Nope", "RuleSrc30", none, none)));
		assertEquals("Target Component is empty", firstPageError(new NewFenvoVioWizard("RuleSim", "", "RuleSrc30", none, none)));
		assertEquals("Project NoSuch does not exist", firstPageError(new NewFenvoVioWizard("RuleSim", ENGINE, "NoSuch", none, none)));
		// A name taken by an existing project, here the source itself, and an empty name are both
		// refused; only that some message appears is checked, not its text.
		assertFalse(firstPageError(new NewFenvoVioWizard("RuleSrc30", ENGINE, "RuleSrc30", none, none)) == null);
		assertFalse(firstPageError(new NewFenvoVioWizard("", ENGINE, "RuleSrc30", none, none)) == null);
		assertEquals(null, firstPageError(new NewFenvoVioWizard("RuleSim", ENGINE, "RuleSrc30", none, none)));
		// The imported model project lacks the scenario nature, so it is refused as a target for a
		// C scenario.
		assertEquals("Source folder '/RuleSrc30' is not a Scenario project.", firstPageError(new NewCScenarioWizard("a.c", "RuleSrc30")));
		source.delete(true, null);
	}

	@Test
	public void scenarioProjectAndScenarioFiles() throws Exception {
		IProject source = SourceProjects.importModel("ScnSrc30", "autosar30");
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// The job runs directly rather than through a wizard, with the workspace root as location,
		// one referenced project and a compiler id.
		ScenarioProjectCreationManager job = new ScenarioProjectCreationManager("Scn30", root.getLocation(), ENGINE,
				new String[] { "ScnSrc30" }, "MinGWToolchain");
		// Scheduling rule on the whole root, so no other job changes the workspace while this one
		// creates the project.
		job.setRule(root);
		job.schedule();
		job.join();
		// The result message is the failure text, so a failed job shows its reason.
		assertEquals(IStatus.OK, job.getResult().getSeverity(), job.getResult().getMessage());

		IProject project = root.getProject("Scn30");
		assertTrue(project.hasNature("com.calveria.ab.asim.asimScenarioNature"));
		assertArrayEquals(new IProject[] { source }, project.getDescription().getReferencedProjects());
		assertEquals(ENGINE, FileManagement.getProperty(project, "SIMULATED_COMPONENT"));
		String api = Files.readString(project.getFile("ASim_ScenarioAPI.h").getLocation().toFile().toPath());
		// The full header is the failure text, so a missing accessor shows what was generated
		// instead.
		assertTrue(api.contains("ASim_set_SpeedIn_Speed"), api);
		assertTrue(api.contains("ASim_check_TorqueOut_Torque"), api);
		assertTrue(project.getFile("ASim_ScenarioAPI.c").exists());
		assertFalse(project.getFile("ASim_Composition.arxml").exists());

		// New C and ISN Scenario: the scenario wizards write their files into the scenario project.
		assertTrue(finish(new NewCScenarioWizard("First.c", "Scn30"), dialog -> { }));
		assertTrue(finish(new NewIsnScenarioWizard("First.isn", "Scn30"), dialog -> { }));
		SourceProjects.join("Create ");
		IFile c = project.getFile("First.c");
		IFile isn = project.getFile("First.isn");
		assertTrue(c.exists() && isn.exists());
		// Scenario function name is ASim_Scenario_ plus the file's base name: "First.c" gives
		// ASim_Scenario_First.
		assertTrue(Files.readString(c.getLocation().toFile().toPath()).contains("void ASim_Scenario_First(void)"));
		assertTrue(Files.readString(isn.getLocation().toFile().toPath()).startsWith("#"));
		// Once First.c exists the same name is refused, and the C wizard also refuses a name
		// without the ".c" suffix.
		assertEquals("'First.c' already exists", firstPageError(new NewCScenarioWizard("First.c", "Scn30")));
		assertEquals("Scenario file must end with the suffix '.c'.", firstPageError(new NewCScenarioWizard("Second.isn", "Scn30")));
		// Editors are closed without saving before deletion, so no open editor holds a file of the
		// deleted project.
		Display.getDefault().syncExec(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		project.delete(true, null);
		source.delete(true, null);
	}

	@Test
	public void garraRexMakesThreeProjectsAndTheLaunchConfiguration() throws Exception {
		File dir = cSources();
		File model = new File(dir, "model.arxml");
		// The model is copied from the test bundle into the temp directory, so the AUTOSAR project
		// links an outside file, which the isLinked check below requires.
		try (var in = org.eclipse.core.runtime.Platform.getBundle("com.calveria.ab.asim.ui.tests").getEntry("data/autosar30/model.arxml").openStream()) {
			Files.copy(in, model.toPath());
		}
		File code = SimulationProjects.data("autosar30/Src_C");
		File scenario = new File(dir, "Drive.c");
		// The base name Drive is what the launch configuration later lists as "{{Drive}}".
		Files.writeString(scenario.toPath(), "#include \"ASim_ScenarioAPI.h\"\nvoid ASim_Scenario_Drive(void) { ASim_terminate(); }\n");

		NewGarraRexWizard wizard = new NewGarraRexWizard();
		assertTrue(finish(wizard, dialog -> {
			// Table 0 of each page takes the file list.
			wizard.getAutosarPage().sourceSelectionComposite.getTableDesc(0).setSourceList(Arrays.asList(model.getAbsolutePath()));
			List<Text> texts = editableTexts(wizard.getAutosarPage().getControl());
			// The component field is the page's last input.
			texts.get(texts.size() - 1).setText(ENGINE);
			wizard.getScenarioPage().sourceSelectionComposite.getTableDesc(0).setSourceList(Arrays.asList(scenario.getAbsolutePath()));
			// The C files of the component, and their folder as the include folder.
			wizard.getSourcePage().sourceSelectionComposite.getTableDesc(0).setSourceList(Arrays.asList(
					new File(code, "EngineCtrl_Init.c").getAbsolutePath(), new File(code, "EngineCtrl_Run.c").getAbsolutePath()));
			// Table 1 of the source page takes folders; a single folder is given.
			wizard.getSourcePage().sourceSelectionComposite.getTableDesc(1).setSourceList(Arrays.asList(code.getAbsolutePath()));
			// As a drop into the tables does.
			wizard.getScenarioPage().manageChangeList();
			wizard.getSourcePage().manageChangeList();
			// Every page is shown in order from the start, so each builds and validates before
			// canFinish is asked; the loop stops when getNextPage returns null.
			for (IWizardPage page = wizard.getStartingPage(); page != null; page = page.getNextPage()) {
				dialog.showPage(page);
			}
		}));
		SourceProjects.join("GarraRex");

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		// The summary page names the projects after the component.
		IProject autosar = root.getProject("EngineCtrl");
		IProject scenarios = root.getProject("EngineCtrl_TestCases");
		IProject simulation = root.getProject("EngineCtrl_Simulation");
		assertTrue(autosar.getFile("model.arxml").isLinked());
		assertTrue(scenarios.hasNature("com.calveria.ab.asim.asimScenarioNature"));
		assertTrue(simulation.hasNature("com.calveria.ab.asim.asimVFBSimuNature"));
		assertTrue(autosar.hasNature("org.artop.aal.workspace.autosarnature"));
		assertTrue(scenarios.getFile("ASim_ScenarioAPI.h").exists());
		assertEquals(ENGINE, FileManagement.getProperty(simulation, "SIMULATED_COMPONENT"));
		// The simulation project references only the AUTOSAR project, not the scenario project.
		assertArrayEquals(new IProject[] { autosar }, simulation.getDescription().getReferencedProjects());
		// Configurations are matched by their project-name attribute. attribute gives "" on error,
		// so unreadable configurations never match, and orElseThrow fails the test when none does.
		ILaunchConfiguration configuration = Arrays.stream(DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations())
				.filter(c -> simulation.getName().equals(attribute(c, Messages.ASimMainTab_ASIM_PROJECT_NAME))).findFirst().orElseThrow();
		assertEquals("{{Drive}}", attribute(configuration, Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX));
		// The linked scenario finds the scenario project's API, each C file is compiled once, and the simulation runs.
		configuration.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());
		IProcess process = null;
		// Polls every 500 ms for up to 180000 ms, three minutes, until a process with this label
		// exists and has terminated. A process that is found but still running is looked up again
		// on the next round.
		for (long until = System.currentTimeMillis() + 180000; (process == null || !process.isTerminated()) && System.currentTimeMillis() < until; Thread.sleep(500)) {
			process = SimulationProjects.simulator(simulation.getName() + " [Automatic] " + SimulateTarget.SIMULATOR_NAME);
		}
		// A timeout with no finished process fails here, before the exit value is read.
		assertTrue(process != null && process.isTerminated(), "no simulation ran");
		assertEquals(0, process.getExitValue());
		configuration.delete();
		// The simulation project is deleted first because it references the AUTOSAR project.
		for (IProject project : new IProject[] { simulation, scenarios, autosar }) {
			project.delete(true, null);
		}
	}

	@Test
	public void garraRexEmptyTablesAndAFailedStep() throws Exception {
		// Takes the name later given to the AUTOSAR project, so the job's first creation step
		// meets an existing project.
		IProject taken = ResourcesPlugin.getWorkspace().getRoot().getProject("GarraTaken");
		taken.create(null);
		NewGarraRexWizard wizard = new NewGarraRexWizard();
		Display display = Display.getDefault();
		assertTrue(display.syncCall(() -> {
			WizardDialog dialog = new WizardDialog(display.getActiveShell(), wizard);
			dialog.create();
			// Remove All on the scenario table that was never filled, then greying the AUTOSAR
			// files composite, which has the file system tree only.
			Table table = find(wizard.getScenarioPage().getControl(), Table.class);
			// The old handler is saved and restored in finally. Meanwhile any runtime exception
			// from a listener is rethrown instead of handled, so a failing Remove All on the empty
			// table fails the test.
			java.util.function.Consumer<RuntimeException> handler = display.getRuntimeExceptionHandler();
			display.setRuntimeExceptionHandler(e -> {
				throw e;
			});
			try {
				// Item 2 of the table's menu is used as Remove All, and an empty Event is enough
				// to fire its listener.
				table.getMenu().getItems()[2].notifyListeners(SWT.Selection, new Event());
			} finally {
				display.setRuntimeExceptionHandler(handler);
			}
			wizard.getAutosarPage().sourceSelectionComposite.setEnabled(false);
			// Filling the list while the composite is disabled must not enable it again, and the
			// returned flag checks exactly that.
			wizard.getAutosarPage().sourceSelectionComposite.getTableDesc(0).setSourceList(Arrays.asList("none.arxml"));
			boolean greyed = !wizard.getAutosarPage().sourceSelectionComposite.getEnabled();
			dialog.close();
			return greyed;
		}));
		// The AUTOSAR project cannot be created: the job fails instead of reporting a cancel.
		GarraRexJob job = new GarraRexJob("GarraRex", wizard, ENGINE, "GarraTaken", "GarraTaken_TestCases",
				"GarraTaken_Simulation", false, false, "MinGWToolchain");
		job.schedule();
		job.join();
		assertEquals(IStatus.ERROR, job.getResult().getSeverity());
		taken.delete(true, null);
	}

	@Test
	public void componentLockedScenarioPageTakesAProjectWithoutReferences() throws Exception {
		IProject source = SourceProjects.importModel("LockSrc30", "autosar30");
		IProject scenarios = ResourcesPlugin.getWorkspace().getRoot().getProject("LockScn");
		// Created, opened and given only the scenario nature, so it is a scenario project with no
		// referenced projects.
		scenarios.create(null);
		scenarios.open(null);
		IProjectDescription description = scenarios.getDescription();
		description.setNatureIds(new String[] { "com.calveria.ab.asim.asimScenarioNature" });
		scenarios.setDescription(description, null);
		// This constructor also receives the source project and the component, unlike the
		// two-argument form used elsewhere.
		NewCScenarioWizard wizard = new NewCScenarioWizard("a.c", "LockScn", source, ENGINE);
		Display display = Display.getDefault();
		List<Object> seen = display.syncCall(() -> {
			WizardDialog dialog = new WizardDialog(display.getActiveShell(), wizard);
			dialog.create();
			List<Object> found = new java.util.ArrayList<>();
			// First recorded value: whether the page is complete as soon as it opens.
			found.add(wizard.getPages()[0].isPageComplete());
			// Browse... offers no project: the one scenario project references none.
			display.timerExec(200, new Runnable() {
				@Override
				public void run() {
					for (Shell shell : display.getShells()) {
						if ("Folder_selection".equals(shell.getText())) {
							found.add(find(shell, Tree.class).getItemCount());
							shell.close();
							return;
						}
					}
					display.timerExec(200, this);
				}
			});
			// The first Button under the page is taken as Browse.
			find(wizard.getPages()[0].getControl(), Button.class).notifyListeners(SWT.Selection, new Event());
			dialog.close();
			return found;
		});
		// Expected [true, 0]: the page opens complete, and the selection tree has no items.
		assertEquals(Arrays.asList(true, 0), seen);
		scenarios.delete(true, null);
		source.delete(true, null);
	}

	/** The first control of the type under a control, depth first. */
	private static <T extends Control> T find(Control control, Class<T> type) {
		// The control itself is tested before its children, so a matching root is returned. It
		// returns null when nothing matches, and callers dereference the result directly.
		if (type.isInstance(control)) {
			return type.cast(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static String attribute(ILaunchConfiguration configuration, String name) {
		try {
			// Yields "" both when the attribute is absent and, through the catch, when it cannot
			// be read, so callers cannot tell the two apart.
			return configuration.getAttribute(name, "");
		} catch (Exception e) {
			return "";
		}
	}

	/** The editable text inputs under a control, in creation order. */
	private static List<Text> editableTexts(org.eclipse.swt.widgets.Control control) {
		List<Text> texts = new java.util.ArrayList<>();
		// Read-only Text widgets are left out, so a caller's index counts only the fields a user
		// can type in.
		if (control instanceof Text && ((Text) control).getEditable()) {
			texts.add((Text) control);
		}
		if (control instanceof org.eclipse.swt.widgets.Composite) {
			// Children are visited after their parent and in getChildren order, so the list is
			// pre-order and its last element is the last editable input of the last branch.
			for (org.eclipse.swt.widgets.Control child : ((org.eclipse.swt.widgets.Composite) control).getChildren()) {
				texts.addAll(editableTexts(child));
			}
		}
		return texts;
	}
}
