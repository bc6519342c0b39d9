package scripts.autosarSourceProject.autosar21;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;

import java.util.ArrayList;
import java.util.List;

import scripts.common.Separator;
import scripts.scenarioProject.autosar21.UpdateScenarioAPI;

/**
 * Supplies the ASim actions. Each is created as an anonymous subclass because the action classes
 * are abstract.
 */
public class ScriptProvider extends IActionScriptProvider.Abstract {

	/**
	 * Gets a list of installed actions that can be run.
	 * 
	 * @param scriptContext An instance of {@link ActionScriptContext} which
	 *            holds information from the action scripting engine.
	 * @return List of {@link IActionScript} instances ready to run.
	 */
	public List<IActionScript> getActions(ActionScriptContext scriptContext) {
		List<IActionScript> result = new ArrayList<IActionScript>();

		// List order is the entry order. The two Separator entries split project creation,
		// scenario file creation and the scenario API update into groups.
		result.add(new CreateFenvoVio() {});
		result.add(new CreateASimScenarioProject() {});
		result.add(new Separator() {});
		result.add(new CreateCScenario() {});
		result.add(new CreateIsnScenario() {});
		result.add(new Separator() {});
		result.add(new UpdateScenarioAPI() {});
		
		return result;
	}

}
