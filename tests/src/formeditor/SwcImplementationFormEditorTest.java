package formeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import com.calveria.ab.common.ui.views.explorer.TreeAwareCommonNavigator;

import autosar3x.commonstructure.implementation.Implementation;
import util.AutosarTestProjects;
import util.autosar30.ModelAnalysis;

/**
 * J7: a double-click on a 3.x SWC implementation in the software explorer opens the registered
 * SwcImplementationFormEditor, which lists the implementation's sources and headers.
 */
public class SwcImplementationFormEditorTest {

	@Test
	public void doubleClickOpensEditorListingSourcesAndHeaders() throws Exception {
		IProject project = AutosarTestProjects.importModel("FormEditor30", "autosar30");
		project.getFolder("Src_C").create(true, true, null);
		for (String name : new String[] { "EngineCtrl_Init.c", "EngineCtrl_Run.c", "EngineCtrl.h" }) {
			project.getFile("Src_C/" + name).create(new ByteArrayInputStream(new byte[0]), true, null);
		}
		Implementation engine = ModelAnalysis.eINSTANCE.findImplementations(project).stream()
				.filter(i -> "EngineCtrlImpl".equals(i.getShortName())).findFirst().orElseThrow();
		try {
			List<List<String>> lists = Display.getDefault().syncCall(() -> {
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				TreeAwareCommonNavigator navigator = (TreeAwareCommonNavigator) page.showView("com.calveria.ab.aat.ui.explorer.software");
				navigator.handleDoubleClick(new DoubleClickEvent(navigator.getCommonViewer(), new StructuredSelection(engine)));
				SwcImplementationFormEditor editor = (SwcImplementationFormEditor) page.getActiveEditor();
				List<List<String>> texts = new ArrayList<>();
				texts.add(List.of(editor.getPartName()));
				tables(editor.getActivePageInstance().getPartControl(), texts);
				page.closeAllEditors(false);
				return texts;
			});
			String location = project.getLocation().toPortableString() + "/Src_C/";
			assertEquals(List.of(List.of("EngineCtrlImpl"),
					List.of("EngineCtrl_Init.c [" + location + "EngineCtrl_Init.c]", "EngineCtrl_Run.c [" + location + "EngineCtrl_Run.c]"),
					List.of("EngineCtrl.h [" + location + "EngineCtrl.h]"),
					List.of()), lists);
		} finally {
			project.delete(true, null);
		}
	}

	/** Adds the item texts of each table under the control, in order: sources, headers, objects. */
	private static void tables(Control control, List<List<String>> texts) {
		if (control instanceof Table) {
			List<String> items = new ArrayList<>();
			for (TableItem item : ((Table) control).getItems()) {
				items.add(item.getText());
			}
			texts.add(items);
		} else if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				tables(child, texts);
			}
		}
	}
}
