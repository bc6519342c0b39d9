/*
 * Builds the ASim action list in a fixed order: simulate, a separator, the two selection actions,
 * another separator, then the two property actions. Each action class shown here is abstract, so
 * each entry is an empty anonymous subclass, and a fresh set of instances is built on each call.
 */
package scripts.simulationProject.common;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;

import java.util.ArrayList;
import java.util.List;

import scripts.common.Separator;

public class ScriptProvider extends IActionScriptProvider.Abstract
{
  public List<IActionScript> getActions(ActionScriptContext scriptContext)
   {
      // Insertion order is the order of the returned list; the separators split it into three
      // groups.
      List<IActionScript> result = new ArrayList<IActionScript>();
      result.add(new OpenLaunchConfigurationDialog()
      {
      });
      result.add(new Separator()
      {
      });
      result.add(new SelectAutosarSourceProject()
      {
      });
      result.add(new SelectTargetComponent()
      {
      });
      result.add(new Separator()
      {
      });
      result.add(new OpenSWCSourcesProperties()
      {
      });
      result.add(new OpenASimProperties()
      {
      });
      return result;
   }

}
