/*
 * Supplies the menu actions for scenario projects. Each call builds a new list: the AUTOSAR 3.x
 * update action, a separator, the C and Isn scenario creators, then everything in the static
 * actions list.
 */
package scripts.scenarioProject.common;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;

import java.util.ArrayList;
import java.util.List;

import scripts.common.Separator;
import scripts.scenarioProject.autosar3x.UpdateScenarioAPI;

/**
 * Plugin extension scripts provider class.
 */
public class ScriptProvider extends IActionScriptProvider.Abstract{
	/**
	 * Static and mutable, so entries added by any code appear in every later getActions result,
	 * after the built-in ones.
	 */
	public static List<IActionScript> actions = new ArrayList<IActionScript>();

	/**
	 * Return the scenario project actions followed by the registered ones.
	 */
	public List<IActionScript> getActions(ActionScriptContext scriptContext) {
		
		List<IActionScript> result = new ArrayList<IActionScript>();
		// The empty anonymous subclasses exist because each action class is abstract. New
		// instances are created on every call.
		result.add(new UpdateScenarioAPI() {});
		result.add(new Separator() {});
		
		result.add(new CreateCScenario() {});
		
		result.add(new CreateIsnScenario() {});
		result.addAll(actions);

		return result;
	}

}
