// Stand-in for the vendor's scripting framework (com.calveria.ecl.pluglet.scripting): the contract
// of a context-menu script, with only the members the product's scripts implement.
package com.calveria.ecl.pluglet.scripting.iscript;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;

/**
 * A script offered in the context menu of a selection. The host calls {@link #initialize} and
 * {@link #isActivable} each time the menu is built, {@link #run} when the user picks the entry and
 * {@link #release} once the context is no longer used.
 */
public interface IActionScript {

	/**
	 * Sets up the entry: label (a menu path such as "ASim/New C Scenario"), image, accelerator.
	 *
	 * @param sc the context of the current selection
	 */
	void initialize(ActionScriptContext sc);

	/**
	 * Tells whether the script applies to the selection of the context; only then is it shown.
	 *
	 * @param sc the context of the current selection
	 * @return true when the entry is offered
	 */
	boolean isActivable(ActionScriptContext sc);

	/**
	 * Runs the script on the selection of the context.
	 *
	 * @param sc the context of the current selection
	 * @return true when the script succeeded
	 */
	boolean run(ActionScriptContext sc);

	/**
	 * Frees what {@link #initialize} set up.
	 *
	 * @param sc the context of the current selection
	 */
	void release(ActionScriptContext sc);
}
