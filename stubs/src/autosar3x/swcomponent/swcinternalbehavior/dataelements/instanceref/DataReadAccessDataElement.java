// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataReadAccessDataElement; only the members this product calls.
package autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref;

import asim.stubs.emf.StandInEObject;
import autosar3x.swcomponent.components.RPortPrototype;
import autosar3x.swcomponent.portinterface.DataElementPrototype;

/**
 * The instance reference of a DataReadAccess: a port and a data element of its interface.
 */
public class DataReadAccessDataElement extends StandInEObject {

	/** The port (a reference). */
	protected RPortPrototype rPortPrototype;

	/**
	 * @return the port, or null
	 */
	public RPortPrototype getRPortPrototype() {
		return rPortPrototype;
	}

	/** The data element (a reference). */
	protected DataElementPrototype dataElementPrototype;

	/**
	 * @return the data element of the port's interface, or null
	 */
	public DataElementPrototype getDataElementPrototype() {
		return dataElementPrototype;
	}

	/**
	 * @param newRPortPrototype the port
	 */
	public void setRPortPrototype(RPortPrototype newRPortPrototype) {
		// Neither setter of this stub notifies adapters, unlike the Artop setters.
		rPortPrototype = newRPortPrototype;
	}

	/**
	 * @param newDataElementPrototype the data element of the port's interface
	 */
	public void setDataElementPrototype(DataElementPrototype newDataElementPrototype) {
		dataElementPrototype = newDataElementPrototype;
	}
}
