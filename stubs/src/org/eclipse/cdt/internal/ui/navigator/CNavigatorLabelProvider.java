/*
 * Stand-in for Eclipse CDT's navigator label provider, which no registry serves: C elements are
 * named by their element name, other resources by their name.
 */
package org.eclipse.cdt.internal.ui.navigator;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels of the C elements shown by {@link CNavigatorContentProvider}.
 */
public class CNavigatorLabelProvider extends LabelProvider {

	/**
	 * Plain names without icons; CDT adds icons and function signatures.
	 */
	@Override
	public String getText(Object element) {
		if (element instanceof ICElement) {
			return ((ICElement) element).getElementName();
		}
		if (element instanceof IResource) {
			return ((IResource) element).getName();
		}
		return super.getText(element);
	}
}
