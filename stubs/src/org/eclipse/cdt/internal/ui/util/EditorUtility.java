// Stand-in for Eclipse CDT (org.eclipse.cdt.ui), which no registry serves: opening C elements in
// editors.
package org.eclipse.cdt.internal.ui.util;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.cdt.core.model.ISourceReference;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Opens C elements and files in the active page and shows elements in their editor.
 */
public class EditorUtility {

	private EditorUtility() {
	}

	/**
	 * Opens the file of a C element (a function opens its translation unit) or a workspace file in
	 * its default editor of the active page, and activates it. Returns null for other objects.
	 */
	public static IEditorPart openInEditor(Object inputElement) throws PartInitException, CModelException {
		IResource resource = inputElement instanceof ICElement ? ((ICElement) inputElement).getResource()
				: inputElement instanceof IResource ? (IResource) inputElement : null;
		// Anything without a workspace file gives null here, while CDT also opens external files
		// and translation units outside the workspace.
		if (!(resource instanceof IFile)) {
			return null;
		}
		return IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), (IFile) resource, true);
	}

	/**
	 * Selects the name of an element located in a file (such as a function) in a text editor and
	 * scrolls to it; does nothing for other editors or elements.
	 */
	public static void revealInEditor(IEditorPart part, ICElement element) {
		if (part instanceof ITextEditor && element instanceof ISourceReference) {
			try {
				ISourceRange range = ((ISourceReference) element).getSourceRange();
				((ITextEditor) part).selectAndReveal(range.getIdStartPos(), range.getIdLength());
			} catch (CModelException e) {
				// The element is no longer in the file: the editor stays where it is.
			}
		}
	}
}
