/*
 * Takes raw key events and acts on the editing key each one maps to.
 */
package welraVel;

public interface IConsoleDispatcher {

	public abstract void keyPressed(int stateMask, int keyCode, char character);

	public abstract void processInput(char character, CommonKey key);

}
