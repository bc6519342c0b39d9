/*
 * Binds the C scenario sub-tab to the launch configuration. initializeFrom reads two string
 * attributes, a matrix and a map, under the C keys from Messages and hands them to the inherited
 * setters. performApply writes the inherited values back under the same keys, and setDefaults
 * seeds both keys with EMPTY_STRING. ASimScenarioTab builds this object in createScenarioGroup and
 * forwards these calls to it. Because setDefaults is static, it needs no instance.
 */
package launchConfigurations.tabGroup.tab.scenarioTab;

import launchConfigurations.tabGroup.Messages;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.swt.widgets.Composite;

/**
 * The <code>ASimScenarioCTab</code> class encapsulates the logic for displaying and controlling
 * options in :
 *<ul>
 * 		<li>ASim scenario group.</li>
 *</ul>
 */
public class ASimScenarioCTab extends ASimScenarioBaseTab
{
  ////////////////////////////////////////
  // Constructor.
  public ASimScenarioCTab(ASimScenarioTab scenarioParent,
      Composite parent) {
	  // Only the extension text differs from the Isn sub-tab's constructor call; the base class
	  // receives it with the parent tab and composite.
	  super(scenarioParent, parent,Messages.ASimScenarioTab_CExtension);
  }
  
  
  
  ////////////////////////////////////////
  // Process data handling.
  public void initializeFrom(ILaunchConfiguration configuration) {
    try {
    	// A configuration without this attribute yields EMPTY_STRING instead of null, so a fresh
    	// configuration loads the default.
    	String scenarioMatrix = configuration.getAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX, EMPTY_STRING);
    	setScenarioMatrix(scenarioMatrix);

    	String scenarioMap = configuration.getAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MAP, EMPTY_STRING);
    	setScenariosMap(scenarioMap);

    } catch (CoreException e) {
      // A read failure is only printed. If the matrix read fails, the map read is skipped and the
      // base keeps its earlier values.
      e.printStackTrace();
    }
  }
  
  
  public void performApply(ILaunchConfigurationWorkingCopy configuration) {
    String scenarioMatrix = getScenarioMatrix();
    // The keys must match those used in initializeFrom and setDefaults, or a value saved here
    // would not load back.
    configuration.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX, scenarioMatrix);

    String scenarioMap = getScenariosMap();
    configuration.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MAP, scenarioMap);
  }
  
  
  public static void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
    configuration.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX, EMPTY_STRING);
    configuration.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MAP, EMPTY_STRING);
  }
  
  
}
