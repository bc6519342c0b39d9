// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.swcinternalbehavior.RunnableEntity; only the members this product calls.
package autosar3x.swcomponent.swcinternalbehavior;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReadAccess;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReceivePoint;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataSendPoint;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataWriteAccess;
import org.eclipse.emf.common.util.EList;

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

	/** The implicit reads of this runnable. */
	protected final EList<DataReadAccess> dataReadAccesss = containment();

	/**
	 * @return the implicit reads of this runnable, contained
	 */
	public EList<DataReadAccess> getDataReadAccesss() {
		return dataReadAccesss;
	}

	/** The implicit writes of this runnable. */
	protected final EList<DataWriteAccess> dataWriteAccesss = containment();

	/**
	 * @return the implicit writes of this runnable, contained
	 */
	public EList<DataWriteAccess> getDataWriteAccesss() {
		return dataWriteAccesss;
	}

	/** The explicit receives of this runnable. */
	protected final EList<DataReceivePoint> dataReceivePoints = containment();

	/**
	 * @return the explicit receives of this runnable, contained
	 */
	public EList<DataReceivePoint> getDataReceivePoints() {
		return dataReceivePoints;
	}

	/** The explicit sends of this runnable. */
	protected final EList<DataSendPoint> dataSendPoints = containment();

	/**
	 * @return the explicit sends of this runnable, contained
	 */
	public EList<DataSendPoint> getDataSendPoints() {
		return dataSendPoints;
	}
}
