/*
 * Names the editing actions that a key press can be mapped to.
 */
package welraVel;

public enum CommonKey {
	backspace, del, up, down, left, right, returnKey, character, unknown, selectLeft, selectRight, selectTokenLeft, selectTokenRight, copy, past
}
