/*
 * Menu action that starts C code generation for AUTOSAR 3.x implementations. run first requires
 * the "RTE" license token to be checked out. It then builds a map from each SwcImplementation to
 * the runnables that need code, based on whether a composition, a component, a runnable or an
 * implementation is selected. It refuses an empty map, or any implementation without runnables,
 * with a dialog. Otherwise it opens CCodeCreationWizard with the map, a primary implementation and
 * the optional callback given through setFinishedCallback.
 */
package scripts.cCode.autosar3x;

import autosar3x.commonstructure.implementation.Implementation;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.composition.CompositionType;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import autosar3x.swcomponent.swcinternalbehavior.InternalBehavior;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;

import fenroNix.autosar3x.CCodeCreationWizard;

import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;

import util.autosar30.ModelAnalysis;
import util.common.FileManagement;
import util.common.SystemUtil;

public class CreateCCodeFile implements IActionScript {

	/**
	 * This stays null unless setFinishedCallback is called before run, and it is passed to the
	 * wizard unchanged.
	 */
	protected Runnable finishedCallback = null;
    
	/* (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#initialize(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public void initialize(ActionScriptContext sc) {
		sc.setLabel("Implementation/Create");
	}

	/* (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#isActivable(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public boolean isActivable(ActionScriptContext sc) {
		// Compositions are accepted here as well, so that code can be generated for many
		// components at once.
		if ((sc.selectionMatches(AtomicSoftwareComponentType.class))
		||  (sc.selectionMatches(Implementation.class))
		||  (sc.selectionMatches(RunnableEntity.class))
		||  (sc.selectionMatches(CompositionType.class))
		) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#run(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public boolean run(ActionScriptContext sc) {
		
		// The license is checked before any model lookup, and without it nothing is generated and
		// false is returned.
		if (!AutosarBuilderLicenseManagement.getDefault().getToken("RTE").checkout) {
			SystemUtil.eINSTANCE.openInformationDialog("Missing Rte Generator licence", "RteGenerator licence is not selected. " +
					"Licence is required to generate Implementation C Code.");
			return false;
		}
		
		Object selection = sc.getSelection();
		
		IProject project = FileManagement.eINSTANCE.getProject((EObject)selection);
		
		// Keys are distinct implementations, so two components sharing one implementation produce
		// a single entry, and the iteration order is unspecified.
		Map<SwcImplementation, List<RunnableEntity>> impl2RunnableMap = new HashMap<SwcImplementation, List<RunnableEntity>>();
		
		SwcImplementation implementation = null;
		
		if (selection instanceof CompositionType) {
			// Set of implementation
			boolean first = true;
			// Every atomic component found in the composition contributes its implementation, and
			// components with no behavior or no implementation are skipped.
			for (AtomicSoftwareComponentType component : ModelAnalysis.eINSTANCE.findAtomicComponentTypes((CompositionType)selection)) {
				InternalBehavior ib = ModelAnalysis.eINSTANCE.findInternalBehaviorAssociatedToComponent(project, component);
				if (ib==null) continue;
				SwcImplementation implementationTmp = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
				if (implementationTmp!=null) {
					// The implementation passed to the wizard as the main one is the first found
					// in component order, and it stays null if none is found.
					if (first) {
						implementation = implementationTmp;
						first = false;
					}
					impl2RunnableMap.put(implementationTmp, implementationTmp.getBehavior().getRunnables());
				}
			}
		}

		else if (selection instanceof AtomicSoftwareComponentType) {
			// Single implementation
			AtomicSoftwareComponentType component = (AtomicSoftwareComponentType)selection;
			InternalBehavior ib = ModelAnalysis.eINSTANCE.findInternalBehaviorAssociatedToComponent(project, component);
			implementation = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
			if (implementation!=null) {
				impl2RunnableMap.put(implementation, implementation.getBehavior().getRunnables());
			}
		}
		
		else if (selection instanceof RunnableEntity) {
			// Single implementation but only one runnable
			RunnableEntity runnableEntity = (RunnableEntity)selection;
			InternalBehavior ib = runnableEntity.getInternalBehavior();
			implementation = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
			if (implementation!=null) {
				// A fresh one-element list, so only the selected runnable is handed to the wizard
				// for its implementation.
				List<RunnableEntity> runnables = new ArrayList<RunnableEntity>();
				runnables.add(runnableEntity);
				impl2RunnableMap.put(implementation, runnables);
			}
		}
		
		else if (selection instanceof SwcImplementation) {
			// single implementation
			implementation = (SwcImplementation)selection;
			impl2RunnableMap.put(implementation, implementation.getBehavior().getRunnables());
		}
		
		// The map is empty when no implementation was found. This includes an Implementation
		// selection that is not an SwcImplementation, which passes isActivable but matches no
		// branch above.
		if (impl2RunnableMap.isEmpty()) {
	   		SystemUtil.eINSTANCE.openInformationDialog("Missing Implementation", "Your Internal Behavior is not associated with any Implementation, " +
	   				"you must create a new one or associate an existing one first.");
	   		return false; 
		}
		
		// Every entry is checked before the wizard opens, and one implementation with no runnables
		// stops the whole run, with its behavior named in the dialog.
		for (SwcImplementation implementationTmp : impl2RunnableMap.keySet()) {
			List<RunnableEntity> runnables = impl2RunnableMap.get(implementationTmp);
			if (runnables.isEmpty()) {
		   		SystemUtil.eINSTANCE.openInformationDialog("Runnable list is empty", "Internal Behavior \"" + implementationTmp.getBehavior().getShortName() + "\" does not contain any Runnable, " +
		   				"you have to create a runnable.");
		   		return false; 
			}
		}
		
		// The wizard receives the whole map, so a composition is handled in a single wizard
		// session.
		CCodeCreationWizard.main(project, implementation, impl2RunnableMap, finishedCallback);
		
		return true;
	}
	
	
	/**
	 * This method allow to define a Runnable that will be run at the end of the C Code Creation Wizard.
	 * @param finishedCallback
	 */
	public void setFinishedCallback(Runnable finishedCallback) {
		// This must be set before run, because run reads the field when it opens the wizard.
		this.finishedCallback = finishedCallback;
	}
	
	/* (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#release(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public void release(ActionScriptContext sc) {
		// Nothing to do
		
	}

}
