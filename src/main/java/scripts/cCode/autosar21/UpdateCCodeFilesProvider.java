/*
 * Builds the "update" menu entries for the C files recorded on an AUTOSAR 2.1 implementation. The
 * selection is resolved to an Implementation the same way as for the open entries. Each Xfile
 * whose absolute-name extension parses as a URI becomes an UpdateCCodeFile action on the matching
 * project file. A runnable selection limits the entries to files whose own runnable equals it.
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

public class UpdateCCodeFilesProvider extends IActionScriptProvider.Abstract {


	public List<IActionScript> getActions(ActionScriptContext sc) {

		List<IActionScript> result = new ArrayList<IActionScript>();
		
		Object selection = sc.getSelection();
		
		// With no selection, an empty list means no update entries.
		if (selection==null) return result;
		
		Resource resource = null;
		
		if (selection instanceof EObject) {
			resource = ((EObject)selection).eResource();
		}
		
		// Selections outside a model resource cannot be tied to a project, so they produce no
		// entries.
		if (resource==null) return result;

		IProject project = WorkspaceSynchronizer.getFile(resource).getProject();
		
		Implementation implementation = null;
		// Stays null unless a runnable is selected; null means every file of the implementation is
		// offered.
		RunnableEntity runnableEntity = null;
		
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
		else if (selection instanceof Implementation) {
			implementation = (Implementation)selection;
		}
		
		// When nothing resolved to an implementation, or it has no code descriptor, the list stays
		// empty.
		if (implementation!=null) {
			Code codeDescriptor = implementation.getCodeDescriptor();
			if (codeDescriptor!=null) {
				EList<Xfile> xfiles = codeDescriptor.getXfiles();
				for (Xfile xfile : xfiles) {
					if (runnableEntity!=null) {
						RunnableEntity xfileRunnable = ModelAnalysis.eINSTANCE.getRunnableEntity(xfile);
						// Xfiles not tied to the selected runnable, including those with no
						// runnable at all, are skipped.
						if (!runnableEntity.equals(xfileRunnable)) continue;
					}
					try {
						// The path is read from this string extension; a missing or non-string
						// value drops the file silently.
						Object object = xfile.getExtensions().get("com.calveria.ab.asim.AbsoluteName");
						if ((object!=null) && (object instanceof String)) {
							URI pathURI = new URI((String)object);
							// The URI is turned into a slash-separated path and resolved relative
							// to the selection's project.
							IFile file = project.getFile(URIUtil.toPath(pathURI).toPortableString());
							// The implementation and the Xfile are handed on so that run can find
							// the runnable and build the generation request.
							result.add(new UpdateCCodeFile(implementation, file, xfile) {							
							});
						}					
					} catch (URISyntaxException e) {
						// A malformed URI only removes this file from the menu.
						e.printStackTrace();
					}
				}				
			}
		}

		return result;
	}
}
