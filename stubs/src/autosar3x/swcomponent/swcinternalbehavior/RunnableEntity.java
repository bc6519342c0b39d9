// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.swcinternalbehavior.RunnableEntity; only the members this product calls.
package autosar3x.swcomponent.swcinternalbehavior;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;

/**
 * A runnable entity of an internal behaviour.
 */
public class RunnableEntity extends Identifiable {

	/**
	 * @return the internal behaviour containing this runnable, or null
	 */
	public InternalBehavior getInternalBehavior() {
		return eContainer() instanceof InternalBehavior ? (InternalBehavior) eContainer() : null;
	}
}
