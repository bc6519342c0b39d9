/*
 * Binds the Isn scenario sub-tab to the launch configuration in the same way the C sub-tab does,
 * using the Isn matrix and map keys from Messages. initializeFrom loads the two attributes into
 * the inherited state, and performApply stores that state back under the same keys. The static
 * setDefaults writes EMPTY_STRING to both keys without needing an instance. The parent
 * ASimScenarioTab creates this sub-tab and calls these methods after the C sub-tab's.
 */
package launchConfigurations.tabGroup.tab.scenarioTab;

import launchConfigurations.tabGroup.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;

/**
 * The <code>ASimScenarioIsnTab</code> class encapsulates the logic for displaying and controlling
 * options in :
 *<ul>
 * 		<li>ASim scenario group.</li>
 *</ul>
 */
public class ASimScenarioIsnTab extends ASimScenarioBaseTab
{
  
  ////////////////////////////////////////
  // Constructor.
  public ASimScenarioIsnTab(ASimScenarioTab scenarioParent,
      Composite parent) {
	  // The Isn extension text is the only argument that sets this sub-tab apart from the C one.
	  super(scenarioParent, parent,Messages.ASimScenarioTab_IsnExtension);
  }
  
  
  
  ////////////////////////////////////////
  // Process data handling.
  public void initializeFrom(ILaunchConfiguration configuration) {
    try {
    	// A missing key falls back to EMPTY_STRING, so the setter is never handed null from an
    	// absent attribute.
    	String scenarioMatrix = configuration.getAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_Isn_MATRIX, EMPTY_STRING);
    	setScenarioMatrix(scenarioMatrix);

    	String scenarioMap = configuration.getAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_Isn_MAP, EMPTY_STRING);
    	setScenariosMap(scenarioMap);

    } catch (CoreException e) {
      // An exception is printed and swallowed. Fields that were not yet set keep whatever the base
      // class already held.
      e.printStackTrace();
    }
  }
  
  
  public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    String scenarioMatrix = getScenarioMatrix();
    // These Isn keys must stay identical to those read in initializeFrom and seeded in
    // setDefaults.
    configuration.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_Isn_MATRIX, scenarioMatrix);

    String scenarioMap = getScenariosMap();
    configuration.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_Isn_MAP, scenarioMap);
  }
  
  
  public static void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    configuration.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_Isn_MATRIX, EMPTY_STRING);
    configuration.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_Isn_MAP, EMPTY_STRING);
  }
  
}
