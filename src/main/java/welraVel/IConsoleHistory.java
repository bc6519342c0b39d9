package welraVel;

public interface IConsoleHistory {

	public abstract String previous();

	public abstract String next();

	public abstract boolean hasPrevious();

	public abstract boolean hasNext();

	public abstract void append(String command);

	/**
	 * @return length of history
	 */
	public abstract int length();

	/**
	 * @return a convenience index for tracking the history walk through
	 */
	public abstract int getIndex();

	/**
	 * Resets the walk; the dispatcher treats an index equal to length as not walking.
	 */
	public abstract void reinitIndex();

}
