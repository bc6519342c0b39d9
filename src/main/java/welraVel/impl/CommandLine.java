package welraVel.impl;

import welraVel.IConsoleHistory;
import welraVel.IConsoleInterface;

/**
 * Models the command line for ui pilotage
 */
public class CommandLine {
	protected IConsoleHistory consoleHistory;
	protected IConsoleInterface consoleInterface;
	/**
	 * start and end are offsets into buffer; equal means a plain caret, otherwise the span between
	 * them is selected, in either order.
	 */
	protected int start;
	protected int end;
	protected StringBuffer buffer;

	public CommandLine(IConsoleInterface consoleInterface) {
		super();
		this.consoleHistory = new ConsoleHistory();
		buffer = new StringBuffer();
		this.consoleInterface = consoleInterface;
	}

	public int length() {
		return buffer.length();
	}

	public IConsoleHistory getHistory() {
		return consoleHistory;
	}

	/**
	 * replace the whole content and move the cursor to its end
	 */
	public void setContent(String content) {

		// The view is updated with the old length before buffer is replaced, so both cover the
		// same span.
		consoleInterface.replace(0, length(), content);

		buffer = new StringBuffer(content);

		// Reset, then move, so the caret lands after the content, e.g. "dir" leaves start and end
		// at 3.
		start = 0;
		end = 0;
		move(content.length());

	}

	public String getContent() {
		return buffer.toString();
	}

	/**
	 * tells if the command line can be moved by the amount of positions given
	 * 
	 * @param position
	 *            number of displaced position
	 * @return true if the position length doesn't overtake commandline's length,
	 *         false otherwise
	 */
	public boolean canMoveTo(int position) {

		// Checks end, not start, so it applies to the moving edge of a selection.
		if (position < 0) {
			if (end + position >= 0) {
				return true;
			}
		} else if (end + position <= length()) {
			return true;
		}

		return false;
	}

	/**
	 * Select portion of content
	 */
	public void select(int from, int to) {
		start = from;
		end = to;

		consoleInterface.select(start, end);
	}

	public void move(int i) {
		// Any selection collapses to end before moving.
		if (end != start) {
			start = end;
		}
		move(i, i);
	}

	public void move(int s, int e) {
		select(start + s, end + e);
	}

	/**
	 * Save content in history and empty command buffer
	 */
	public String pushInHistory() {
		// Resets only the caret fields; the view is not told.
		String content = buffer.toString();
		consoleHistory.append(content);
		buffer = new StringBuffer();

		start = 0;
		end = 0;

		return content;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	/**
	 * Delete a portion of the buffer, and send command to remove the text.
	 */
	public void delete(int from, int to) {
		// Buffer and view are trimmed with the same offsets; from must not exceed to.
		buffer.delete(from, to);

		consoleInterface.delete(from, to);

		select(from, from);
	}

	public void insert(char content) {
		insert(Character.toString(content));
	}

	public void insert(String content) {
		// The selection may run either way, so the lower offset is passed first.
		consoleInterface.replace(start < end ? start : end, start < end ? end : start, content);
		buffer.replace(start <= end ? start : end, start <= end ? end : start, content);

		// The caret collapses to the lower offset and then moves past the text, e.g. selection
		// 5..2 plus "ab" leaves the caret at 4.
		if (start <= end) {
			end = start;
		} else {
			start = end;
		}

		move(content.length());
	}

	public void insert(int from, int to, String content) {
		select(from, to);
		insert(content);
	}

	public void insert(int from, int to, char content) {
		insert(from, to, Character.toString(content));
	}

	public IConsoleInterface getConsoleInterface() {
		return consoleInterface;
	}

}
