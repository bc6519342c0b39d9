/*
 * Stand-in for the vendor's field validators (com.calveria.eclipse.dialogs.validators), which no
 * registry serves. Only the members that the plug-in calls are here.
 */
package com.calveria.eclipse.dialogs.validators;

/**
 * Accepts a text only when the whole text matches a regular expression.
 */
public class RegexValidator extends ValueValidator<String> {

	private final String regex;

	/**
	 * @param regex the regular expression the whole text must match
	 * @param message the text shown when it does not
	 * @param messageType the type of that message (an {@code IMessageProvider} constant)
	 */
	public RegexValidator(String regex, String message, int messageType) {
		this.regex = regex;
		setMessage(message);
		setMessageType(messageType);
	}

	@Override
	public boolean isValid(String value) {
		return value.matches(regex);
	}
}
