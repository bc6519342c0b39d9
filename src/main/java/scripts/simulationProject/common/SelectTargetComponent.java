/*
 * Selects and reveals, in the active navigator, the model element named by the simulation
 * project's SIMULATED_COMPONENT property. The element is searched in the first referenced project.
 * run reads the property and records the active TreeAwareCommonNavigator. It then picks lookups by
 * the referenced project's AUTOSAR release, trying a composition, then a software component type,
 * then a SWC-to-ECU mapping, and stops at the first non-null result. The result is handed to
 * selectInActiveView, which calls selectReveal asynchronously on the UI thread. run returns false
 * only when there is no referenced project.
 */
package scripts.simulationProject.common;

import autosar21.util.Autosar21ReleaseDescriptor;

import autosar3x.util.Autosar3xReleaseDescriptor;

import com.calveria.ab.common.ui.views.explorer.TreeAwareCommonNavigator;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonViewer;

import util.autosar21.ModelAnalysis;
import util.common.FileManagement;
import util.common.ProjectManagement;

public abstract class SelectTargetComponent implements IActionScript 
{
	/**
	 * Written only when an active navigator is found and read by the asynchronous runnable, so a
	 * navigator from an earlier run may be reused.
	 */
	private TreeAwareCommonNavigator currentNavigator;
	
	@Override
	public void initialize(ActionScriptContext sc)
	{
		sc.setLabel("ASim/Select Target Compoment");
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
		// Only the first referenced project is searched. If there is none the action reports failure,
		// unlike SelectAutosarSourceProject.
		IProject[] referencedProjects = ProjectManagement.eINSTANCE.getReferencedProjects(project);
		IProject autosarProject = referencedProjects.length == 0 ? null : referencedProjects[0];
		if (autosarProject == null)
		{
			return false;
		}
		else
		{
			// The component name comes from the simulation project itself, while the search below
			// runs in the referenced AUTOSAR project.
			String targetComponentName = FileManagement.getProperty(project,"SIMULATED_COMPONENT");
			
			// If several pages have an active navigator part, the last one iterated is kept.
			for (IWorkbenchPage page : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages())
			{ 
				IWorkbenchPart activePart = page.getActivePart();
				if (activePart instanceof TreeAwareCommonNavigator) 
				{
					currentNavigator = (TreeAwareCommonNavigator)activePart;
				}
			}
			
			// Stays null if the release is neither 2.1 nor 3.x, or if no lookup finds the name.
			EObject targetComponent = null;
			AutosarReleaseDescriptor releaseDescriptor = AutosarPreferenceUtil.getAutosarRelease(autosarProject);
			// The release descriptors are compared by identity against their singleton instances.
			if(releaseDescriptor == Autosar21ReleaseDescriptor.INSTANCE)
			{
				targetComponent = ModelAnalysis.eINSTANCE.findComposition(autosarProject, targetComponentName);
				if (targetComponent == null)
				{
					// For release 2.1 the fallback is an atomic software component type; the 3.x
					// branch below uses an application software component instead.
					targetComponent = ModelAnalysis.eINSTANCE.findAtomicSoftwareComponentType(autosarProject, targetComponentName);
				}
				if (targetComponent == null)
				{
					targetComponent = ModelAnalysis.eINSTANCE.findSwCompToEcuMapping(autosarProject, targetComponentName);
				}
			}
			else if(releaseDescriptor == Autosar3xReleaseDescriptor.INSTANCE)
			{
				targetComponent = util.autosar30.ModelAnalysis.eINSTANCE.findComposition(autosarProject, targetComponentName);
				if (targetComponent == null)
				{
					targetComponent = util.autosar30.ModelAnalysis.eINSTANCE.findApplicationSoftwareComponent(autosarProject, targetComponentName);
				}
				if (targetComponent == null)
				{
					targetComponent = util.autosar30.ModelAnalysis.eINSTANCE.findSwcToEcuMapping(autosarProject, targetComponentName);
				}
			}

			// Even a null result is wrapped, so the collection always has size one here, and run
			// still returns true.
			selectInActiveView(Collections.singleton(targetComponent));
		}
		return true;
	}

	@Override
	public void release(ActionScriptContext sc)
	{
		
	}
	
	/**
	 * Redraw is suppressed only for selections of more than one object. For the single element
	 * that run passes, the tree is not frozen.
	 */
	private void selectInActiveView(Collection<EObject> objects) 
	{
		runInUIThread(new Runnable() 
		{
		    public void run() 
		    {	 	
		        CommonViewer commonViewer = currentNavigator == null ? null : currentNavigator.getCommonViewer();
		        // Both the viewer and the tree are null when no navigator has been recorded, and
		        // the guards below skip them.
		        Tree tree = commonViewer == null ? null : commonViewer.getTree();
		        // The finally block turns redraw back on even if selectReveal throws, so the tree
		        // is not left frozen.
		        try 
		        {
		           if (objects.size() > 1 && tree != null)
		              // avoid display of intermediate, transient selection in the tree
		              tree.setRedraw(false);
		    
		           // selectReveal both selects and scrolls the element into view, given a list
		           // copy of the collection.
		           if (currentNavigator != null)
		              currentNavigator.selectReveal(new StructuredSelection(new ArrayList<EObject>(objects)));
		        }
		        finally 
		        {
		            if (objects.size() > 1 && tree != null)
		                tree.setRedraw(true);
		        }
		    }
		}, false);
	}
	
	/**
	 * Uses the current display on the UI thread, otherwise the default display. Here it is always
	 * called asynchronously, so run has returned before the selection happens.
	 */
	private void runInUIThread(Runnable runnable, boolean sync)
	{
		Display dpy = Display.getCurrent();
		if (dpy == null)
		   dpy = Display.getDefault();
		
		if (sync)
		   dpy.syncExec(runnable);
		else
		   dpy.asyncExec(runnable);
	}
}
