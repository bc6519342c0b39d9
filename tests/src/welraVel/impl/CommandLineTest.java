/*
 * Builds a StyledText inside a Shell on the UI thread and wraps it in an SWTConsoleInterface, a
 * CommandLine and a ConsoleDispatcher. Each test routes keys through the dispatcher with the type
 * and press helpers, and sometimes calls the command line directly, then returns one joined string
 * from syncCall so that a single assertion compares the whole trace. The last test feeds escape
 * sequences straight to console.display. Fields are rebuilt before each test and the shell is
 * disposed after it, so no state carries between tests.
 */
package welraVel.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Font;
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
 * delete, driven through the dispatcher onto a real text widget; and the escape sequences of the
 * output shown in that widget.
 */
public class CommandLineTest {

	private Shell shell;
	private StyledText text;
	private SWTConsoleInterface console;
	private CommandLine cmd;
	private ConsoleDispatcher dispatcher;

	@BeforeEach
	public void setUp() {
		// Widgets must be created on the UI thread, so the whole fixture is built inside syncExec.
		Display.getDefault().syncExec(() -> {
			shell = new Shell();
			text = new StyledText(shell, SWT.MULTI);
			console = new SWTConsoleInterface(new Label(shell, SWT.NONE), text);
			cmd = new CommandLine(console);
			dispatcher = new ConsoleDispatcher(new CommandLineEvaluator(console), cmd);
		});
	}

	@AfterEach
	public void tearDown() {
		// Disposing the shell also disposes its child label and text widget.
		Display.getDefault().syncExec(shell::dispose);
	}

	/**
	 * Sends each character as a character key, as typing it would.
	 */
	private void type(String s) {
		for (char c : s.toCharArray()) {
			dispatcher.processInput(c, CommonKey.character);
		}
	}

	/**
	 * Sends navigation and editing keys with '\0' as their character.
	 */
	private void press(CommonKey... keys) {
		for (CommonKey key : keys) {
			dispatcher.processInput('\0', key);
		}
	}

	@Test
	public void historyWalkKeepsTheDraft() {
		// History holds dir, then ls, and the line holds the draft. up shows ls, up shows dir, and
		// a third up stays on dir at the oldest entry. down shows ls, and a second down brings
		// back the draft, leaving the index at 2, one past the last entry.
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
		// "abcdef" with two selectLeft selects "ef", and typing X replaces it, giving "abcdX".
		// left and backspace remove d, giving "abcX" with start at 3. select(4, 1) covers "bcX",
		// so inserting "ab" gives "aab", with end at 3 just after the insertion.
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

	@Test
	public void leftwardSelectionIsDeletedAndCopyDeselects() {
		assertEquals("abcd abcd | abcd abcd | Xabcd Xabcd | abcd | ", Display.getDefault().syncCall(() -> {
			type("abcdef");
			press(CommonKey.selectLeft, CommonKey.selectLeft, CommonKey.backspace);
			String backspaced = cmd.getContent() + " " + text.getText();
			type("ef");
			press(CommonKey.selectLeft, CommonKey.selectLeft, CommonKey.del);
			String deleted = cmd.getContent() + " " + text.getText();
			// Copy clears the selection, so what is typed next replaces nothing.
			press(CommonKey.selectLeft, CommonKey.selectLeft, CommonKey.copy);
			type("X");
			String copied = cmd.getContent() + " " + text.getText();
			// A selection that reaches either end of the line is removed too.
			press(CommonKey.selectLeft, CommonKey.backspace);
			String first = cmd.getContent();
			// From the start, four selectRight reach the end of "abcd", and del leaves both the
			// command line and the widget empty.
			press(CommonKey.selectRight, CommonKey.selectRight, CommonKey.selectRight, CommonKey.selectRight, CommonKey.del);
			return backspaced + " | " + deleted + " | " + copied + " | " + first + " | " + cmd.getContent() + text.getText();
		}));
	}

	@Test
	public void escapeSequencesMoveEraseAndInsert() {
		// console.display prefixes each output with ESC c, so each result is read from a freshly
		// reset widget. In the first output, ESC[2D moves back two columns within "ghi", ESC[A
		// moves up to "def", and X overwrites e. ESC[9A then stops at the top line, where Y
		// overwrites c, giving "abY\ndXf\nghi".
		String[] outputs = { "abc\ndef\nghi\u001b[2D\u001b[AX\u001b[9AY", "ab\ncd\u001b[2KX", "abc\rX\u001b[K",
				"abc\rX\u001b[0K", "abcd\u001b[2D\u001b[1K", "abcd\nef\u001b[A\u001b[J", "ab\ncdef\u001b[2D\u001b[1J",
				"abc\u001b[2D\u001b[2@", "abc\u001b[GX" };
		assertEquals(List.of("abY\ndXf\nghi", "ab\nX", "X", "X", "cd", "ab", "ef", "a  bc", "Xbc", "same font"), Display.getDefault().syncCall(() -> {
			List<String> shown = new ArrayList<>();
			for (String output : outputs) {
				// Each result is read from the widget after display returns, still on the UI
				// thread.
				console.display("\u001bc" + output);
				shown.add(text.getText());
			}
			// The font object is captured so that identity, not equality, shows whether the reset
			// sequence on the next line replaced it.
			Font font = text.getFont();
			console.display("\u001b[0m");
			shown.add(font == text.getFont() ? "same font" : "new font");
			return shown;
		}));
	}
}
