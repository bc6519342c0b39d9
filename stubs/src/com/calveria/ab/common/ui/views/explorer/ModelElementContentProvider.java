// Stand-in support for the AUTOSAR tool platform's software explorer (com.calveria.ab.common.ui.views.explorer.TreeAwareCommonNavigator): the model elements under the .arxml files.
package com.calveria.ab.common.ui.views.explorer;

import java.util.Collections;
import java.util.List;

import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Gives the software explorer the model elements of each {@code .arxml} file: the roots of the
 * file's model under the file, then each element's contained elements. The parent of an element
 * is its container, or the file of its model for a root, so that revealing an element expands the
 * path file, containers, element.
 */
public class ModelElementContentProvider implements ITreeContentProvider {

	/**
	 * @param inputElement the viewer input
	 * @return nothing: the top level comes from the workspace resources
	 */
	@Override
	public Object[] getElements(Object inputElement) {
		return new Object[0];
	}

	/**
	 * @param parentElement an {@code .arxml} file or a model element
	 * @return the roots of the file's model, or the contained elements of the element
	 */
	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IFile) {
			return modelOf((IFile) parentElement).toArray();
		}
		if (parentElement instanceof EObject) {
			return ((EObject) parentElement).eContents().toArray();
		}
		return new Object[0];
	}

	/**
	 * @param element a model element
	 * @return its container, or for a root the file its model was read from
	 */
	@Override
	public Object getParent(Object element) {
		if (element instanceof EObject) {
			EObject container = ((EObject) element).eContainer();
			return container != null ? container : fileOf((EObject) element);
		}
		return null;
	}

	/**
	 * @param element an {@code .arxml} file or a model element
	 * @return whether it has children: a file is asked for its model only when expanded
	 */
	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof IFile) {
			return true;
		}
		if (element instanceof EObject) {
			return !((EObject) element).eContents().isEmpty();
		}
		return false;
	}

	/**
	 * The look-up of a file's model, kept in this one method; the model of the file's project is
	 * loaded, or read again if its files changed, on the way.
	 *
	 * @param file an {@code .arxml} file
	 * @return the root elements of the model read from the file, empty if it has none
	 */
	private List<EObject> modelOf(IFile file) {
		Resource resource = EcorePlatformUtil.getResource(file);
		return resource == null ? Collections.<EObject> emptyList() : resource.getContents();
	}

	/**
	 * @param root a root model element
	 * @return the file its model was read from, or null
	 */
	private IFile fileOf(EObject root) {
		return EcorePlatformUtil.getFile(root);
	}
}
