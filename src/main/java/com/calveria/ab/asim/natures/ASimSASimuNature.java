package com.calveria.ab.asim.natures;

/**
 * Nature of a simulation project that simulates a sensor/actuator component.
 */
public class ASimSASimuNature extends ASimSimulationNature {

	/** The nature id. */
	public static final String NATURE_ID = "com.calveria.ab.asim.asimSASimuNature";
}
