/*
 * Stand-in for the vendor's SWT field library (com.calveria.swt.dialogs), which no registry
 * serves. Only the members that the plug-in and the field stand-ins call are here.
 */
package com.calveria.swt.dialogs;

import java.beans.PropertyChangeListener;

import org.eclipse.swt.widgets.Composite;

/**
 * A labelled input that creates its widgets in a parent with a four-column grid layout and tells
 * its listeners about changes (property "value", "selection", "checked").
 */
public interface IField {

	/**
	 * Creates the widgets of the field in a parent whose layout is a four-column {@code GridLayout}.
	 *
	 * @param parent the parent composite
	 */
	void createWidgets(Composite parent);

	/**
	 * Puts the field's state (value, enablement, actions) into its widgets, if they exist.
	 *
	 * @param layout whether the parent is laid out again afterwards
	 */
	void refresh(boolean layout);

	/**
	 * @param enabled whether the user can edit the field
	 */
	void setEnabled(boolean enabled);

	/**
	 * @return whether the user can edit the field
	 */
	boolean isEnabled();

	/**
	 * @param listener told of every change of the field
	 */
	void addPropertyChangeListener(PropertyChangeListener listener);

	/**
	 * @param listener a listener added before
	 */
	void removePropertyChangeListener(PropertyChangeListener listener);
}
