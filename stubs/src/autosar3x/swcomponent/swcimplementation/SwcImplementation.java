// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.swcimplementation.SwcImplementation; only the members this product calls.
package autosar3x.swcomponent.swcimplementation;

import autosar3x.commonstructure.implementation.Implementation;
import autosar3x.genericstructure.infrastructure.arpackage.ARPackage;
import autosar3x.swcomponent.swcinternalbehavior.InternalBehavior;
import org.eclipse.emf.ecore.EObject;

/**
 * An implementation of a software component's internal behaviour.
 */
public class SwcImplementation extends Implementation {

	/** The implemented internal behaviour (a reference). */
	protected InternalBehavior behavior;

	/**
	 * @return the implemented internal behaviour, or null
	 */
	public InternalBehavior getBehavior() {
		return behavior;
	}

	/**
	 * @return the nearest AR package containing this implementation, or null
	 */
	public ARPackage getARPackage() {
		EObject container = eContainer();
		while (container != null && !(container instanceof ARPackage)) {
			container = container.eContainer();
		}
		return (ARPackage) container;
	}

	/**
	 * @param newBehavior the implemented internal behaviour
	 */
	public void setBehavior(InternalBehavior newBehavior) {
		// Notifies no adapters here, unlike the Artop setter.
		behavior = newBehavior;
	}
}
