/*
 * Sends typed commands to the process and shows its output. evalInputCommand clears the typed text
 * from the view and writes it with a newline. print scans each output chunk for a TITLE to set the
 * console title, then displays the chunk. The token helpers measure the word on either side of the
 * caret for word-wise selection.
 */
package welraVel.impl;

import welraVel.IConsoleInterface;
import welraVel.consoleController.WelraVelController;

/**
 * Reponsible for Console Input and Output evaluation and display
 */
public class CommandLineEvaluator {

	public IConsoleInterface displayConsole;
	protected WelraVelController processController;

	public CommandLineEvaluator(IConsoleInterface consoleInterface) {
		super();
		this.displayConsole = consoleInterface;
	}

	public void initProcessController(WelraVelController processController) {
		this.processController = processController;
	}

	public void evalInputCommand(String cmd) {
		displayConsole.delete(0, cmd.length());

		cmd += '\n';
		processController.write(cmd.toCharArray());
	}

	/**
	 * Leading whitespace makes the first token empty, so " ab x" gives false.
	 */
	protected boolean isABCommand(String cmd) {
		String[] tokens = cmd.split("\\s+");

		return tokens[0].equalsIgnoreCase("ab");
	}

	private void evalOutputCommand(String cmd) {
		if (cmd.toUpperCase().contains("TITLE")) {
			// "title Build" gives "Build" (index 0 plus 6); if TITLE has no following space,
			// indexOf is -1 and the title starts at index 5.
			String title = cmd.substring(cmd.toUpperCase().indexOf("TITLE ") + 6);
			displayConsole.setConsoleTitle(title);
		} 
	}

	public void print(char[] buffer, int len) {
		String s = String.valueOf(buffer);

		evalOutputCommand(s);

		String text = String.valueOf(buffer, 0, len);
		display(text);
	}

	protected void display(String text) {
		displayConsole.display(text);
	}

	/**
	 * Parse the current content to the left search the previous space
	 */
	public String getCurrentLeftToken(CommandLine cmd) {
		String content = cmd.getContent();

		StringBuilder token = new StringBuilder();

		int position = cmd.getEnd() - 1;

		while (position >= 0 && content.charAt(position) != ' ') {
			token.insert(0, content.charAt(position));
			position--;
		}

		return token.toString();
	}

	public String getCurrentRightToken(CommandLine cmd) {
		String content = cmd.getContent();
		// "a b" with end 1 leaves " b", whose first piece is empty; only a tail made of spaces
		// yields no pieces.
		String[] split = content.substring(cmd.getEnd()).split(" ");

		if (split.length == 0) {
			return "";

		}
		return split[0];

	}

}
