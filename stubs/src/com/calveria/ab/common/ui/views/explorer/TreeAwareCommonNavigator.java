// Stands in for the AUTOSAR tool platform's software explorer view com.calveria.ab.common.ui.views.explorer.TreeAwareCommonNavigator; only the members this product calls.
package com.calveria.ab.common.ui.views.explorer;

import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.statushandlers.StatusManager;

/**
 * The software explorer: a Common Navigator view of the workspace projects, their resources and,
 * under each {@code .arxml} file, the AUTOSAR model elements the file holds. Registered under the
 * view ids {@code com.calveria.ab.aat.ui.explorer.software} and
 * {@code com.calveria.ab.aat.project.ui.software.logical}; the content comes from the viewer
 * bindings of those ids. {@link #getCommonViewer()} is inherited. A double-click on a model element
 * opens the editor registered for its type under the extension point {@code asim.stubs.modelEditors}.
 */
public class TreeAwareCommonNavigator extends CommonNavigator {

	/**
	 * @return the tree viewer of this view, the same as {@link #getCommonViewer()}
	 */
	public TreeViewer getViewer() {
		return getCommonViewer();
	}

	/**
	 * Selects the given elements and expands the tree down to them; for a model element the path is
	 * its file, its containers, the element. The files of the model elements are refreshed first,
	 * since their model may have been read again since the tree showed them.
	 *
	 * @param selection the elements to select: resources and model elements
	 */
	@Override
	public void selectReveal(ISelection selection) {
		CommonViewer viewer = getCommonViewer();
		if (viewer != null && selection instanceof IStructuredSelection) {
			for (Object element : ((IStructuredSelection) selection).toList()) {
				IFile file = element instanceof EObject ? EcorePlatformUtil.getFile((EObject) element) : null;
				if (file != null) {
					viewer.refresh(file);
				}
			}
		}
		super.selectReveal(selection);
	}

	/**
	 * @return the workspace root, whose projects are the top level of the tree
	 */
	@Override
	protected Object getInitialInput() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	/**
	 * Opens a double-clicked model element in the editor registered for its type (its class, a
	 * superclass or an interface, by fully qualified name) with a {@link ModelElementEditorInput};
	 * anything else is expanded or collapsed as the common navigator does.
	 *
	 * @param event the double-click
	 */
	@Override
	public void handleDoubleClick(DoubleClickEvent event) {
		Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
		String editorId = element instanceof EObject ? editorIdOf(element.getClass()) : null;
		if (editorId == null) {
			super.handleDoubleClick(event);
			return;
		}
		try {
			getSite().getPage().openEditor(new ModelElementEditorInput((EObject) element), editorId);
		} catch (PartInitException e) {
			StatusManager.getManager().handle(e.getStatus(), StatusManager.SHOW | StatusManager.LOG);
		}
	}

	private static String editorIdOf(Class<?> type) {
		if (type == null) {
			return null;
		}
		for (IConfigurationElement modelEditor : Platform.getExtensionRegistry().getConfigurationElementsFor("asim.stubs.modelEditors")) { //$NON-NLS-1$
			if (type.getName().equals(modelEditor.getAttribute("type"))) { //$NON-NLS-1$
				return modelEditor.getAttribute("editorId"); //$NON-NLS-1$
			}
		}
		for (Class<?> anInterface : type.getInterfaces()) {
			String editorId = editorIdOf(anInterface);
			if (editorId != null) {
				return editorId;
			}
		}
		return editorIdOf(type.getSuperclass());
	}
}
