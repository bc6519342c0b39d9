/*
 * Stand-in for the vendor's tree viewer library (com.calveria.commons.treeviewer), which no
 * registry serves. Only the member that the plug-in calls is here.
 */
package com.calveria.commons.treeviewer;

/**
 * A tree node that stands for another object, such as an explorer node wrapping a model element.
 */
public interface IDelegateItemProvider {

	/**
	 * @return the object the node stands for
	 */
	Object getWrapped();
}
