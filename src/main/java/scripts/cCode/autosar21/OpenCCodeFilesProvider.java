/*
 * Builds the "open" menu entries for the C source files recorded on an AUTOSAR 2.1 implementation.
 * getActions resolves the selected runnable, component or implementation to an Implementation
 * through ModelAnalysis. addActionScripts then walks the Xfiles of that implementation's code
 * descriptor and turns each usable path into a workspace IFile wrapped in an OpenCCodeFile action.
 * When a runnable is selected, only files whose own runnable equals it are offered. A selection
 * that cannot be resolved yields an empty list instead of an error.
 */
package scripts.cCode.autosar21;

import autosar21.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar21.swcomponent.components.AtomicSoftwareComponentType;
import autosar21.swcomponent.implementation.Code;
import autosar21.swcomponent.implementation.Implementation;
import autosar21.swcomponent.internalbehavior.InternalBehavior;
import autosar21.swcomponent.internalbehavior.RunnableEntity;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

import util.autosar21.ModelAnalysis;

public class OpenCCodeFilesProvider extends IActionScriptProvider.Abstract {


	/**
	 * Récupère les actions pour les contributions aux menus
	 * elements de sélection : Un runnable Entity,  un composant ou un Implementatino
	 */
	public List<IActionScript> getActions(ActionScriptContext sc) {

		List<IActionScript> result = new ArrayList<IActionScript>();
		
		Object selection = sc.getSelection();
		
		// Without a selection there is nothing to resolve, so the menu gets an empty list, never
		// null.
		if (selection==null) return result;
		
		Resource resource = null;
		
		if (selection instanceof EObject) {
			resource = ((EObject)selection).eResource();
		}
		
		// Only model objects stored in a resource can be tied to a project, so anything else
		// contributes no entries.
		if (resource==null) return result;
		
		// This project is used both to search for the associated behavior and implementation and
		// to resolve each file path.
		IProject project = WorkspaceSynchronizer.getFile(resource).getProject();
		
		Implementation implementation = null;
		// Stays null unless a runnable is selected, and addActionScripts treats null as "offer
		// every file of the implementation".
		RunnableEntity runnableEntity = null;
		
		if (selection instanceof RunnableEntity) {
			runnableEntity = (RunnableEntity)selection;
			InternalBehavior ib = runnableEntity.getInternalBehavior();
			// May be null when no implementation references this behavior, in which case
			// addActionScripts adds nothing.
			implementation = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
		}
		
		else if (selection instanceof AtomicSoftwareComponentType) {
			AtomicSoftwareComponentType component = (AtomicSoftwareComponentType)selection;
			InternalBehavior ib = ModelAnalysis.eINSTANCE.findInternalBehaviorAssociatedToComponent(project, component);
			implementation = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
		}
		else if (selection instanceof Implementation) {
			implementation = (Implementation)selection;
		}
		
		addActionScripts(project,result,implementation, runnableEntity);
		
		return result;
	}
	
	/**
	 * Iteration sur les fichirs code associés à un runnableEntuty ou à une Implementation 
	 * @param project
	 * @param result
	 * @param implementation
	 * @param runnableEntity
	 */
	private void addActionScripts(IProject project, List<IActionScript> result, Implementation implementation, RunnableEntity runnableEntity) {
		// With no implementation or no code descriptor, the result list is left unchanged.
		if (implementation!=null) {
			Code codeDescriptor = implementation.getCodeDescriptor();
			if (codeDescriptor!=null) {
				EList<Xfile> xfiles = codeDescriptor.getXfiles();
				for (Xfile xfile : xfiles) {
					if (runnableEntity!=null) {
						RunnableEntity xfileRunnable = ModelAnalysis.eINSTANCE.getRunnableEntity(xfile);
						// equals is called on the selected runnable, so an Xfile with no runnable
						// (null) is skipped when filtering.
						if (!runnableEntity.equals(xfileRunnable)) continue;
					}
					try {
						// The file path comes from this string extension, and a file without it,
						// or with a non-string value, is skipped without a message.
						Object object = xfile.getExtensions().get("com.calveria.ab.asim.AbsoluteName");
						if ((object!=null) && (object instanceof String)) {
							URI pathURI = new URI((String)object);
							// The URI becomes a filesystem path whose slash-separated form is
							// looked up inside the project, e.g. "src/a.c" gives project file
							// src/a.c.
							IFile file = project.getFile(URIUtil.toPath(pathURI).toPortableString());
							result.add(new OpenCCodeFile(file) {					
							});
						}					
					} catch (URISyntaxException e) {
						// A malformed path only drops this one file and the loop goes on with the
						// next Xfile.
						e.printStackTrace();
					}
				}
			}
		}

	}
}
