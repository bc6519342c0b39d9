/*
 * Opens .isn files in the PelroTia editor, asks IsnCompletionProcessor for proposals at chosen
 * offsets and compares only their display strings. The workspace test imports a model project and
 * creates a scenario project tied to it. It points that project's SIMULATED_COMPONENT property at
 * a component mapping path, then queries three positions in one document. The second test opens a
 * temporary file through a file-store input, where there is no project and therefore no model.
 */
package pelroTia.contentAssist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.Test;

import pelroTia.PelroTia;
import util.AutosarTestProjects;
import util.common.FileManagement;

/**
 * A .isn file of a scenario project opens in the ISN editor, whose content assist offers,
 * after "set", the input names of the simulated component from the model of the source project,
 * filtered by the prefix typed, and after "check" its output names; a file outside the workspace
 * has no model, so "set" offers nothing there.
 */
public class IsnCompletionProcessorTest {

	@Test
	public void setOffersTheModelInputs() throws Exception {
		IProject source = AutosarTestProjects.importModel("IsnModel", "autosar21");
		IProject scenario = AutosarTestProjects.create("IsnScenario", "autosar21", source);
		FileManagement.setProperty(scenario, "SIMULATED_COMPONENT", "/Demo/Ecu/VehicleSystem/VehicleMapping/EngineEcuMapping");
		IFile file = scenario.getFile("s.isn");
		String text = "set \nset Sp\ncheck ";
		file.create(new ByteArrayInputStream(text.getBytes()), true, null);

		List<List<String>> proposals = Display.getDefault().syncCall(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			PelroTia editor = (PelroTia) IDE.openEditor(page, file, "pelroTia.PelroTia");
			// The text viewer is obtained through the editor's ITextOperationTarget adapter.
			ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
			IsnCompletionProcessor processor = new IsnCompletionProcessor(editor);
			// Proposals are computed while the editor is open; the editor is closed without saving
			// before the results leave the UI thread.
			List<List<String>> result = Arrays.asList(
					display(processor.computeCompletionProposals(viewer, 4)),
					display(processor.computeCompletionProposals(viewer, 11)),
					display(processor.computeCompletionProposals(viewer, text.length())));
			page.closeEditor(editor, false);
			return result;
		});
		try {
			// With no prefix typed, every input is offered, in this order.
			assertEquals(Arrays.asList("RawIn_Raw", "SpeedIn_Speed"), proposals.get(0));
			// The prefix "Sp" leaves only the input that begins with it.
			assertEquals(Arrays.asList("SpeedIn_Speed"), proposals.get(1));
			// After "check", the outputs are offered instead of the inputs.
			assertEquals(Arrays.asList("SpeedOut_Speed", "TorqueOut_Torque"), proposals.get(2));
		} finally {
			// Runs in finally so the projects go away even when a list differs.
			scenario.delete(true, null);
			source.delete(true, null);
		}
	}

	@Test
	public void fileOutsideTheWorkspaceOffersNoNames() throws Exception {
		// Created in the system temp folder, which lies outside the workspace.
		File file = File.createTempFile("outside", ".isn");
		Files.writeString(file.toPath(), "set ");
		List<String> proposals = Display.getDefault().syncCall(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			PelroTia editor = (PelroTia) IDE.openEditor(page, new FileStoreEditorInput(EFS.getLocalFileSystem().fromLocalFile(file)), "pelroTia.PelroTia");
			ITextViewer viewer = (ITextViewer) editor.getAdapter(ITextOperationTarget.class);
			try {
				return display(new IsnCompletionProcessor(editor).computeCompletionProposals(viewer, 4));
			} finally {
				page.closeEditor(editor, false);
			}
		});
		assertEquals(List.of(), proposals);
	}

	/**
	 * Keeps only each proposal's display string, in the order the processor returned them.
	 */
	private static List<String> display(ICompletionProposal[] proposals) {
		return Arrays.stream(proposals).map(ICompletionProposal::getDisplayString).collect(Collectors.toList());
	}
}
