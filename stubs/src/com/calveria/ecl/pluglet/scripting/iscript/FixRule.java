// Stand-in for the vendor's scripting framework (com.calveria.ecl.pluglet.scripting): the
// annotation that declares the repair of a validation rule on a script method.
package com.calveria.ecl.pluglet.scripting.iscript;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method {@code boolean m(T current)} of a registered script as the fix of the
 * {@link Rule} with the same id, called on an object that rule reported.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FixRule {

	/**
	 * @return the identifier of the rule this fix repairs
	 */
	String id();

	/**
	 * @return the name shown to the user
	 */
	String label();
}
