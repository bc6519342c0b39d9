/*
 * Contributes an "ASim/ASim Properties" menu action that opens a project property dialog for the
 * project of the selected resource. isActivable enables it for an open project that has either
 * simulation nature, and also for any folder named SWC_Sources, whatever its project's natures.
 * run then checks the project's natures and opens the matching property page on the workbench's
 * active shell. A CoreException from a nature check is printed and swallowed, and run returns true
 * even when no dialog opens.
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

public abstract class OpenASimProperties implements IActionScript
{
   @Override
   public void initialize(ActionScriptContext sc)
   {
      sc.setLabel("ASim/ASim Properties");
   }

   @Override
   public boolean run(ActionScriptContext sc)
   {
      // Casting to IResource covers both selections that isActivable admits, a project or a
      // SWC_Sources folder; getProject gives the project itself or the folder's enclosing project.
      IResource resource = (IResource) sc.getSelection();
      IProject project = resource.getProject();
      Display display = Activator.getInstance().getWorkbench().getDisplay();
      Shell shell = display.getActiveShell();
      
      try
      {
         // Manage property page for VFB Simulation project
         if(project.getNature("com.calveria.ab.asim.asimVFBSimuNature") != null)
         {
            PropertyDialog dialog = PropertyDialog.createDialogOn(shell, "com.calveria.ab.asim.properties.asimVFBPropertyPage", project);
            dialog.open();
         }
         // Manage property page for Simulated AUTOSAR system project
         else if(project.getNature("com.calveria.ab.asim.asimSASimuNature") != null)
         {
            // This branch is reached only when the VFB nature is absent, so a project with both
            // natures gets the VFB page. A project with neither nature opens nothing.
            PropertyDialog dialog = PropertyDialog.createDialogOn(shell, "com.calveria.ab.asim.properties.asimSAPropertyPage", project);
            dialog.open();
         }
      }
      catch (CoreException e)
      {
         e.printStackTrace();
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
      	// isOpen is tested before the nature checks, and the && short-circuits, so isNatureEnabled
      	// is never called on a closed project, where Eclipse would throw CoreException.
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
