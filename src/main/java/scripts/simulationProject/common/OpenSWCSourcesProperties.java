/*
 * Contributes the "ASim/Select SWC sources" action, which opens the SWC sources property page for
 * the project of the selected resource. It is enabled for an open project with either simulation
 * nature, or for any folder named SWC_Sources. run picks the VFB or simulated-system sources page
 * from the project's natures. A project with both natures gets the VFB page, and a project with
 * neither opens nothing. Nature lookup failures are printed, and run still returns true.
 */
package scripts.simulationProject.common;

import com.calveria.ab.asim.Activator;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.dialogs.PropertyDialog;

public abstract class OpenSWCSourcesProperties implements IActionScript
{
   @Override
   public void initialize(ActionScriptContext sc)
   {
      sc.setLabel("ASim/Select SWC sources");
   }

   @Override
   public boolean run(ActionScriptContext sc)
   {
   	// For a SWC_Sources folder selection, getProject resolves the enclosing project, whose natures
   	// then decide the page.
   	IResource resource = (IResource) sc.getSelection();
      IProject project = resource.getProject();
   	Display display = Activator.getInstance().getWorkbench().getDisplay();
      Shell shell = display.getActiveShell();
      
      try
      {
      	// Manage property page for VFB Simulation project
         if(project.getNature("com.calveria.ab.asim.asimVFBSimuNature") != null)
         {
         	PropertyDialog dialog = PropertyDialog.createDialogOn(shell, "com.calveria.ab.asim.properties.swcSourcesVFBPropertyPage", project);
         	dialog.open();
         }
      	// Manage property page for Simulated AUTOSAR system project
         else if(project.getNature("com.calveria.ab.asim.asimSASimuNature") != null)
         {
         	// Only tried when getNature found no VFB nature; getNature returns null for an absent
         	// nature rather than throwing.
         	PropertyDialog dialog = PropertyDialog.createDialogOn(shell, "com.calveria.ab.asim.properties.swcSourcesSAPropertyPage", project);
         	dialog.open();
         }
			
		} 
      catch (CoreException e1)
		{
			e1.printStackTrace();
		}

      return true;
   }

   @Override
   public void release(ActionScriptContext sc)
   {
   	
   }

   @Override
   public boolean isActivable(ActionScriptContext sc)
   {
      try
		{
      	// Checking isOpen first keeps isNatureEnabled from being called on a closed project, which
      	// would throw CoreException.
      	if(sc.selectionMatches(IProject.class) && (((IProject) sc.getSelection()).isOpen()) 
      	&& ((((IProject) sc.getSelection()).isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature"))
      	|| (((IProject) sc.getSelection()).isNatureEnabled("com.calveria.ab.asim.asimSASimuNature"))))
         {
				return true;
			}
      	else if(sc.selectionMatches(IFolder.class) && (("SWC_Sources").equals(((IFolder) sc.getSelection()).getName())))
         {
         	return true;
         }         	

		} 
      catch (CoreException e)
		{
			e.printStackTrace();
		}
      return false;
   }
}
