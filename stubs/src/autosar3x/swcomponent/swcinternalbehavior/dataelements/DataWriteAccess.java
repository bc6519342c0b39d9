// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.swcinternalbehavior.dataelements.DataWriteAccess; only the members this product calls.
package autosar3x.swcomponent.swcinternalbehavior.dataelements;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataWriteAccessDataElement;

/**
 * The implicit write of a data element by a runnable.
 */
public class DataWriteAccess extends Identifiable {

	/** The data element, contained. */
	protected DataWriteAccessDataElement dataElement;

	/**
	 * @return the contained instance reference to the data element, or null
	 */
	public DataWriteAccessDataElement getDataElement() {
		return dataElement;
	}

	/**
	 * @return the runnable containing this implicit write, or null
	 */
	public RunnableEntity getRunnableEntity() {
		return eContainer() instanceof RunnableEntity ? (RunnableEntity) eContainer() : null;
	}

	/**
	 * @param newDataElement the instance reference to the data element, contained from now on
	 */
	public void setDataElement(DataWriteAccessDataElement newDataElement) {
		dataElement = contain(dataElement, newDataElement);
	}
}
