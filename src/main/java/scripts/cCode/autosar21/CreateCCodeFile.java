/*
 * Gathers, from a selected atomic component, composition, implementation or runnable, a map from
 * each implementation to the runnables to generate, then hands it to the C code creation wizard.
 * run first requires the RTE generator license. It then resolves component to internal behavior to
 * implementation through ModelAnalysis. It stops with a dialog if no implementation is found or if
 * any implementation has no runnables. A caller may set a finished callback before run, and it is
 * passed to the wizard unchanged.
 */
package scripts.cCode.autosar21;

import autosar21.swcomponent.components.AtomicSoftwareComponentType;
import autosar21.swcomponent.composition.CompositionType;
import autosar21.swcomponent.implementation.Implementation;
import autosar21.swcomponent.internalbehavior.InternalBehavior;
import autosar21.swcomponent.internalbehavior.RunnableEntity;

import fenroNix.autosar21.CCodeCreationWizard;

import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;

import util.autosar21.ModelAnalysis;
import util.common.FileManagement;
import util.common.SystemUtil;

public class CreateCCodeFile implements IActionScript {

	/**
	 * Null unless setFinishedCallback was called; it is read only at the end of run, so it must be
	 * set before run is invoked.
	 */
	protected Runnable finishedCallback = null;

	public void initialize(ActionScriptContext sc) {
		sc.setLabel("Implementation/Create"); //$NON-NLS-1$
	}

	/**
	 * Any selection other than these four types leaves the action disabled.
	 */
	public boolean isActivable(ActionScriptContext sc) {
		if(sc.selectionMatches(AtomicSoftwareComponentType.class))
			return true;
		if(sc.selectionMatches(Implementation.class))
			return true;
		if(sc.selectionMatches(RunnableEntity.class))
			return true;
		if(sc.selectionMatches(CompositionType.class)) 
			return true;

		return false;
	}

	public boolean run(ActionScriptContext sc) {
		// Without the license token a dialog explains the requirement and nothing is generated.
		if(!AutosarBuilderLicenseManagement.getDefault().getToken("RTE").checkout) { //$NON-NLS-1$
			SystemUtil.eINSTANCE.openInformationDialog("Missing Rte Generator licence", //$NON-NLS-1$
			"RteGenerator licence is not selected. Licence is required to generate Implementation C Code."); //$NON-NLS-1$
			return false;
		}
		
		Object selection = sc.getSelection();
		IProject project = FileManagement.eINSTANCE.getProject((EObject)selection);
		// Keys are implementations, so two components resolving to the same implementation
		// collapse into one entry.
		Map<Implementation, List<RunnableEntity>> impl2RunnableMap = new HashMap<Implementation, List<RunnableEntity>>();
		Implementation implementation = null;
		if (selection instanceof CompositionType) {
			List<AtomicSoftwareComponentType> atomicComponents = ModelAnalysis.eINSTANCE.findAtomicComponentTypes((CompositionType)selection);
			// first picks the primary implementation handed to the wizard: components A with no
			// implementation, then B and C, make B's implementation primary.
			boolean first = true;
			for (AtomicSoftwareComponentType component : atomicComponents) {
				InternalBehavior ib = ModelAnalysis.eINSTANCE.findInternalBehaviorAssociatedToComponent(project, component);
				Implementation implementationTmp = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
				// A component whose behavior has no implementation is skipped quietly instead of
				// stopping the run.
				if (implementationTmp != null) {
					if (first) {
						implementation = implementationTmp;
						first = false;
					}
					impl2RunnableMap.put(implementationTmp, implementationTmp.getBehavior().getRunnables());
				}
			}
		} else if (selection instanceof AtomicSoftwareComponentType) {
			AtomicSoftwareComponentType component = (AtomicSoftwareComponentType) selection;
			InternalBehavior ib = ModelAnalysis.eINSTANCE.findInternalBehaviorAssociatedToComponent(project, component);
			implementation = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
			if (implementation != null) {
				impl2RunnableMap.put(implementation, implementation.getBehavior().getRunnables());
			}
		} else if (selection instanceof RunnableEntity) {
			RunnableEntity runnableEntity = (RunnableEntity) selection;
			// For a runnable, only that runnable is mapped, not the rest of its behavior.
			InternalBehavior ib = runnableEntity.getInternalBehavior();
			implementation = ModelAnalysis.eINSTANCE.findImplementationAssociatedToInternalBehavior(project, ib);
			if (implementation != null) {
				List<RunnableEntity> runnables = new ArrayList<RunnableEntity>();
				runnables.add(runnableEntity);
				impl2RunnableMap.put(implementation, runnables);
			}
		} else if (selection instanceof Implementation) {
			// An implementation selected directly contributes all runnables of its behavior.
			implementation = (Implementation) selection;
			impl2RunnableMap.put(implementation, implementation.getBehavior().getRunnables());
		} 
		// An empty map means none of the branches found an implementation.
		if (impl2RunnableMap.isEmpty()) {
			SystemUtil.eINSTANCE.openInformationDialog("Missing Implementation", //$NON-NLS-1$
					"Your Internal Behavior is not associated with any Implementation, you must create a new one or associate an existing one first."); //$NON-NLS-1$
			return false;
		} else {
			// One implementation with no runnables stops the whole run even when others have some;
			// HashMap iteration order decides which behavior the dialog names.
			for (Implementation impl : impl2RunnableMap.keySet()) {
				List<RunnableEntity> runnables = impl2RunnableMap.get(impl);
				if (runnables.isEmpty()) {
					SystemUtil.eINSTANCE.openInformationDialog("Runnable list is empty", //$NON-NLS-1$
							"Internal Behavior \"" + impl.getBehavior().getShortName() + "\" does not contain any Runnable, you have to create a runnable."); //$NON-NLS-1$ //$NON-NLS-2$
					return false;
				}
			}
		}
		// The primary implementation is also one of the map's keys and is passed alongside the
		// full map.
		CCodeCreationWizard.main(project, implementation, impl2RunnableMap, this.finishedCallback);
		return true;
	}
	
	public void setFinishedCallback(Runnable finishedCallback) {
		this.finishedCallback = finishedCallback;
	}

	public void release(ActionScriptContext sc) {}
}
