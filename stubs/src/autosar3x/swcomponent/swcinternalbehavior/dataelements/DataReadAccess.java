// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReadAccess; only the members this product calls.
package autosar3x.swcomponent.swcinternalbehavior.dataelements;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataReadAccessDataElement;

/**
 * The implicit read of a data element by a runnable.
 */
public class DataReadAccess extends Identifiable {

	/** The data element, contained. */
	protected DataReadAccessDataElement dataElement;

	/**
	 * @return the contained instance reference to the data element, or null
	 */
	public DataReadAccessDataElement getDataElement() {
		return dataElement;
	}

	/**
	 * @return the runnable containing this implicit read, or null
	 */
	public RunnableEntity getRunnableEntity() {
		return eContainer() instanceof RunnableEntity ? (RunnableEntity) eContainer() : null;
	}

	/**
	 * @param newDataElement the instance reference to the data element, contained from now on
	 */
	public void setDataElement(DataReadAccessDataElement newDataElement) {
		dataElement = contain(dataElement, newDataElement);
	}
}
