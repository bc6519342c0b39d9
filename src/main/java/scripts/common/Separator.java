/*
 * Adds a menu entry that shows only a separator label. It can always be activated, and running it
 * does nothing except report success.
 */
package scripts.common;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

/**
 * Menu separator entry.
 */
public abstract class Separator implements IActionScript {

	  @Override
	  public void initialize(ActionScriptContext sc) {
		// The label is set once, at initialization. No other method changes it.
		sc.setLabel("ASim/---SeparationLabel---"); //$NON-NLS-1$
	  }

	  @Override
	  public void release(ActionScriptContext sc) {
	  }
	  
	  
	  /**
	   * Always activable.
	   */
	  @Override
	  public boolean isActivable(ActionScriptContext sc) {
		  return true;
	  }

	  /**
	   * Does nothing.
	   */
	  @Override
	  public boolean run(ActionScriptContext sc) {
		  return true;
	  }
}
