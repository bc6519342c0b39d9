/*
 * Stand-in for the vendor's dialog fields (com.calveria.eclipse.dialogs), which no registry
 * serves. Only the members that the plug-in and ListFieldStandardActions call are here.
 */
package com.calveria.eclipse.dialogs;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

import com.calveria.eclipse.dialogs.validators.ValueValidator;
import com.calveria.swt.actions.Action;
import com.calveria.swt.dialogs.AbstractField;

/**
 * A labelled list of elements, optionally with check boxes, and action buttons beside it.
 * Listeners hear property "selection" when the selected element is set or picked, "checked" when
 * the checked elements change and "value" when the elements change. The checked elements are kept
 * apart from the elements shown, so checks survive {@link #setValue(List)}.
 *
 * @param <T> the type of the elements
 */
public class ListField<T> extends AbstractField implements IField {

	private List<T> value;

	private final List<T> checked = new ArrayList<T>();

	private T selection;

	private boolean checkable;

	private boolean multiple = true;

	private int numLines = 5;

	private String tooltip;

	private ValueValidator<List<T>> validator;

	private Action doubleClickAction;

	private Control labelControl;

	private Table table;

	/**
	 * Creates an empty list.
	 *
	 * @param label the text shown before the list
	 */
	public ListField(String label) {
		this(label, new ArrayList<T>());
	}

	/**
	 * @param label the text shown before the list
	 * @param value the elements (copied)
	 */
	public ListField(String label, List<T> value) {
		super(label);
		this.value = new ArrayList<T>(value);
	}

	/**
	 * @param element an element of the list
	 * @return the text shown for it
	 */
	public String getText(T element) {
		return String.valueOf(element);
	}

	/**
	 * Shows other elements. The selection is kept when it is among them, otherwise it is cleared
	 * (and the listeners hear "selection").
	 *
	 * @param value the elements (copied)
	 */
	public void setValue(List<T> value) {
		List<T> oldValue = this.value;
		this.value = new ArrayList<T>(value);
		fillTable();
		firePropertyChange("value", oldValue, new ArrayList<T>(this.value)); //$NON-NLS-1$
		if (selection != null && !this.value.contains(selection)) {
			T oldSelection = selection;
			selection = null;
			firePropertyChange("selection", oldSelection, null); //$NON-NLS-1$
		}
		refreshActions();
	}

	/**
	 * @return the selected element (the first one when several are selected), or null
	 */
	public T getSelection() {
		return selection;
	}

	/**
	 * Selects an element; the listeners hear "selection" even when it was selected already.
	 *
	 * @param selection the element, or null
	 */
	public void setSelection(T selection) {
		T oldSelection = this.selection;
		this.selection = selection;
		if (table != null && !table.isDisposed()) {
			int index = value.indexOf(selection);
			if (index < 0) {
				table.deselectAll();
			} else {
				table.setSelection(index);
			}
		}
		firePropertyChange(new PropertyChangeEvent(this, "selection", oldSelection == selection ? null : oldSelection, selection)); //$NON-NLS-1$
		refreshActions();
	}

	/**
	 * @return a copy of the checked elements, shown or not
	 */
	public List<T> getCheckedElements() {
		return new ArrayList<T>(checked);
	}

	/**
	 * @param elements the elements to check (copied); all others are unchecked
	 */
	public void setCheckedElements(List<T> elements) {
		List<T> oldChecked = new ArrayList<T>(checked);
		checked.clear();
		checked.addAll(elements);
		fillTable();
		firePropertyChange("checked", oldChecked, new ArrayList<T>(checked)); //$NON-NLS-1$
		refreshActions();
	}

	/**
	 * @param checkable whether the elements have check boxes; set it before the widgets are made
	 */
	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	/**
	 * @param multiple whether several elements can be selected at once; set it before the widgets
	 *            are made
	 */
	public void setMultiple(boolean multiple) {
		this.multiple = multiple;
	}

	/**
	 * @param numLines the number of elements visible without scrolling
	 */
	public void setNumLines(int numLines) {
		this.numLines = numLines;
	}

	/**
	 * @param tooltip the tool tip of the list
	 */
	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
		if (table != null && !table.isDisposed()) {
			table.setToolTipText(tooltip);
		}
	}

	/**
	 * @param validator checks the elements in {@link #validate()}
	 */
	public void setValidator(ValueValidator<List<T>> validator) {
		this.validator = validator;
	}

	/**
	 * @param action run when an element is double-clicked, if its visibility allows it
	 */
	public void setDoubleClickAction(Action action) {
		this.doubleClickAction = action;
	}

	/**
	 * Shows and greys the action buttons again, as their actions tell now.
	 */
	public void refreshToolBar() {
		refreshActions();
	}

	@Override
	public void createWidgets(Composite parent) {
		labelControl = createLabel(parent);
		labelControl.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		table = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL | (multiple ? SWT.MULTI : SWT.SINGLE) | (checkable ? SWT.CHECK : SWT.NONE));
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true, COLUMNS - 2, 1);
		data.heightHint = numLines * table.getItemHeight();
		data.widthHint = 200;
		table.setLayoutData(data);
		table.setToolTipText(tooltip);
		table.addListener(SWT.Selection, event -> {
			if (event.detail == SWT.CHECK) {
				TableItem item = (TableItem) event.item;
				T element = elementAt(table.indexOf(item));
				List<T> oldChecked = new ArrayList<T>(checked);
				if (item.getChecked()) {
					if (!checked.contains(element)) {
						checked.add(element);
					}
				} else {
					checked.remove(element);
				}
				firePropertyChange("checked", oldChecked, new ArrayList<T>(checked)); //$NON-NLS-1$
			} else {
				T oldSelection = selection;
				selection = elementAt(table.getSelectionIndex());
				firePropertyChange("selection", oldSelection, selection); //$NON-NLS-1$
			}
			refreshActions();
		});
		table.addListener(SWT.DefaultSelection, event -> {
			if (doubleClickAction != null && isEnabled()) {
				int visibility = doubleClickAction.getVisibility();
				if ((visibility & Action.VISIBLE) != 0 && (visibility & Action.GRAYED) == 0) {
					doubleClickAction.run();
				}
			}
		});
		createActionBar(parent, true);
		fillTable();
		refresh(false);
	}

	private T elementAt(int index) {
		return index < 0 || index >= value.size() ? null : value.get(index);
	}

	private void fillTable() {
		if (table == null || table.isDisposed()) {
			return;
		}
		table.removeAll();
		for (T element : value) {
			TableItem item = new TableItem(table, SWT.NONE);
			item.setText(getText(element));
			if (checkable) {
				item.setChecked(checked.contains(element));
			}
		}
		int index = value.indexOf(selection);
		if (selection != null && index >= 0) {
			table.setSelection(index);
		}
	}

	@Override
	public void refresh(boolean layout) {
		if (table == null || table.isDisposed()) {
			return;
		}
		table.setEnabled(isEnabled());
		labelControl.setEnabled(isEnabled());
		refreshActions();
		if (layout) {
			table.getParent().layout(true);
		}
	}

	@Override
	public IMessageProvider validate() {
		if (!isEnabled() || validator == null || validator.isValid(new ArrayList<T>(value))) {
			return null;
		}
		return validator;
	}
}
