// Stand-in support for the AUTOSAR tool platform's software explorer (com.calveria.ab.common.ui.views.explorer.TreeAwareCommonNavigator): labels of the model elements.
package com.calveria.ab.common.ui.views.explorer;

import java.lang.reflect.Method;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels the model elements in the software explorer: the short name of an element that has
 * one, otherwise the simple name of its class.
 */
public class ModelElementLabelProvider extends LabelProvider {

	/**
	 * @param element a model element
	 * @return its {@code getShortName()} if it has such a method answering a name, else its class's
	 *         simple name
	 */
	@Override
	public String getText(Object element) {
		try {
			Method getShortName = element.getClass().getMethod("getShortName");
			Object shortName = getShortName.invoke(element);
			if (shortName != null) {
				return shortName.toString();
			}
		} catch (ReflectiveOperationException e) {
			// no short name: the class name below
		}
		return element.getClass().getSimpleName();
	}
}
