/*
 * Builds and runs a C target with profiling, runs only the gcov file generation builder, and
 * checks what InfoProfiling and the GalviRen view make of the report. The view's content provider
 * is walked inside one syncCall. The Run2 call-graph nodes are kept so they can be asked again
 * after a clean has removed the report files.
 */
package galviren.navigator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.cdt.core.model.IFunction;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.Test;

import core.common.projectCreation.CCodeProjects;

/**
 * Profiling: after a run of the target built for gprof, the gcov file generation
 * builder turns gmon/gmons.txt into gmon/gprof.txt; InfoProfiling reads its flat profile and call
 * graph; opening a function in the GalviRen view finds it in the index and selects its text in
 * the C editor, and the flat profile and the function's call graph open in its tree; a clean
 * removes the profiling files. The project is of the MinGW tool chain.
 */
public class ProfilingTest {

	/**
	 * Builder id passed to build, so that only this builder runs and not the whole chain.
	 */
	private static final String BUILDER = "com.calveria.ab.asim.ui.gcovFileGenerationBuilder";

	@Test
	public void builderRunsGprofAndTheViewOpensAFunction() throws Exception {
		IProject project = CCodeProjects.buildAndRun("Prof", false, true);
		project.build(IncrementalProjectBuilder.FULL_BUILD, BUILDER, null, null);
		assertTrue(project.getFile("gmon/gprof.txt").exists());

		List<InfoProfiling.Function> functions = InfoProfiling.eInstance.getFlatProfilingInfo(project);
		InfoProfiling.Function run2 = functions.stream().filter(f -> f.getName().equals("Run2")).findFirst().orElseThrow();
		// The counts come from the program the project runs: Run1 calls Run2 2000 times, and Run2
		// calls twice 20000000 times.
		assertEquals(2000, run2.nbCalled);
		assertEquals("Run1", run2.callers.get(0).toString());
		assertEquals(2000, run2.callers.get(0).nbCalled);
		assertEquals("twice", run2.subRoutines.get(0).toString());
		assertEquals(20000000, run2.subRoutines.get(0).nbCalled);
		// Each caller and subroutine of a routine of the flat profile is listed once.
		assertEquals(1, run2.callers.size());
		assertEquals(1, run2.subRoutines.size());

		String source = CCodeProjects.PROGRAM;
		// Lambdas cannot assign locals, so one-element arrays carry these values out of the UI
		// thread call.
		boolean[] expandable = new boolean[1];
		Object[][] graph = new Object[1][];
		ITextSelection selection = Display.getDefault().syncCall(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			GalviRenNavigator view = (GalviRenNavigator) page.showView("com.calveria.ab.asim.ui.galviren");
			// The flat profile and a function's call graph open in the view's tree.
			ITreeContentProvider content = (ITreeContentProvider) view.getCommonViewer().getContentProvider();
			Object[] top = content.getChildren(project);
			// The last top-level child is taken as the flat profile. Both it and the Run2 node
			// must be expandable.
			expandable[0] = content.hasChildren(top[top.length - 1]) && content.hasChildren(function(content, project, "Run2"));
			graph[0] = content.getChildren(function(content, project, "Run2"));
			// Opening run2 finds Run2 in the index and selects its name in the C editor, which
			// becomes the active editor.
			view.openCurrentSelection(new StructuredSelection(run2));
			ITextEditor editor = (ITextEditor) page.getActiveEditor();
			ITextSelection selected = (ITextSelection) editor.getSelectionProvider().getSelection();
			page.closeAllEditors(false);
			return selected;
		});
		assertTrue(expandable[0]);
		// The selection starts at the function's name in the source, not at its return type.
		assertEquals(source.indexOf("Run2(int n)"), selection.getOffset());
		assertEquals("Run2", selection.getText());

		// A clean build of this builder deletes the report and gmon.out.
		project.build(IncrementalProjectBuilder.CLEAN_BUILD, BUILDER, null, null);
		assertFalse(project.getFile("gmon/gprof.txt").exists());
		assertFalse(project.getFile("gmon/gmon.out").exists());
		// The Callers and Subroutines nodes of Run2, as a refresh of the expanded tree reads them
		// once the report is gone, have no children.
		assertEquals(2, graph[0].length);
		for (Object node : graph[0]) {
			// A fresh content provider has no cached state, so the nodes' children are read from
			// the report that is now gone.
			assertFalse(new GalviRenNavigatorContentProvider().hasChildren(node));
		}
		project.delete(true, null);
		// Turns workspace auto-building back on for later tests.
		CCodeProjects.setAutoBuilding(true);
	}

	/** The C function of that name in the view's tree under an element, or null. */
	private static Object function(ITreeContentProvider content, Object element, String name) {
		if (element instanceof IFunction && ((IFunction) element).getElementName().equals(name)) {
			return element;
		}
		for (Object child : content.getChildren(element)) {
			Object found = function(content, child, name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
