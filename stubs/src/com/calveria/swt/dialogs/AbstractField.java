/*
 * Stand-in for the vendor's SWT field library (com.calveria.swt.dialogs), which no registry
 * serves: the base shared by the field stand-ins.
 */
package com.calveria.swt.dialogs;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

import com.calveria.swt.actions.Action;

/**
 * Base of the fields: label, enablement, property change listeners and action buttons.
 */
public abstract class AbstractField implements IField {

	/** Number of grid columns a field fills: label, two for the input, one for the actions. */
	protected static final int COLUMNS = 4;

	private final PropertyChangeSupport support = new PropertyChangeSupport(this);

	private final String label;

	private boolean enabled = true;

	private final List<Action> actions = new ArrayList<Action>();

	private final Map<Action, Button> buttons = new LinkedHashMap<Action, Button>();

	/**
	 * @param label the text shown before the input
	 */
	protected AbstractField(String label) {
		this.label = label;
	}

	/**
	 * @return the text shown before the input
	 */
	protected String getLabel() {
		return label;
	}

	/**
	 * Adds a button for the action; call it before {@link #createWidgets(Composite)}.
	 *
	 * @param action the action
	 */
	public void addAction(Action action) {
		actions.add(action);
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		refresh(false);
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}

	/**
	 * Tells the listeners of a change; nothing is told when both values are equal and not null.
	 *
	 * @param property the property name
	 * @param oldValue the value before
	 * @param newValue the value after
	 */
	protected void firePropertyChange(String property, Object oldValue, Object newValue) {
		support.firePropertyChange(property, oldValue, newValue);
	}

	/**
	 * Passes an event of another field on to the listeners, keeping its source.
	 *
	 * @param event the event
	 */
	protected void firePropertyChange(PropertyChangeEvent event) {
		support.firePropertyChange(event);
	}

	/**
	 * Creates the label in the first column.
	 *
	 * @param parent the parent composite
	 * @return the label control
	 */
	protected Control createLabel(Composite parent) {
		Label labelControl = new Label(parent, SWT.NONE);
		labelControl.setText(label == null ? "" : label); //$NON-NLS-1$
		return labelControl;
	}

	/**
	 * Creates the action buttons in the last column (an empty bar when there are none).
	 *
	 * @param parent the parent composite
	 * @param vertical whether the buttons are stacked
	 * @return the bar holding the buttons
	 */
	protected Composite createActionBar(Composite parent, boolean vertical) {
		Composite bar = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(vertical ? 1 : Math.max(1, actions.size()), false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		bar.setLayout(layout);
		bar.setLayoutData(new GridData(SWT.FILL, vertical ? SWT.TOP : SWT.CENTER, false, false));
		buttons.clear();
		for (final Action action : actions) {
			final Button button = new Button(bar, (action.getStyle() & Action.TOGGLE) != 0 ? SWT.CHECK : SWT.PUSH);
			button.setText(action.getLabel());
			if (action.getImage() != null) {
				button.setImage(action.getImage());
			}
			button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			button.addListener(SWT.Selection, event -> {
				action.run();
				refreshActions();
			});
			buttons.put(action, button);
		}
		refreshActions();
		return bar;
	}

	/**
	 * Shows, greys, labels and checks the action buttons as their actions tell now.
	 */
	protected void refreshActions() {
		for (Map.Entry<Action, Button> entry : buttons.entrySet()) {
			Action action = entry.getKey();
			Button button = entry.getValue();
			if (button.isDisposed()) {
				continue;
			}
			int visibility = action.getVisibility();
			boolean visible = (visibility & Action.VISIBLE) != 0;
			button.setVisible(visible);
			((GridData) button.getLayoutData()).exclude = !visible;
			button.setEnabled((visibility & Action.GRAYED) == 0 && (enabled || (action.getStyle() & Action.ALWAYS_ENABLED) != 0));
			button.setText(action.getLabel());
			if ((action.getStyle() & Action.TOGGLE) != 0) {
				button.setSelection(action.getBooleanState());
			}
			button.getParent().layout();
		}
	}
}
