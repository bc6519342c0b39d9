// Stand-in for the vendor's scripting framework (com.calveria.ecl.pluglet.scripting): a provider
// that lists several context-menu scripts at once.
package com.calveria.ecl.pluglet.scripting.iscript;

import java.util.List;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;

/**
 * Supplies a list of scripts to the context-menu host; registered through the
 * {@code asim.stubs.scripts} extension point ({@code provider} element).
 */
public interface IActionScriptProvider {

	/**
	 * Gets the scripts to offer, in menu order.
	 *
	 * @param scriptContext the context of the current selection
	 * @return the scripts, each still to be initialized by the host
	 */
	List<IActionScript> getActions(ActionScriptContext scriptContext);

	/**
	 * Base class that script providers extend.
	 */
	public static abstract class Abstract implements IActionScriptProvider {
	}
}
