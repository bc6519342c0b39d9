package util.common;

/**
 * The kinds of target a simulation project can be generated and run as.
 */
public enum TargetTypeEnum {
	/** The scenarios run to their end without user interaction. */
	Automatic,
	/** The simulation waits for the user's commands. */
	Interactive,
	/** The simulation runs under the debugger. */
	Debug,
	/** Files are generated for a Catia target into a chosen directory. */
	Catia
}
