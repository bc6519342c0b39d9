// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.portinterface.SenderReceiverInterface; only the members this product and the .arxml reader use.
package autosar3x.swcomponent.portinterface;

import org.eclipse.emf.common.util.EList;

/**
 * A sender-receiver port interface.
 */
public class SenderReceiverInterface extends PortInterface {

	/** The data elements of this interface. */
	protected final EList<DataElementPrototype> dataElements = containment();

	/**
	 * @return the data elements of this interface, contained
	 */
	public EList<DataElementPrototype> getDataElements() {
		return dataElements;
	}
}
