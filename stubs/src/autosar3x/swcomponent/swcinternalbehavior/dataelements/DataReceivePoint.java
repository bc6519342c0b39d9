// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReceivePoint; only the members this product calls.
package autosar3x.swcomponent.swcinternalbehavior.dataelements;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataReceivePointDataElement;

/**
 * The explicit receive of a data element by a runnable.
 */
public class DataReceivePoint extends Identifiable {

	/** The data element, contained. */
	protected DataReceivePointDataElement dataElement;

	/**
	 * @return the contained instance reference to the data element, or null
	 */
	public DataReceivePointDataElement getDataElement() {
		return dataElement;
	}

	/**
	 * @return the runnable containing this explicit receive, or null
	 */
	public RunnableEntity getRunnableEntity() {
		return eContainer() instanceof RunnableEntity ? (RunnableEntity) eContainer() : null;
	}

	/**
	 * @param newDataElement the instance reference to the data element, contained from now on
	 */
	public void setDataElement(DataReceivePointDataElement newDataElement) {
		dataElement = contain(dataElement, newDataElement);
	}
}
