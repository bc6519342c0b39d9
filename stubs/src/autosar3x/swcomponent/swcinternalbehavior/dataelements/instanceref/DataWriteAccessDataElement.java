// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataWriteAccessDataElement; only the members this product calls.
package autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref;

import asim.stubs.emf.StandInEObject;
import autosar3x.swcomponent.components.PPortPrototype;
import autosar3x.swcomponent.portinterface.DataElementPrototype;

/**
 * The instance reference of a DataWriteAccess: a port and a data element of its interface.
 */
public class DataWriteAccessDataElement extends StandInEObject {

	/** The port (a reference). */
	protected PPortPrototype pPortPrototype;

	/**
	 * @return the port, or null
	 */
	public PPortPrototype getPPortPrototype() {
		return pPortPrototype;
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
	 * @param newPPortPrototype the port
	 */
	public void setPPortPrototype(PPortPrototype newPPortPrototype) {
		// Neither setter of this stub notifies adapters, unlike the Artop setters.
		pPortPrototype = newPPortPrototype;
	}

	/**
	 * @param newDataElementPrototype the data element of the port's interface
	 */
	public void setDataElementPrototype(DataElementPrototype newDataElementPrototype) {
		dataElementPrototype = newDataElementPrototype;
	}
}
