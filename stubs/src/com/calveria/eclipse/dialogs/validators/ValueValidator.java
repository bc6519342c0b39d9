/*
 * Stand-in for the vendor's field validators (com.calveria.eclipse.dialogs.validators), which no
 * registry serves. Only the members that the plug-in and the field stand-ins call are here.
 */
package com.calveria.eclipse.dialogs.validators;

import org.eclipse.jface.dialogs.IMessageProvider;

/**
 * Checks the value of a field. When {@link #isValid(Object)} says no, the message and its type
 * (an {@link IMessageProvider} constant) are shown in the dialog's title area.
 *
 * @param <T> the type of the value checked
 */
public abstract class ValueValidator<T> implements IMessageProvider {

	private String message;

	private int messageType = IMessageProvider.ERROR;

	/**
	 * Checks a value; a value found bad should set the message first.
	 *
	 * @param value the field's value
	 * @return whether the value is good
	 */
	public abstract boolean isValid(T value);

	/**
	 * @param message the text telling what is wrong
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @param messageType {@link IMessageProvider#ERROR}, {@link IMessageProvider#WARNING} or
	 *            {@link IMessageProvider#INFORMATION}
	 */
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	/**
	 * @return the text telling what is wrong
	 */
	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * @return the type of the message
	 */
	@Override
	public int getMessageType() {
		return messageType;
	}
}
