/*
 * Contributes a Ctrl+P action that selects, in the active common navigator, the first project
 * referenced by the selected simulation project. run scans the pages of the active workbench
 * window for an active TreeAwareCommonNavigator part and stores it in a field. It then schedules
 * the selection on the display thread through that navigator's CommonViewer. The field is only
 * written when a navigator is found, so one found by an earlier run is reused when none is active
 * now. With no referenced project, or no navigator ever found, nothing is selected and run still
 * returns true.
 */
package scripts.simulationProject.common;

import com.calveria.ab.common.ui.views.explorer.TreeAwareCommonNavigator;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonViewer;

import util.common.ProjectManagement;

public abstract class SelectAutosarSourceProject implements IActionScript
{
	/**
	 * Set in run and read later by the asynchronous runnable; it keeps its last value between
	 * runs.
	 */
	private TreeAwareCommonNavigator currentNavigator;

	@Override
	public void initialize(ActionScriptContext sc)
	{
		sc.setLabel("ASim/Select Autosar Source Project");
		// SWT combines the modifier mask with the character, giving Ctrl+P.
		sc.setAccelerator(SWT.CTRL | 'p');
	}
	
	@Override
	public boolean isActivable(ActionScriptContext sc)
	{
		try
		{
			if(sc.selectionMatches(IProject.class) && (((IProject) sc.getSelection()).isOpen()) 
         && ((((IProject) sc.getSelection()).isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature"))
         || (((IProject) sc.getSelection()).isNatureEnabled("com.calveria.ab.asim.asimSASimuNature"))))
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

	@Override
	public boolean run(ActionScriptContext sc)
	{
		IProject project = (IProject) sc.getSelection();
		IProject[] referencedProjects = ProjectManagement.eINSTANCE.getReferencedProjects(project);
		// No referenced project means there is nothing to select, which still counts as success.
		if (referencedProjects.length == 0)
		{
			return true;
		}
		else
		{
			// When several pages have a navigator as active part, the last one iterated wins.
			for (IWorkbenchPage page : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages())
			{ 
				IWorkbenchPart activePart = page.getActivePart();
				if (activePart instanceof TreeAwareCommonNavigator) 
				{
					currentNavigator = (TreeAwareCommonNavigator)activePart;
				}
			}
			
			// Only the first referenced project is selected; any others are ignored.
			selectInActiveView(referencedProjects[0]);
		}
		return true;
	}

	@Override
	public void release(ActionScriptContext sc)
	{
		
	}
	
	private void selectInActiveView(final Object object) 
	{
		runInUIThread(new Runnable() 
		{
			public void run()
			{
				// This null check covers the case where no run has yet found an active navigator.
				CommonViewer commonViewer = currentNavigator == null ? null : currentNavigator.getCommonViewer();
				
				if (commonViewer != null)
				{
					// The single-argument setSelection of a JFace viewer does not scroll to reveal
					// the item, unlike selectReveal in SelectTargetComponent.
					commonViewer.setSelection(new StructuredSelection(object));
				}
		    }
		}, 
		false);
	}
	
	/**
	 * Display.getCurrent returns null off the UI thread, so the default display is used instead.
	 * With sync false, asyncExec returns at once and the runnable runs later on that display's
	 * thread.
	 */
	private void runInUIThread(Runnable runnable, boolean sync)
	{
		Display dpy = Display.getCurrent();
		if (dpy == null)
		{
		   dpy = Display.getDefault();
		}
		
		if (sync)
		{
		   dpy.syncExec(runnable);
		}
		else
		{
		   dpy.asyncExec(runnable);
		}
	}
}
