/*
 * Declares the view operations that CommandLine and ConsoleDispatcher call to mirror edits,
 * selection, clipboard and process output in the console widget.
 */
package welraVel;

import welraVel.swt.SWTKeyTracker;

/**
 * The console view interface.
 */

public interface IConsoleInterface {

	/**
	 * from and to are offsets in the command line; CommandLine passes the lower bound first.
	 */
	public abstract void replace(int from, int to, String content);

	public abstract void replace(int from, int to, char character);

	public abstract void delete(int from, int to);

	public abstract SWTKeyTracker getEventTracker();

	public abstract void select(int start, int end);

	public abstract void hightLightSelection();

	public abstract void showPrompt();

	/**
	 * print entire line
	 *
	 * @param message
	 *            the line to print
	 */
	public abstract void display(String message);

	public abstract boolean isSelectionSet();

	public abstract void copy();

	public abstract String getPasteContent();

	public abstract void setConsoleTitle(String title);

}
