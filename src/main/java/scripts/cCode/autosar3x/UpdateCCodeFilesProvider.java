/*
 * Builds the "update C file" actions for a selected model element. getActions follows the project
 * through the selection's EMF resource, then reaches the SwcImplementation directly, through a
 * runnable's internal behavior, or through a component's internal behavior. It creates one
 * UpdateCCodeFile action for each Xfile of the implementation's first code descriptor, passing the
 * implementation, the project file and the Xfile. A selected runnable limits the actions to Xfiles
 * mapped to it, and any missing link yields an empty list.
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

public class UpdateCCodeFilesProvider extends IActionScriptProvider.Abstract {

	public List<IActionScript> getActions(ActionScriptContext sc) {
		List<IActionScript> result = new ArrayList<IActionScript> ();

		Object selection = sc.getSelection();
		// A null selection gives an empty list, never null.
		if (selection==null) return result;
		
		Resource resource = null;
		if (selection instanceof EObject) resource = ((EObject) selection).eResource();
		// Non-EObject selections and objects outside any resource have no project and give no
		// actions.
		if (resource==null) return result;
		IProject project = WorkspaceSynchronizer.getFile(resource).getProject();

		SwcImplementation implementation=null;
		// Set only when a runnable is selected; it then filters the Xfiles below.
		RunnableEntity runnableEntity=null;
		if (selection instanceof RunnableEntity) {
			runnableEntity = (RunnableEntity)selection;
			InternalBehavior ib = runnableEntity.getInternalBehavior();
			implementation = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
		}
		else if (selection instanceof AtomicSoftwareComponentType) {
			AtomicSoftwareComponentType component = (AtomicSoftwareComponentType)selection;
			// A component reaches its implementation in two lookups: component to internal
			// behavior, then internal behavior to implementation.
			InternalBehavior ib = ModelAnalysis.eINSTANCE.findInternalBehaviorAssociatedToComponent(project, component);
			implementation = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
		}
		else if (selection instanceof SwcImplementation) {
			implementation = (SwcImplementation)selection;
		}
		
		// Also reached for any other selection type, since implementation keeps its null start
		// value.
		if (implementation==null) return result;
		EList<Code> codeList = implementation.getCodeDescriptors();
		if (codeList==null || codeList.isEmpty()) return result;
		// Only the first code descriptor is read.
		Code code = codeList.get(0);
		if (code==null) return result;
		EList<Xfile> xfiles = code.getXfiles();
		for (Xfile xfile:xfiles) {
			// Xfiles mapped to another runnable, or to none, are skipped when a runnable is
			// selected.
			if (runnableEntity!=null) {
				RunnableEntity xfileRunnable = ModelAnalysis.eINSTANCE.getRunnableEntity(xfile);
				if (!runnableEntity.equals(xfileRunnable)) continue;
			}
			// Entries with no URL, no URI value or no path give no action.
			if (xfile==null||xfile.getUrl()==null||xfile.getUrl().getValue()==null||xfile.getUrl().getValue().getPath()==null) continue;
			// The URI path is resolved relative to the project, e.g. "Src_C/a.c" names Src_C/a.c
			// in it.
			IFile file = project.getFile(xfile.getUrl().getValue().getPath());
			result.add(
				new UpdateCCodeFile(implementation, file, xfile) {}
			);
		}
		
		return result;
	}
	

}
