// Stand-in support for the AUTOSAR tool platform's software explorer (com.calveria.ab.common.ui.views.explorer.TreeAwareCommonNavigator): the editor input of a model element it opens.
package com.calveria.ab.common.ui.views.explorer;

import java.util.Objects;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * The editor input of one model element opened from the software explorer: it adapts to the
 * element ({@link EObject}) and is named by the element's short name.
 */
public class ModelElementEditorInput implements IEditorInput {

	private final EObject element;

	/**
	 * @param element the model element to edit
	 */
	public ModelElementEditorInput(EObject element) {
		this.element = element;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return adapter.isInstance(element) ? adapter.cast(element) : null;
	}

	@Override
	public boolean exists() {
		return element.eResource() != null;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	/**
	 * @return the element's short name, as the explorer shows it
	 */
	@Override
	public String getName() {
		return new ModelElementLabelProvider().getText(element);
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return getName();
	}

	/**
	 * @return whether the other input edits the same element, so that opening it again shows the
	 *         editor already open
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof ModelElementEditorInput && ((ModelElementEditorInput) other).element == element;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(element);
	}
}
