/*
 * Keeps the typed console commands in a list, with a cursor for walking through them. append parks
 * the cursor just past the newest entry, so the first previous() gives the newest command.
 * previous and next move the cursor before reading, so callers test hasPrevious or hasNext first.
 */
package welraVel.impl;

import java.util.ArrayList;
import java.util.List;

import welraVel.IConsoleHistory;

/**
 * The commands typed in the console, oldest first, with the index of the entry shown while the
 * user walks through them. An index equal to the length means no walk is in progress.
 */
public class ConsoleHistory implements IConsoleHistory {

	protected List<String> commands = new ArrayList<String>();
	protected int index = 0;

	/**
	 * Steps back to the older entry.
	 */
	@Override
	public String previous() {
		// E.g. after appending a and b the index is 2, and previous moves it to 1 and gives b.
		return commands.get(--index);
	}

	/**
	 * Steps forward to the newer entry.
	 */
	@Override
	public String next() {
		return commands.get(++index);
	}

	@Override
	public boolean hasPrevious() {
		return index > 0;
	}

	@Override
	public boolean hasNext() {
		return index < commands.size() - 1;
	}

	/**
	 * Stores a command as the newest entry and ends any walk.
	 */
	@Override
	public void append(String command) {
		commands.add(command);
		reinitIndex();
	}

	@Override
	public int length() {
		return commands.size();
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public void reinitIndex() {
		index = commands.size();
	}

}
