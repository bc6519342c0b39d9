package com.calveria.ab.asim.natures;

/**
 * Nature of a simulation project that simulates a component at VFB level.
 */
public class ASimVFBSimuNature extends ASimSimulationNature {

	/** The nature id. */
	public static final String NATURE_ID = "com.calveria.ab.asim.asimVFBSimuNature";
}
