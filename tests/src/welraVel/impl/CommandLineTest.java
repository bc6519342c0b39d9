package welraVel.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import welraVel.CommonKey;
import welraVel.swt.SWTConsoleInterface;

/**
 * The rules the console's command line rests on: history walking with a draft, selection and
 * delete, driven through the dispatcher onto a real text widget.
 */
public class CommandLineTest {

	private Shell shell;
	private StyledText text;
	private CommandLine cmd;
	private ConsoleDispatcher dispatcher;

	@BeforeEach
	public void setUp() {
		Display.getDefault().syncExec(() -> {
			shell = new Shell();
			text = new StyledText(shell, SWT.MULTI);
			SWTConsoleInterface console = new SWTConsoleInterface(new Label(shell, SWT.NONE), text);
			cmd = new CommandLine(console);
			dispatcher = new ConsoleDispatcher(new CommandLineEvaluator(console), cmd);
		});
	}

	@AfterEach
	public void tearDown() {
		Display.getDefault().syncExec(shell::dispose);
	}

	private void type(String s) {
		for (char c : s.toCharArray()) {
			dispatcher.processInput(c, CommonKey.character);
		}
	}

	@Test
	public void historyWalkKeepsTheDraft() {
		assertEquals("ls dir dir ls draft 2", Display.getDefault().syncCall(() -> {
			cmd.insert("dir");
			cmd.pushInHistory();
			cmd.insert("ls");
			cmd.pushInHistory();
			type("draft");
			StringBuilder seen = new StringBuilder();
			for (CommonKey key : new CommonKey[] { CommonKey.up, CommonKey.up, CommonKey.up, CommonKey.down, CommonKey.down }) {
				dispatcher.processInput('\0', key);
				seen.append(cmd.getContent()).append(' ');
			}
			return seen.append(cmd.getHistory().getIndex()).toString();
		}));
	}

	@Test
	public void selectionIsReplacedAndBackspaceDeletes() {
		assertEquals("abcdX abcdX | abcX abcX 3 | aab aab 3", Display.getDefault().syncCall(() -> {
			type("abcdef");
			dispatcher.processInput('\0', CommonKey.selectLeft);
			dispatcher.processInput('\0', CommonKey.selectLeft);
			type("X");
			String replaced = cmd.getContent() + " " + text.getText();
			dispatcher.processInput('\0', CommonKey.left);
			dispatcher.processInput('\0', CommonKey.backspace);
			String deleted = cmd.getContent() + " " + text.getText() + " " + cmd.getStart();
			cmd.select(4, 1);
			cmd.insert("ab");
			return replaced + " | " + deleted + " | " + cmd.getContent() + " " + text.getText() + " " + cmd.getEnd();
		}));
	}
}
