// Stand-in for the vendor's scripting framework (com.calveria.ecl.pluglet.scripting): the context
// a script gets from the host (selection in, label, image and accelerator of the entry out).
package com.calveria.ecl.pluglet.scripting.context;

import java.util.ArrayList;
import java.util.List;

import com.calveria.commons.treeviewer.IDelegateItemProvider;

import org.eclipse.emf.edit.provider.IWrapperItemProvider;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Holds the selection a script works on and the menu entry the script describes. Selected tree
 * items that wrap a model object ({@link IWrapperItemProvider}, {@link IDelegateItemProvider}) are seen unwrapped through
 * {@link #getSelection()}, {@link #getSelectedElements()} and {@link #selectionMatches(Class)};
 * {@link #getRawSelection()} gives them as selected.
 */
public class ActionScriptContext {

	private List<Object> rawSelection = new ArrayList<Object>();

	private String label;

	private ImageDescriptor imageDescriptor;

	private int accelerator;

	/**
	 * Creates a context with an empty selection.
	 */
	public ActionScriptContext() {
	}

	/**
	 * Sets the selection: the elements of a structured selection, otherwise the one object (none
	 * when null).
	 *
	 * @param selection an {@link IStructuredSelection} or a single selected object
	 */
	public void setSelection(Object selection) {
		rawSelection = new ArrayList<Object>();
		if (selection instanceof IStructuredSelection) {
			rawSelection.addAll(((IStructuredSelection) selection).toList());
		} else if (selection != null) {
			rawSelection.add(selection);
		}
	}

	/**
	 * @return the selected elements as the viewer gave them
	 */
	public List<Object> getRawSelection() {
		return rawSelection;
	}

	/**
	 * @return the selected elements, unwrapped
	 */
	public List<Object> getSelectedElements() {
		List<Object> elements = new ArrayList<Object>();
		for (Object object : rawSelection) {
			elements.add(unwrap(object));
		}
		return elements;
	}

	/**
	 * @return the first selected element, unwrapped, or null when nothing is selected
	 */
	public Object getSelection() {
		return rawSelection.isEmpty() ? null : unwrap(rawSelection.get(0));
	}

	/**
	 * Tells whether something is selected and every selected element (unwrapped) is of the type.
	 *
	 * @param type the expected type
	 * @return true when the selection matches
	 */
	public boolean selectionMatches(Class<?> type) {
		if (rawSelection.isEmpty()) {
			return false;
		}
		for (Object object : getSelectedElements()) {
			if (!type.isInstance(object)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets the label of the entry: a menu path whose segments are separated by '/'; a last segment
	 * starting with "---" makes the entry a separator.
	 *
	 * @param label the menu path
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * @return the label of the entry
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * @param imageDescriptor the image of the entry
	 */
	public void setImageDescriptor(ImageDescriptor imageDescriptor) {
		this.imageDescriptor = imageDescriptor;
	}

	/**
	 * @return the image of the entry, or null
	 */
	public ImageDescriptor getImageDescriptor() {
		return imageDescriptor;
	}

	/**
	 * @param accelerator the SWT accelerator of the entry (modifier masks ORed with a key)
	 */
	public void setAccelerator(int accelerator) {
		this.accelerator = accelerator;
	}

	/**
	 * @return the SWT accelerator of the entry, 0 when none
	 */
	public int getAccelerator() {
		return accelerator;
	}

	private static Object unwrap(Object object) {
		while (object instanceof IWrapperItemProvider || object instanceof IDelegateItemProvider) {
			if (object instanceof IWrapperItemProvider) {
				object = ((IWrapperItemProvider) object).getValue();
			} else {
				object = ((IDelegateItemProvider) object).getWrapped();
			}
		}
		return object;
	}
}
