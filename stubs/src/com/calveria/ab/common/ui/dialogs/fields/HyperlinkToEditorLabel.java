/*
 * Stand-in for the vendor's common dialog field helpers (com.calveria.ab.common.ui.dialogs.fields),
 * which no registry serves. Only the members that the plug-in calls are here; the target is taken
 * as an EMF object instead of an AUTOSAR one.
 */
package com.calveria.ab.common.ui.dialogs.fields;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.statushandlers.StatusManager;

import com.calveria.eclipse.dialogs.FieldLabel;

/**
 * A field label drawn as a hyperlink: clicking it opens, in the workbench page, the editor of the
 * workspace file that holds the target model element.
 */
public class HyperlinkToEditorLabel extends FieldLabel {

	private final IWorkbenchPage page;

	private EObject target;

	/**
	 * @param page the page in which the editor opens
	 */
	public HyperlinkToEditorLabel(IWorkbenchPage page) {
		this.page = page;
	}

	/**
	 * @param target the model element the link leads to, or null for none
	 */
	public void setTarget(EObject target) {
		this.target = target;
	}

	@Override
	public Control createControl(Composite parent, String text) {
		Link link = new Link(parent, SWT.NONE);
		link.setText("<a>" + (text == null ? "" : text) + "</a>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		link.addListener(SWT.Selection, event -> openTarget());
		return link;
	}

	private void openTarget() {
		if (target == null) {
			return;
		}
		Resource resource = target.eResource();
		if (resource == null) {
			return;
		}
		URI uri = resource.getURI();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IFile file = null;
		if (uri.isPlatformResource()) {
			file = root.getFile(new Path(uri.toPlatformString(true)));
		} else if (uri.isFile()) {
			file = root.getFileForLocation(new Path(uri.toFileString()));
		}
		if (file == null) {
			return;
		}
		try {
			IDE.openEditor(page, file, true);
		} catch (PartInitException e) {
			StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW | StatusManager.LOG);
		}
	}
}
