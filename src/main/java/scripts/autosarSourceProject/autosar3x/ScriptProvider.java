/*
 * Supplies this model version's menu actions in a fixed order: CreateFenvoVio, scenario-project
 * creation, a separator, then the C and Isn scenario file actions. Each abstract script is created
 * as an empty anonymous subclass, and a new list with new instances is built on every call.
 */
package scripts.autosarSourceProject.autosar3x;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;

import java.util.ArrayList;
import java.util.List;

import scripts.common.Separator;

public class ScriptProvider extends IActionScriptProvider.Abstract {

	@Override
	public List<IActionScript> getActions(final ActionScriptContext scriptContext) {
		List<IActionScript> result = new ArrayList<IActionScript>();
		result.add(new CreateFenvoVio(){});
		result.add(new CreateASimScenarioProject() {
		});
		result.add(new Separator() {
		});
		result.add(new CreateCScenario(){});
		result.add(new CreateIsnScenario(){});
		return result;
	}
}
