/*
 * Builds the "open C file" actions offered for a selected model element. getActions finds the
 * project through the selection's EMF resource, then reaches the SwcImplementation directly,
 * through a runnable's internal behavior, or through a component's internal behavior.
 * addActionScripts turns each Xfile of that implementation's first code descriptor into an
 * OpenCCodeFile action on the matching project file. When a runnable is selected, only the Xfiles
 * mapped to that runnable are kept. Any link that cannot be found ends with an empty list rather
 * than null.
 */
package scripts.cCode.autosar3x;

import autosar3x.commonstructure.implementation.Code;
import autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import autosar3x.swcomponent.swcinternalbehavior.InternalBehavior;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

import util.autosar30.ModelAnalysis;

public class OpenCCodeFilesProvider extends IActionScriptProvider.Abstract {

	public List<IActionScript> getActions(ActionScriptContext sc) {
		List<IActionScript> result = new ArrayList<IActionScript> ();

		Object selection = sc.getSelection();
		// A null selection gives an empty list, never null.
		if (selection==null) return result;
		
		Resource resource = null;
		// Selections that are not EObjects, or EObjects not held in a resource, stop at the next
		// check.
		if (selection instanceof EObject) resource = ((EObject) selection).eResource();
		if (resource==null) return result;
		IProject project = WorkspaceSynchronizer.getFile(resource).getProject();

		SwcImplementation implementation=null;
		RunnableEntity runnableEntity=null;
		// runnableEntity stays null unless a runnable is selected, and addActionScripts uses it as
		// a filter on the Xfiles.
		if (selection instanceof RunnableEntity) {
			runnableEntity = (RunnableEntity)selection;
			InternalBehavior ib = runnableEntity.getInternalBehavior();
			implementation = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
		}
		else if (selection instanceof AtomicSoftwareComponentType) {
			AtomicSoftwareComponentType component = (AtomicSoftwareComponentType)selection;
			InternalBehavior ib = ModelAnalysis.eINSTANCE.findInternalBehaviorAssociatedToComponent(project, component);
			implementation = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
		}
		else if (selection instanceof SwcImplementation) {
			implementation = (SwcImplementation)selection;
		}
		

		
		// implementation is still null for other selection types or when a lookup finds nothing;
		// addActionScripts returns without adding anything in that case.
		addActionScripts(project,result,implementation, runnableEntity);
		
		return result;
	}
	
	private void addActionScripts(IProject project, List<IActionScript> result, SwcImplementation implementation, RunnableEntity runnableEntity) {
		if (implementation==null) return;
		EList<Code> codeList = implementation.getCodeDescriptors();
		if (codeList==null || codeList.isEmpty()) return;
		// Only the first code descriptor is read; any further descriptors add no actions.
		Code code = codeList.get(0);
		if (code==null) return;
		EList<Xfile> xfiles = code.getXfiles();
		for (Xfile xfile:xfiles) {
			// With a runnable selected, an Xfile whose mapped runnable differs from it (or has
			// none) is skipped.
			if (runnableEntity!=null) {
				RunnableEntity xfileRunnable = ModelAnalysis.eINSTANCE.getRunnableEntity(xfile);
				if (!runnableEntity.equals(xfileRunnable)) continue;
			}
			// Entries with no URL, no URI value or no path add no action.
			if (xfile==null||xfile.getUrl()==null||xfile.getUrl().getValue()==null||xfile.getUrl().getValue().getPath()==null) continue;
			// The URI path is taken as relative to the project, e.g. a path "Src_C/a.c" gives the
			// file Src_C/a.c in that project.
			IFile file = project.getFile(xfile.getUrl().getValue().getPath());
			result.add(
				new OpenCCodeFile(file) {}
			);
		}
	}
	

}
