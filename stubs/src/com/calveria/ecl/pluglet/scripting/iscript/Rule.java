// Stand-in for the vendor's scripting framework (com.calveria.ecl.pluglet.scripting): the
// annotation that declares a validation rule on a script method.
package com.calveria.ecl.pluglet.scripting.iscript;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method {@code String m(T current)} of a registered script as a validation rule for
 * model objects of type {@code T}: it returns null when the object is valid, otherwise the problem
 * message. A {@link FixRule} with the same id repairs what it reports.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Rule {

	/**
	 * @return the identifier of the rule, shared with its fix
	 */
	String id();

	/**
	 * @return the name shown to the user
	 */
	String label();

	/**
	 * @return the category the rule belongs to
	 */
	String category();
}
