/*
 * Stand-in for the vendor's common dialog field helpers (com.calveria.ab.common.ui.dialogs.fields),
 * which no registry serves. Only the members that the plug-in calls are here.
 */
package com.calveria.ab.common.ui.dialogs.fields;

import org.eclipse.core.runtime.OperationCanceledException;

import com.calveria.eclipse.dialogs.ListField;
import com.calveria.swt.actions.Action;

/**
 * The usual actions of a list field: a New button, an Add button and a double-click action. A
 * subclass tells their labels, when they can run ({@code can...}) and what they do
 * ({@code exec...}); a button that cannot run is greyed.
 *
 * @param <T> the type of the list's elements
 */
public abstract class ListFieldStandardActions<T> {

	/** The list field the actions belong to. */
	protected final ListField<T> list;

	/**
	 * @param list the list field the actions belong to
	 */
	public ListFieldStandardActions(ListField<T> list) {
		this.list = list;
	}

	/**
	 * @return the text of the New button
	 */
	public String getNewActionLabel() {
		return "New\u2026"; //$NON-NLS-1$
	}

	/**
	 * @return whether the New button can run now
	 */
	public boolean canNew() {
		return true;
	}

	/**
	 * Runs the New button.
	 */
	public abstract void execNew();

	/**
	 * @return the text of the Add button
	 */
	public String getAddActionLabel() {
		return "Add\u2026"; //$NON-NLS-1$
	}

	/**
	 * @return whether the Add button can run now
	 */
	public boolean canAdd() {
		return true;
	}

	/**
	 * Runs the Add button.
	 */
	public abstract void execAdd();

	/**
	 * @return whether a double-click runs now: when an element is selected
	 */
	public boolean canDoubleClick() {
		return list.getSelection() != null;
	}

	/**
	 * Runs the double-click on the selected element.
	 */
	public abstract void execDoubleClick();

	/**
	 * Adds the New button to the list.
	 *
	 * @return this, to chain further additions
	 */
	public ListFieldStandardActions<T> addNewButton() {
		list.addAction(new Action.Stub(getNewActionLabel()) {

			@Override
			public String getLabel() {
				return getNewActionLabel();
			}

			@Override
			public int getVisibility() {
				return canNew() ? VISIBLE : VISIBLE | GRAYED;
			}

			@Override
			public void run() {
				execNew();
			}
		});
		return this;
	}

	/**
	 * Adds the Add button to the list.
	 *
	 * @return this, to chain further additions
	 */
	public ListFieldStandardActions<T> addAddButton() {
		list.addAction(new Action.Stub(getAddActionLabel()) {

			@Override
			public String getLabel() {
				return getAddActionLabel();
			}

			@Override
			public int getVisibility() {
				return canAdd() ? VISIBLE : VISIBLE | GRAYED;
			}

			@Override
			public void run() {
				try {
					execAdd();
				} catch (OperationCanceledException e) {
					// The add action's dialog was cancelled: nothing more to do.
				}
			}
		});
		return this;
	}

	/**
	 * Makes a double-click on an element run {@link #execDoubleClick()} when
	 * {@link #canDoubleClick()} allows it.
	 *
	 * @return this, to chain further additions
	 */
	public ListFieldStandardActions<T> addDoubleClickAction() {
		list.setDoubleClickAction(new Action.Stub("Open") { //$NON-NLS-1$

			@Override
			public int getVisibility() {
				return canDoubleClick() ? VISIBLE : VISIBLE | GRAYED;
			}

			@Override
			public void run() {
				execDoubleClick();
			}
		});
		return this;
	}
}
