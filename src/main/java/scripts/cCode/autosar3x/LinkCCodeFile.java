/*
 * Menu action that links existing C code to AUTOSAR 3.x implementations, one selected node at a
 * time. run walks the raw selection and unwraps EMF wrapper and tree delegate items down to the
 * model object. runOnElement resolves each node to an implementation and its runnables, then opens
 * CCodeLinkWizard or shows a dialog explaining what is missing.
 */
package scripts.cCode.autosar3x;

import autosar3x.commonstructure.implementation.Implementation;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import autosar3x.swcomponent.swcinternalbehavior.InternalBehavior;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;

import fenroNix.autosar3x.CCodeLinkWizard;

import com.calveria.commons.treeviewer.IDelegateItemProvider;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.IWrapperItemProvider;

import util.autosar30.ModelAnalysis;
import util.common.FileManagement;
import util.common.SystemUtil;

/**
 * Classe permettant de relier une implémentation avec un code C Existant
 *
 */
public class LinkCCodeFile implements IActionScript {

	/* (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#initialize(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public void initialize(ActionScriptContext sc) {
		// The menu path under which the entry appears.
		sc.setLabel("Implementation/Link");
	}

	/* (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#isActivable(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public boolean isActivable(ActionScriptContext sc) {
		// Compositions are not accepted, unlike in CreateCCodeFile.
		if ((sc.selectionMatches(AtomicSoftwareComponentType.class))
		||  (sc.selectionMatches(Implementation.class))
		||  (sc.selectionMatches(RunnableEntity.class))
		) {
			return true;
		}
		return false;
	}

	
	/*
	 * Un ou plusieurs noeuds peuvent etre a traiter
	 * (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#run(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public boolean run(ActionScriptContext sc) {
		boolean ret = true;
		// The raw selection is used so that every selected node is processed, not only the first
		// one.
		Iterator<Object> iterator = sc.getRawSelection().iterator();
		while (iterator.hasNext()) {
			Object selection = iterator.next();
			// An EMF wrapper item is replaced by the value it wraps.
			if (selection instanceof IWrapperItemProvider) {
				selection = ((IWrapperItemProvider)selection).getValue();
			}
			// This runs after the EMF unwrap, so a delegate found inside a wrapper is unwrapped as
			// well.
			if (selection instanceof IDelegateItemProvider) {
				IDelegateItemProvider wrapper = (IDelegateItemProvider)selection;
				selection = wrapper.getWrapped();
			}
			// The non-short-circuit & calls runOnElement for every node, even after one returns false.
			ret = runOnElement(selection) & ret;
		}
		// runOnElement always returns true, so run returns true for any selection.
		return ret;
	}
	
	protected boolean runOnElement(Object selection) {
		
		SwcImplementation implementation = null;
		// Both stay null for an unmatched type, which leads to the "Missing Implementation" dialog
		// below.
		List<RunnableEntity> runnables = null;
		if (selection instanceof RunnableEntity) {
			// Single implementation but only one runnable
			RunnableEntity runnableEntity = (RunnableEntity)selection;
			IProject project = FileManagement.eINSTANCE.getProject((EObject)selection);
			InternalBehavior ib = runnableEntity.getInternalBehavior();
			implementation = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
			// Only the selected runnable is linked, even if its behavior contains others.
			runnables = new ArrayList<RunnableEntity>();
			runnables.add(runnableEntity);
		}
		
		else if (selection instanceof AtomicSoftwareComponentType) {
			// Single implementation
			AtomicSoftwareComponentType component = (AtomicSoftwareComponentType)selection;
			IProject project = FileManagement.eINSTANCE.getProject((EObject)selection);
			InternalBehavior ib = ModelAnalysis.eINSTANCE.findInternalBehaviorAssociatedToComponent(project, component);
			implementation = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
			if (implementation!=null) {
				// runnables is assigned only when an implementation was found, so the check below
				// never reads a null list.
				runnables = implementation.getBehavior().getRunnables();
			}
		}
		
		else if (selection instanceof SwcImplementation) {
			// single implementation
			implementation = (SwcImplementation)selection;
			// An implementation without behavior yet has no runnable.
			runnables = implementation.getBehavior() == null ? new ArrayList<RunnableEntity>() : implementation.getBehavior().getRunnables();
		}
		
		// Resolved again here because each branch keeps its project local, and the wizard needs
		// it.
		IProject project = FileManagement.eINSTANCE.getProject((EObject)selection);
		if (implementation==null) {
	   		SystemUtil.eINSTANCE.openInformationDialog("Missing Implementation", "Your Internal Behavior is not associated with any Implementation, " +
	   				"you must create a new one or associate an existing one first.");
		}
		else if (runnables.isEmpty()) {
	   		SystemUtil.eINSTANCE.openInformationDialog("Runnable list is empty", "Your Internal Behavior does not contain any Runnable, " +
	   				"you have to create a runnable.");
		}
		else {
			// Each node opens its own wizard, so selecting several nodes opens several wizards one
			// after another.
			CCodeLinkWizard.main(project, implementation, runnables);				
		}
		// Dialog cases also return true, so run never reports failure to the caller.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#release(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public void release(ActionScriptContext sc) {
		// Nothing to do
		
	}

}
