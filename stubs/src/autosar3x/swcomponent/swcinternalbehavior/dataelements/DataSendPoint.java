// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.swcinternalbehavior.dataelements.DataSendPoint; only the members this product calls.
package autosar3x.swcomponent.swcinternalbehavior.dataelements;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataSendPointDataElement;

/**
 * The explicit send of a data element by a runnable.
 */
public class DataSendPoint extends Identifiable {

	/** The data element, contained. */
	protected DataSendPointDataElement dataElement;

	/**
	 * @return the contained instance reference to the data element, or null
	 */
	public DataSendPointDataElement getDataElement() {
		return dataElement;
	}

	/**
	 * @return the runnable containing this explicit send, or null
	 */
	public RunnableEntity getRunnableEntity() {
		return eContainer() instanceof RunnableEntity ? (RunnableEntity) eContainer() : null;
	}

	/**
	 * @param newDataElement the instance reference to the data element, contained from now on
	 */
	public void setDataElement(DataSendPointDataElement newDataElement) {
		dataElement = contain(dataElement, newDataElement);
	}
}
