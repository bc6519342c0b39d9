/*
 * Contributes the "ASim/Simulate..." action, which opens the run launch configuration dialog for
 * the selected simulation project. The ASIM license token is checked in initialize, isActivable
 * and run. Without it the label gains a "(no license)" suffix and run returns false without
 * opening anything. isActivable resets the label on each call, so the label follows the license
 * state after initialization. It enables the action only for open projects that have either
 * simulation nature.
 */
package scripts.simulationProject.common;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import launchConfigurations.openDialog.LaunchConfigurationManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public abstract class OpenLaunchConfigurationDialog implements IActionScript
{
   @Override
   public void initialize(ActionScriptContext sc)
   {
      sc.setImageDescriptor(Activator.getImageDescriptor("icons/menu/ASimRun.gif"));
			// Label depends on whether the ASIM license token is checked out
	      if (!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) 
	      { 
	      	sc.setLabel("ASim/Simulate... (no license)");
	      } 
	      else
	      {
	         sc.setLabel("ASim/Simulate...");
	      }
   }

   @Override
   public boolean run(ActionScriptContext sc)
   {
      // Simulation requires the ASIM license token
      if (!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) { return false; }

      // The cast relies on isActivable admitting only IProject selections.
      IProject project = (IProject) sc.getSelection();      
      // A new manager is created on each run, so no state carries over between runs.
      LaunchConfigurationManager launchConfig = new LaunchConfigurationManager();
      launchConfig.openRunLaunchConfiguration(project);
      return true;
   }

   @Override
   public void release(ActionScriptContext sc)
   {
   	
   }

   @Override
   public boolean isActivable(ActionScriptContext sc)
   {
      // Label depends on whether the ASIM license token is checked out
      if (!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) 
      {
      	// The label is reset here as well as in initialize, so a token checked out or lost after
      	// startup shows on the next activation check.
      	sc.setLabel("ASim/Simulate... (no license)");
      } 
      else 
      {
      	sc.setLabel("ASim/Simulate...");
      }

      try
      {
         // Parentheses group the two nature checks as one alternative, so the project must match
         // IProject, be open, and have at least one of the natures.
         if(sc.selectionMatches(IProject.class) && (((IProject) sc.getSelection()).isOpen()) 
         && (((IProject) sc.getSelection()).isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature")
         || (((IProject) sc.getSelection()).isNatureEnabled("com.calveria.ab.asim.asimSASimuNature"))))
         {
            return true;
         }
      } catch (CoreException e)
      {
         e.printStackTrace();
      }
      return false;
   }
}
