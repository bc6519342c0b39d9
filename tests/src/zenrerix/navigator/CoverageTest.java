/*
 * Checks the gcov builder and the ZenreRix view end to end on a project that has just been built
 * and run. The .gcda file from that run must exist; a full build of the single named builder then
 * yields the .gcov file, problem markers, InfoCoverage figures per file and per function, and
 * persistent project properties. All of these are asserted against fixed numbers from the sample
 * program. The navigator is then opened on the UI thread and its tree flattened into text rows. A
 * clean build of the same builder must clear every result before the project is deleted.
 */
package zenrerix.navigator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import core.common.projectCreation.CCodeProjects;

/**
 * Coverage: after a run of the instrumented target, the gcov file generation
 * builder turns the .gcda file into a .gcov file and parses it: the line never executed is marked,
 * InfoCoverage gives the figures of the file and of each function (by the function's text in the
 * C model), and the figures are kept in the project's properties; the ZenreRix view lists the
 * project, the file and its functions with their figures; a clean removes the data, the markers
 * and the figures.
 */
public class CoverageTest {

	/**
	 * Passing this id to project.build runs only this builder.
	 */
	private static final String BUILDER = "com.calveria.ab.asim.ui.gcovFileGenerationBuilder";

	@Test
	public void builderParsesTheRunsCoverageAndCleanRemovesIt() throws Exception {
		IProject project = CCodeProjects.buildAndRun("Cov", true, false);
		IFile source = project.getFile("SWC_Sources/main.c");
		// The .gcda file appears only once the instrumented program has run, so every later check
		// depends on it.
		assertTrue(project.getFile("Debug/SWC_Sources/main.gcda").exists());

		project.build(IncrementalProjectBuilder.FULL_BUILD, BUILDER, null, null);
		assertTrue(project.getFile("Debug/SWC_Sources/main.gcov").exists());
		IMarker[] markers = source.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
		assertEquals(1, markers.length);
		assertEquals(19, markers[0].getAttribute(IMarker.LINE_NUMBER, -1));

		ITranslationUnit unit = (ITranslationUnit) CoreModel.getDefault().create(source);
		InfoCoverage.InfoDetails file = InfoCoverage.eInstance.getCoverageInfo(project, unit);
		// 16 of 17 lines ran: 16 / 17 = 0.94117…, stored below as 94.12 after rounding to two
		// decimals.
		assertEquals(17, file.totalLines);
		assertEquals(16, file.executedLines);
		// Functions are found by name in the C model; Run1 ran 3 of its 4 lines (75 %), and twice
		// ran every line (100 %).
		InfoCoverage.InfoDetails run1 = InfoCoverage.eInstance.getCoverageInfo(project, unit.getElement("Run1"));
		assertEquals(4, run1.totalLines);
		assertEquals(3, run1.executedLines);
		assertEquals(100.0, InfoCoverage.eInstance.getCoverageInfo(project, unit.getElement("twice")).percent);
		// The qualifier is the file's workspace path and the local name the figure's key; values
		// are stored as strings.
		assertEquals("17", project.getPersistentProperty(new QualifiedName("/Cov/SWC_Sources/main.c", "totalLine")));
		assertEquals("94.12", project.getPersistentProperty(new QualifiedName("/Cov/SWC_Sources/main.c", "persent")));

		// refresh picks up figures the build just wrote, and expandAll makes the function items
		// exist before their texts are read.
		List<String> rows = Display.getDefault().syncCall(() -> {
			ZenreRixNavigator view = (ZenreRixNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("com.calveria.ab.asim.ui.zenrerix");
			view.getCommonViewer().refresh();
			view.getCommonViewer().expandAll();
			List<String> texts = new ArrayList<>();
			collect(view.getCommonViewer().getTree().getItems(), texts);
			return texts;
		});
		// Each row reads name, percentage and executed lines; the project row repeats the figures
		// of its only file.
		assertTrue(rows.contains("Cov | 94.12 % | 16"), rows.toString());
		assertTrue(rows.contains("main.c | 94.12 % | 16"), rows.toString());
		assertTrue(rows.contains("Run1 | 75.00 % | 3"), rows.toString());

		// The clean removes the run data, the markers and the stored figures, so the lookup gives
		// null.
		project.build(IncrementalProjectBuilder.CLEAN_BUILD, BUILDER, null, null);
		assertFalse(project.getFile("Debug/SWC_Sources/main.gcda").exists());
		assertEquals(0, source.findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO).length);
		assertNull(InfoCoverage.eInstance.getCoverageInfo(project, unit));
		// true forces deletion even if the workspace is out of sync with the file system.
		project.delete(true, null);
		CCodeProjects.setAutoBuilding(true);
	}

	/** Lists the texts of the first three columns of the items and their children, one row each. */
	private static void collect(TreeItem[] items, List<String> texts) {
		// Depth first, each parent row comes before its children's rows.
		for (TreeItem item : items) {
			texts.add(item.getText(0) + " | " + item.getText(1) + " | " + item.getText(2));
			collect(item.getItems(), texts);
		}
	}
}
