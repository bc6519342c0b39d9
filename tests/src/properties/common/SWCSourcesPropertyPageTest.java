/*
 * Writes a small C file and a header folder to a temp directory, creates a C project with
 * auto-building on, and waits for the auto-build family. On the UI thread it opens the SWC sources
 * page and reaches its private SourceSelectionComposite by reflection. It walks the file tree with
 * Go Into and Home, fills the two source tables and presses OK. After the resulting build it
 * checks the links, the stored source list, the include path and the generated target. It then
 * rewrites the linked C file with an undeclared identifier and expects one error marker on that
 * line and no generated target.
 */
package properties.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.ui.newui.CDTPropertyManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

import com.geensoft.cdt.project.CDTProjectManager;

import common.SourceSelectionComposite;
import core.common.projectCreation.CCodeProjects;
import util.common.SystemUtil;

/**
 * On a simulation project, the registered SWC sources page (whose file tree goes
 * into a folder and home again) takes a C file and an include folder; OK links them under
 * SWC_Sources, stores the include path, and the rebuild makes the target with gcc; a C error then
 * shows as a problem marker on its line.
 */
public class SWCSourcesPropertyPageTest {

	private static final String PAGE_ID = "com.calveria.ab.asim.properties.swcSourcesVFBPropertyPage";

	@Test
	public void okLinksTheSourcesAndTheBuildMarksACError() throws Exception {
		CCodeProjects.setAutoBuilding(true);
		File code = Files.createTempDirectory("swc").toFile();
		// The code uses FACTOR from ctrl.h, so it compiles only when the include folder is on the
		// include path.
		File source = CCodeProjects.write(code, "ctrl.c", "#include \"ctrl.h\"\n\nint twice(int x)\n{\n\treturn x * FACTOR;\n}\n");
		File include = new File(code, "inc");
		CCodeProjects.write(include, "ctrl.h", "#define FACTOR 2\n");
		IProject project = CCodeProjects.create("SwcPage", new ArrayList<>(), new ArrayList<>(), false, false);
		// Waits for the build that creation started, so the page opens on a settled project.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);

		Display display = Display.getDefault();
		display.syncCall(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), project, PAGE_ID, new String[] { PAGE_ID }, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			Field field = SWCSourcesPropertyPage.class.getDeclaredField("sourceSelectionComposite");
			field.setAccessible(true);
			SourceSelectionComposite composite = (SourceSelectionComposite) field.get(dialog.getSelectedPage());
			// Go Into on the root shows its folders, Home the roots again.
			Control pageControl = ((SWCSourcesPropertyPage) dialog.getSelectedPage()).getControl();
			// The first file-system root is selected; its listing is expected to contain a tmp
			// folder.
			composite.fileViewer.setSelection(new StructuredSelection(File.listRoots()[0]));
			press(pageControl, "Go Into");
			// The tree items are read while inside the root, before Home resets the tree.
			List<String> content = Arrays.stream(first(pageControl, Tree.class).getItems()).map(TreeItem::getText).toList();
			press(pageControl, "Home");
			assertTrue(content.contains("tmp"));
			// After Home, the tree's top item is the root itself again.
			assertEquals(File.listRoots()[0].getPath(), first(pageControl, Tree.class).getItem(0).getText());
			// Table 0 takes the C files and table 1 the include folders, as the checks after OK
			// confirm.
			composite.getTableDesc(0).setSourceList(List.of(source.getPath()));
			composite.getTableDesc(1).setSourceList(List.of(include.getPath()));
			okButton(dialog.getShell()).notifyListeners(SWT.Selection, null);
			return null;
		});
		// OK links the sources and triggers a rebuild, which must finish before the project is
		// inspected.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);

		IFile linked = project.getFolder("SWC_Sources").getFile("ctrl.c");
		assertTrue(linked.isLinked());
		assertTrue(project.getFolder("SWC_Sources/inc").isLinked());
		// The stored source list keeps the original path outside the workspace.
		assertEquals(List.of(source.getPath()), SystemUtil.eINSTANCE.getSourceList(project));
		// The include path refers to the linked folder by its workspace path.
		assertTrue(CDTPropertyManager.getProjectDescription(project).getIncludePaths().contains("/SwcPage/SWC_Sources/inc"));
		assertTrue(CDTProjectManager.eINSTANCE.isTargetGenerated(project));

		linked.setContents(new ByteArrayInputStream("#include \"ctrl.h\"\n\nint twice(int x)\n{\n\treturn x * FACTOR * unknown;\n}\n".getBytes()), true, false, null);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		// Only error-severity CDT problem markers count. A marker without a severity gets the
		// default -1 and is dropped.
		IMarker[] errors = Arrays.stream(linked.findMarkers("org.eclipse.cdt.core.problem", true, IResource.DEPTH_ZERO))
				.filter(marker -> marker.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR).toArray(IMarker[]::new);
		assertEquals(1, errors.length);
		assertEquals(5, errors[0].getAttribute(IMarker.LINE_NUMBER, -1));
		assertTrue(errors[0].getAttribute(IMarker.MESSAGE, "").contains("'unknown' undeclared"));
		// The failed compile leaves the target no longer generated.
		assertFalse(CDTProjectManager.eINSTANCE.isTargetGenerated(project));
		project.delete(true, null);
	}

	/**
	 * Depth-first search for the button that carries OK_ID as its data; null if there is none.
	 */
	private static Button okButton(Control control) {
		if (control instanceof Button && Integer.valueOf(IDialogConstants.OK_ID).equals(control.getData())) {
			return (Button) control;
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				Button button = okButton(child);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}

	/** Presses the tool item with the tooltip under the control, as a click does. */
	private static void press(Control control, String toolTip) {
		// Only the first ToolBar found under the control is searched, and every item with a
		// matching tooltip gets a Selection event.
		for (ToolItem item : first(control, ToolBar.class).getItems()) {
			if (toolTip.equals(item.getToolTipText())) {
				item.notifyListeners(SWT.Selection, new Event());
			}
		}
	}

	/** The first control of the type under the control. */
	private static <T extends Control> T first(Control control, Class<T> type) {
		// Pre-order search: the control itself is tested before its children, and non-composites
		// have no children to search.
		if (type.isInstance(control)) {
			return type.cast(control);
		}
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0]) {
			T found = first(child, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
