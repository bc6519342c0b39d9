/*
 * Stand-in for the vendor's dialog fields (com.calveria.eclipse.dialogs), which no registry
 * serves. Only the members that the plug-in calls are here.
 */
package com.calveria.eclipse.dialogs;

import org.eclipse.jface.dialogs.IMessageProvider;

import com.calveria.swt.dialogs.CompositeField;

/**
 * A framed, titled section of fields. Its listeners hear every change of the inner fields;
 * enabling it enables them all; it is valid when all inner fields are.
 */
public class SectionField extends CompositeField implements IField {

	/**
	 * @param title the section title
	 * @param fields the inner fields
	 */
	public SectionField(String title, IField[] fields) {
		super(title, fields);
		setGroup(true);
	}

	@Override
	public IMessageProvider validate() {
		if (!isEnabled()) {
			return null;
		}
		for (com.calveria.swt.dialogs.IField field : getFields()) {
			if (field instanceof IField) {
				IMessageProvider failed = ((IField) field).validate();
				if (failed != null) {
					return failed;
				}
			}
		}
		return null;
	}
}
