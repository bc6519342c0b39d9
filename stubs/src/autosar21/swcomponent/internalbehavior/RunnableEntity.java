// Stands in for the AUTOSAR metamodel (Artop) type autosar21.swcomponent.internalbehavior.RunnableEntity; only the members this product calls.
package autosar21.swcomponent.internalbehavior;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;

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
