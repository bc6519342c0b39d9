// Stands in for the AUTOSAR metamodel (Artop) type autosar21.swcomponent.implementation.Implementation; only the members this product calls.
package autosar21.swcomponent.implementation;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;
import autosar21.swcomponent.internalbehavior.InternalBehavior;

/**
 * An implementation of a component's internal behaviour.
 */
public class Implementation extends Identifiable {

	/** The code descriptor, contained. */
	protected Code codeDescriptor;

	/**
	 * @return the contained code descriptor, or null
	 */
	public Code getCodeDescriptor() {
		return codeDescriptor;
	}

	/** The implemented internal behaviour (a reference). */
	protected InternalBehavior behavior;

	/**
	 * @return the implemented internal behaviour, or null
	 */
	public InternalBehavior getBehavior() {
		return behavior;
	}

	/**
	 * @param newCodeDescriptor the code descriptor, contained from now on
	 */
	public void setCodeDescriptor(Code newCodeDescriptor) {
		// Unlike EMF, sends no notification and leaves newCodeDescriptor in any former container's
		// list.
		codeDescriptor = contain(codeDescriptor, newCodeDescriptor);
	}

	/**
	 * @param newBehavior the implemented internal behaviour
	 */
	public void setBehavior(InternalBehavior newBehavior) {
		behavior = newBehavior;
	}
}
