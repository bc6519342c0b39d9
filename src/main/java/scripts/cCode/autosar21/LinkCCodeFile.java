/*
 * Opens the C code link wizard for each selected atomic component, implementation or runnable. run
 * walks the raw selection, unwraps tree-viewer item providers to reach the model object and calls
 * runOnElement for each element. runOnElement resolves the implementation and runnable list for
 * the element's type. It then opens the wizard with them, or shows a dialog when the
 * implementation or the runnables are missing. Each selected element is handled on its own, so a
 * multi-selection can open several wizards or dialogs in turn.
 */
package scripts.cCode.autosar21;

import autosar21.swcomponent.components.AtomicSoftwareComponentType;
import autosar21.swcomponent.implementation.Implementation;
import autosar21.swcomponent.internalbehavior.InternalBehavior;
import autosar21.swcomponent.internalbehavior.RunnableEntity;

import fenroNix.autosar21.CCodeLinkWizard;

import com.calveria.commons.treeviewer.IDelegateItemProvider;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.IWrapperItemProvider;

import util.autosar21.ModelAnalysis;
import util.common.FileManagement;
import util.common.SystemUtil;

public class LinkCCodeFile implements IActionScript {

	public void initialize(ActionScriptContext sc) {
		sc.setLabel("Implementation/Link"); //$NON-NLS-1$
	}

	public boolean isActivable(ActionScriptContext sc) {
		if(sc.selectionMatches(AtomicSoftwareComponentType.class))
			return true;
		if(sc.selectionMatches(Implementation.class))
			return true;
		if(sc.selectionMatches(RunnableEntity.class))
			return true;

		return false;
	}

	public boolean run(ActionScriptContext sc) {
		boolean ret = true;
		// The raw selection is used so that every selected element is processed, not just one.
		Iterator<Object> iterator = sc.getRawSelection().iterator();
		while (iterator.hasNext()) {
			Object selection = iterator.next();
			// unwrap item-provider wrappers
			if( selection instanceof IWrapperItemProvider) {
				selection = ((IWrapperItemProvider)selection).getValue();
			}
			// unwrap delegating item providers
			if (selection instanceof IDelegateItemProvider) {
				IDelegateItemProvider wrapper = (IDelegateItemProvider)selection;
				// switch to the wrapped object instead of selection
				selection = wrapper.getWrapped();
			}
			// Results are combined with AND, so one false element would make run report false.
			ret &= runOnElement(selection);
		}
		return ret;
	}

	/**
	 * Resolves one element to an implementation and runnable list; an unsupported type leaves
	 * implementation null and leads to the missing-implementation dialog.
	 */
	protected boolean runOnElement(Object selection) {
		List<RunnableEntity> runnables = null;
		Implementation implementation = null;
		// A runnable is linked alone, with the implementation of its own behavior.
		if (selection instanceof RunnableEntity) {
			RunnableEntity runnableEntity = (RunnableEntity) selection;
			IProject project = FileManagement.eINSTANCE.getProject((EObject)selection);
			InternalBehavior ib = runnableEntity.getInternalBehavior();
			implementation = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
			runnables = new ArrayList<RunnableEntity>();
			runnables.add(runnableEntity);
		} else if (selection instanceof AtomicSoftwareComponentType) {
			AtomicSoftwareComponentType component = (AtomicSoftwareComponentType) selection;
			IProject project = FileManagement.eINSTANCE.getProject((EObject)selection); 
			InternalBehavior ib = ModelAnalysis.eINSTANCE.findInternalBehaviorAssociatedToComponent(project, component);
			implementation = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
			// If no implementation is found, runnables stays null; the implementation null check
			// below runs first, so runnables is never read in that case.
			if (implementation != null)
				runnables = implementation.getBehavior().getRunnables();
		} else if (selection instanceof Implementation) {
			implementation = (Implementation) selection;
			// An implementation without behavior yet has no runnable.
			runnables = implementation.getBehavior() == null ? new ArrayList<RunnableEntity>() : implementation.getBehavior().getRunnables();
		}
		// The project is looked up again here from the same selection for the wizard call.
		IProject project = FileManagement.eINSTANCE.getProject((EObject)selection);
		if (implementation == null)
			SystemUtil.eINSTANCE.openInformationDialog("Missing Implementation", //$NON-NLS-1$
			"Your Internal Behavior is not associated with any Implementation, you must create a new one or associate an existing one first."); //$NON-NLS-1$
		else if (runnables.isEmpty()) {
			SystemUtil.eINSTANCE.openInformationDialog("Runnable list is empty", //$NON-NLS-1$
			"Your Internal Behavior does not contain any Runnable, you have to create a runnable."); //$NON-NLS-1$
		}
		else
			CCodeLinkWizard.main(project, implementation, runnables);
		// Returns true on every path, including when only a dialog was shown.
		return true;
	}

	public void release(ActionScriptContext sc) {}
}
