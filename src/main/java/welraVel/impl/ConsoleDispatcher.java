/*
 * Maps each recognized key to an edit of the CommandLine and its view, and relays process output
 * to the screen followed by the prompt. processInput is the one switch over CommonKey. CommandLine
 * keeps start as the selection anchor and end as the caret, and history walking uses oldcmd to
 * hold the unfinished line. Any exception raised while handling a key is printed and swallowed.
 */
package welraVel.impl;

import welraVel.CommonKey;
import welraVel.IConsoleDispatcher;
import welraVel.IConsoleHistory;

/**
 * The command dispatcher. Proceeds to the logic according to command and
 * console output
 */
public class ConsoleDispatcher implements IConsoleDispatcher {

	protected CommandLine cmd;
	protected CommandLineEvaluator evaluator;
	protected String oldcmd = "";

	public ConsoleDispatcher(CommandLineEvaluator evaluator, CommandLine commandLine) {

		this.cmd = commandLine;
		this.evaluator = evaluator;
	}

	@Override
	public void keyPressed(int stateMask, int keyCode, char character) {

		CommonKey key = cmd.getConsoleInterface().getEventTracker().recognizeKey(stateMask, keyCode, character);
		processInput(character, key);
	}

	public void print(char[] buffer, int len) {

		evaluator.print(buffer, len);

		cmd.getConsoleInterface().showPrompt();
	}

	@Override
	public void processInput(char character, CommonKey key) {
		try {
			IConsoleHistory history = cmd.getHistory();

			String content;
			String token;

			switch (key) {
			case backspace:
				// With no selection, deletes the char before the caret (caret 3 deletes 2..3);
				// with a selection, deletes it in either direction.
				if (cmd.canMoveTo(-1) || cmd.getStart() != cmd.getEnd()) {
					if (cmd.getStart() == cmd.getEnd()) {
						cmd.delete(cmd.getStart() - 1, cmd.getEnd());
					} else {
						cmd.delete(Math.min(cmd.getStart(), cmd.getEnd()), Math.max(cmd.getStart(), cmd.getEnd()));
					}
				}
				break;
			case del:
				if (cmd.canMoveTo(1) || cmd.getStart() != cmd.getEnd()) {
					if (cmd.getStart() == cmd.getEnd()) {
						cmd.delete(cmd.getStart(), cmd.getEnd() + 1);
					} else {
						cmd.delete(Math.min(cmd.getStart(), cmd.getEnd()), Math.max(cmd.getStart(), cmd.getEnd()));
					}
				}
				break;

			case up:
				// Index equal to length means no history step is in progress, so the line being
				// typed is saved for down to restore.
				if (history.length() == history.getIndex()) {

					oldcmd = cmd.getContent();
				}

				if (history.hasPrevious()) {

					String previous = history.previous();

					cmd.setContent(previous);
				}
				break;
			case down:
				if (history.hasNext()) {
					String next = history.next();

					cmd.setContent(next);

				} else {
					// Past the newest entry the walk resets and the saved unfinished line comes
					// back.
					history.reinitIndex();

					cmd.setContent(oldcmd);
				}
				break;
			case left:
				if (cmd.canMoveTo(-1)) {

					cmd.move(-1);

				}
				break;

			case right:
				if (cmd.canMoveTo(1)) {

					cmd.move(1);

				}
				break;
			case returnKey:

				content = "";
				// An empty line is not stored in history but still sends a bare newline.
				if (cmd.length() != 0) {
					content = cmd.pushInHistory();
				}

				evaluator.evalInputCommand(content);
				oldcmd = "";

				break;
			case character:

				cmd.insert(character);

				break;
			case selectLeft:

				if (cmd.canMoveTo(-1)) {
					// Keeps start and shifts only the caret, growing or shrinking the selection by
					// one.
					cmd.move(0, -1);

					cmd.getConsoleInterface().hightLightSelection();
				}
				break;
			case selectRight:
				if (cmd.canMoveTo(1)) {
					cmd.move(0, 1);

					cmd.getConsoleInterface().hightLightSelection();
				}
				break;

			case selectTokenLeft:
				// "cd foo" with the caret at 6 gives token "foo", so the caret moves to 3.
				token = evaluator.getCurrentLeftToken(cmd);

				if (cmd.canMoveTo(-token.length())) {
					cmd.move(0, -token.length());

					cmd.getConsoleInterface().hightLightSelection();
				}

				break;
			case selectTokenRight:

				token = evaluator.getCurrentRightToken(cmd);

				if (cmd.canMoveTo(token.length())) {
					cmd.move(0, token.length());

					cmd.getConsoleInterface().hightLightSelection();
				}

				break;
			case copy:

				if (cmd.getConsoleInterface().isSelectionSet()) {
					cmd.getConsoleInterface().copy();

					// Clears the selection in cmd and the view; the caret goes to the line start.
					cmd.select(0, 0);

				}

				break;
			case past:

				String pasteContent = cmd.getConsoleInterface().getPasteContent();
				// The pasted text replaces any selection, and the caret ends after it.
				cmd.insert(pasteContent);

				break;

			case unknown:
				break;

			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
