/*
 * Opens a C file in the CEditor and asks the hyperlink detectors registered for C code for links
 * at two offsets. The first link found is checked for its region and, through reflection, for the
 * model element it points to.
 */
package hyperlink;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.eclipse.cdt.internal.ui.editor.CEditor;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.text.hyperlink.IHyperlinkDetector;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;

import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataSendPoint;
import util.AutosarTestProjects;

/**
 * In a C file of a 3.x project, the detectors registered for C code give a hyperlink from a
 * call of Rte_Write_TorqueOut_Torque to the data send point TorqueSend, covering the name; a call
 * naming no access point gives none.
 */
public class HyperlinkManagerTest {

	/**
	 * The second call names TorqueOut_Speed, which has no access point in the model, so it must
	 * give no link.
	 */
	private static final String CODE = "void EngineCtrl_Run(void)\n{\n\tRte_Write_TorqueOut_Torque(42);\n\tRte_Write_TorqueOut_Speed(1);\n}\n";

	@Test
	public void rteWriteCallLinksToTheDataSendPoint() throws Exception {
		IProject project = AutosarTestProjects.importModel("RteLinks", "autosar30");
		IFile file = project.getFile("EngineCtrl.c");
		// The code is plain ASCII, so the platform default charset does not change the bytes.
		file.create(new ByteArrayInputStream(CODE.getBytes()), true, null);

		IHyperlink[][] found = Display.getDefault().syncCall(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IEditorPart editor = IDE.openEditor(page, file);
			assertTrue(editor instanceof CEditor);
			ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
			// Each offset points inside the call name, past "Rte_Write_", so a link must cover the
			// whole identifier for the test to pass.
			IHyperlink[][] links = { detect(viewer, editor, CODE.indexOf("TorqueOut_Torque")),
					detect(viewer, editor, CODE.indexOf("TorqueOut_Speed")) };
			page.closeAllEditors(false);
			return links;
		});
		assertEquals(1, found[0].length);
		IRegion region = found[0][0].getHyperlinkRegion();
		assertEquals(CODE.indexOf("Rte_Write_TorqueOut_Torque"), region.getOffset());
		assertEquals("Rte_Write_TorqueOut_Torque".length(), region.getLength());
		// The linked element is held only in the link's private field identifiable, which is read
		// by reflection.
		Field target = found[0][0].getClass().getDeclaredField("identifiable");
		target.setAccessible(true);
		DataSendPoint point = (DataSendPoint) target.get(found[0][0]);
		assertEquals("TorqueSend", point.getShortName());
		// detect returns null when no detector gave links.
		assertNull(found[1]);
		project.delete(true, null);
	}

	/** Asks each detector registered for C code, as the editor's hyperlink support does. */
	private static IHyperlink[] detect(ITextViewer viewer, IEditorPart editor, int offset) {
		// Asks with a zero-length region at the offset and without multiple links. The first
		// detector that returns non-null wins, and its links are the result.
		for (IHyperlinkDetector detector : EditorsUI.getHyperlinkDetectorRegistry().createHyperlinkDetectors(CEditor.C_CODE_TARGET, editor)) {
			IHyperlink[] links = detector.detectHyperlinks(viewer, new Region(offset, 0), false);
			if (links != null) {
				return links;
			}
		}
		return null;
	}
}
