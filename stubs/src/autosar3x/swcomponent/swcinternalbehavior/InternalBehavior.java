// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.swcinternalbehavior.InternalBehavior; only the members this product calls.
package autosar3x.swcomponent.swcinternalbehavior;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import org.eclipse.emf.common.util.EList;

/**
 * The internal behaviour of an atomic component.
 */
public class InternalBehavior extends Identifiable {

	/** The runnables. */
	protected final EList<RunnableEntity> runnables = containment();

	/**
	 * @return the runnables of this behaviour, contained
	 */
	public EList<RunnableEntity> getRunnables() {
		return runnables;
	}

	/** The component (a reference). */
	protected AtomicSoftwareComponentType component;

	/**
	 * @return the component this behaviour belongs to, or null
	 */
	public AtomicSoftwareComponentType getComponent() {
		return component;
	}

	/**
	 * @param newComponent the component this behaviour belongs to
	 */
	public void setComponent(AtomicSoftwareComponentType newComponent) {
		// Notifies no adapters here, unlike the Artop setter.
		component = newComponent;
	}
}
