package welraVel.swt;

import java.io.IOException;
import java.io.Serializable;

import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Label;

import welraVel.IConsoleInterface;
import welraVel.impl.ConsoleStyle;

/**
 * Class storing all the information necessary to display a complex console :
 * display logic, ANSI escape sequences, ANSI styles, ...
 * 
 * This class can be interhited to supply the add-on functionality you want, but
 * as this class can be quite large and complex, you might prefer to use
 * interface {@link IConsoleInterface}.
 */
public class SWTConsoleInterface implements IConsoleInterface, Serializable {

	char[] charArrayToPrint;
	int charArrayReadingPosition = 0;
	private static final long serialVersionUID = 1541036782289468895L;
	protected StyledText text;
	protected Label consoleTitle;
	protected SWTKeyTracker eventTracker;
	ConsoleStyle currentStyle;
	int beginCommandIndex = 0;
	
	// ANSI states
	private static final int ANSISTATE_INITIAL = 0;
	private static final int ANSISTATE_ESCAPE = 1;
	private static final int ANSISTATE_EXPECTING_PARAMETER_OR_COMMAND = 2;
	private static final int ANSISTATE_EXPECTING_OS_COMMAND = 3;

	/**
	 * @param consoleTitle
	 *            Title of the console, seen by default on the tab
	 * @param text
	 *            Styled text that will be used by the JCS extension as the console
	 *            field
	 */
	public SWTConsoleInterface(Label consoleTitle, StyledText text) {
		super();
		eventTracker = new SWTKeyTracker();
		this.text = text;
		this.consoleTitle = consoleTitle;
		currentStyle = new ConsoleStyle(text);
		resetTerminal();

		for (int i = 0; i < ansiParameters.length; i++) {
			ansiParameters[i] = new StringBuffer();
		}

		this.text.setTabs(8);
	}

	@Override
	public void setConsoleTitle(String title) {
		consoleTitle.setText(title);
		consoleTitle.pack();

	}

	@Override
	public void delete(int start, int end) {
		text.setSelection(beginCommandIndex + start, beginCommandIndex + end);
		text.insert("");
	}

	@Override
	public SWTKeyTracker getEventTracker() {
		return eventTracker;
	}

	@Override
	public void replace(int start, int end, String content) {
		text.setSelection(beginCommandIndex + start, beginCommandIndex + end);
		text.insert(content);
	}

	@Override
	public void replace(int start, int end, char content) {
		replace(start, end, Character.toString(content));
	}

	@Override
	public void select(int start, int end) {
		text.setSelection(beginCommandIndex + start, beginCommandIndex + end);
	}

	@Override
	public boolean isSelectionSet() {
		return text.getSelection().x != text.getSelection().y;
	}

	@Override
	public void copy() {
		text.copy();
	}

	@Override
	public String getPasteContent() {
		TextTransfer plainTextTransfer = TextTransfer.getInstance();
		Clipboard clipboard = new Clipboard(text.getDisplay());
		return (String) clipboard.getContents(plainTextTransfer,
				DND.CLIPBOARD);
	}

	@Override
	public void showPrompt() {
		beginCommandIndex = text.getCaretOffset();
		select(0, 0);
	}

	@Override
	public void hightLightSelection() {
		text.showSelection();
	}

	@Override
	public void display(String message) {
		this.charArrayToPrint = message.toCharArray();
		charArrayReadingPosition = 0;
		try {
			processNewText();
			currentStyle.applyCurrentStyle();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void eraseToEndOfScreen() {
		text.getContent().replaceTextRange(text.getCaretOffset(), text.getCharCount() - text.getCaretOffset(), "");
	}

	private void eraseToCursor() {
		text.getContent().replaceTextRange(0, text.getCaretOffset(), "");
	}

	private void eraseAll() {
		text.setText("");
	}

	private void eraseLineToCursor() {
		text.invokeAction(ST.SELECT_LINE_START);
		text.invokeAction(ST.DELETE_NEXT);
	}

	private void eraseLineToEnd() {
		StyledTextContent content = text.getContent();
		int caretOffset = text.getCaretOffset();
		int line = content.getLineAtOffset(caretOffset);

		int endLineOffset = content.getOffsetAtLine(line) + content.getLine(line).length();

		content.replaceTextRange(caretOffset,
				endLineOffset - caretOffset, "");
	}

	private void eraseLine() {
		StyledTextContent content = text.getContent();
		int caretOffset = text.getCaretOffset();
		int line = content.getLineAtOffset(caretOffset);

		int startLineOffset = content.getOffsetAtLine(line);
		// the last line has no next line: it is emptied up to the end of the text
		int endLineOffset = line + 1 < content.getLineCount() ? content.getOffsetAtLine(line + 1) : content.getCharCount();

		content.replaceTextRange(startLineOffset, endLineOffset
				- startLineOffset, "");
	}

	private void setCursor(int targetLine, int targetColumn) {

		StyledTextContent content = text.getContent();
		// a line above the first or below the last one is taken as that line
		int line = Math.max(0, Math.min(targetLine, content.getLineCount() - 1));
		int startLineOffset = content.getOffsetAtLine(line);

		text.setSelection(startLineOffset + targetColumn);
	}

	private ConsoleStyle getStyle() {
		return currentStyle;
	}

	private void insertLines(int nbLines) {
		for (int i = 0; i < nbLines; i++)
			processNewline();
	}

	private void deleteLines(int nbLines) {
		for (int i = 0; i < nbLines; i++)
			eraseLine();
	}

	private void deleteCharacters(int nbChar) {
		text.getContent().replaceTextRange(text.getCaretOffset(), nbChar, "");
	}

	private void setCursorColumn(int position) {

		StyledTextContent content = text.getContent();
		int caretOffset = text.getCaretOffset();
		int line = content.getLineAtOffset(caretOffset);
		int startLineOffset = content.getOffsetAtLine(line);

		text.setCaretOffset(startLineOffset + position);
	}

	/** state of processing ANSI */
	private int ansiState = ANSISTATE_INITIAL;

	/** Saved up/down position */
	private int savedCursorLine = 0;

	/**
	 * Saved CaretOffset, a column after a Cr is the same as an offset because
	 * all rows have at least one cr
	 */
	private int savedCursorColumn = 0;

	/** Paramters of ANSI escape sequences */
	private final StringBuffer[] ansiParameters = new StringBuffer[16];
	/** Characters of an OS command */
	private final StringBuffer ansiOsCommand = new StringBuffer(128);
	/** index of the ANSI parameter currently being filled */
	private int nextAnsiParameter = 0;

	/**
	 * whether a carriage return is performed after each new line
	 */
	boolean fCrAfterNewLine;

	private void processNewText() throws IOException {
		
		while (true) {
			if (!hasNextChar())
				return;

			char character = getNextChar();

			switch (ansiState) {
			case ANSISTATE_INITIAL:
				switch (character) {
				case 0:
					// Ignore 0 bytes.
					continue;

				case 27:
					ansiState = ANSISTATE_ESCAPE;
					continue;

				case '\r':
					processCarriageReturn();
					continue;

				case '\n':
					processNewline();
					if (fCrAfterNewLine)
						processCarriageReturn();
					continue;

				case '\f':
					eraseAll();
					continue;

				case 8:
					processBackspace();
					continue;

				case '\t':
					processTab();
					continue;

				case 7:
					processBEL();
					continue;
				default:
					processNonControlCharacters(character);
					continue;
				}
			case ANSISTATE_ESCAPE:
				switch (character) {
				case '7':
					ansiState = ANSISTATE_INITIAL;
					savedCursorLine = relativeCursorLine();
					savedCursorColumn = getCursorColumn();
					continue;
				case '8':
					ansiState = ANSISTATE_INITIAL;
					moveCursor(savedCursorLine, savedCursorColumn);
					continue;
				case '[':
					ansiState = ANSISTATE_EXPECTING_PARAMETER_OR_COMMAND;
					nextAnsiParameter = 0;
					for (int i = 0; i < ansiParameters.length; i++)
						ansiParameters[i].delete(0, ansiParameters[i].length());
					continue;
				case ']':
					ansiState = ANSISTATE_EXPECTING_OS_COMMAND;
					ansiOsCommand.delete(0, ansiOsCommand.length());
					continue;
				case 'c':
					// RIS – Reset to Initial State
					ansiState = ANSISTATE_INITIAL;
					resetTerminal();
					continue;
				default:
					// Errors:
					// - just ignore this wrong escape sequence
					ansiState = ANSISTATE_INITIAL;
					continue;
				}
			case ANSISTATE_EXPECTING_PARAMETER_OR_COMMAND:
				if (character == '@'
						|| (character >= 'A' && character <= 'Z')
						|| (character >= 'a' && character <= 'z') 
						 )
				// a command character ends the escape sequence
				{
					ansiState = ANSISTATE_INITIAL;
					processAnsiCommandCharacter(character);
					continue;
				}
				processAnsiParameterCharacter(character);
				continue;
			case ANSISTATE_EXPECTING_OS_COMMAND:
				// we only support ansiOsCommand for Xterm titles!
				if (character == 7) // ended via BEL
				{
					ansiState = ANSISTATE_INITIAL;
					processAnsiOsCommand();
					continue;
				}
				ansiOsCommand.append(character);
				continue;
			default:
				ansiState = ANSISTATE_INITIAL;
				continue;
			}
		}
	}

	private void resetTerminal() {
		eraseAll();
		setCursor(0, 0);
		currentStyle.setDefaultStyle();
	}

	private void processAnsiOsCommand() {
		if (ansiOsCommand.length() >= 2 && ansiOsCommand.charAt(0) == '0'
				&& ansiOsCommand.charAt(1) == ';') {
			setConsoleTitle(ansiOsCommand.substring(2));
			return;
		}
	}

	private void processAnsiCommandCharacter(char ansiCommandCharacter) {
		switch (ansiCommandCharacter) {
		case '@':
			processAnsiCommand_atsign();
			break;
		case 'P':
			processAnsiCommand_P();
			break;
		case 'A':
			processAnsiCommand_A();
			break;
		case 'B':
			processAnsiCommand_B();
			break;
		case 'C':
			processAnsiCommand_C();
			break;
		case 'D':
			processAnsiCommand_D();
			break;
		case 'E':
			processAnsiCommand_E();
			break;
		case 'F':
			processAnsiCommand_F();
			break;
		case 'G':
			processAnsiCommand_G();
			break;
		case 'H':
			processAnsiCommand_H();
			break;
		case 'J':
			processAnsiCommand_J();
			break;
		case 'K':
			processAnsiCommand_K();
			break;
		case 'L':
			processAnsiCommand_L();
			break;
		case 'M':
			processAnsiCommand_M();
			break;
		case 'm':
			processAnsiCommand_m();
			break;
		case 'n':
			processAnsiCommand_n();
			break;
		default:
			break;
		}

	}

	private void processAnsiCommand_atsign() {
		int charactersToInsert = getAnsiParameter(0);

		// insert that many blanks at the cursor, which stays in place
		text.getContent().replaceTextRange(text.getCaretOffset(), 0, " ".repeat(charactersToInsert));
	}

	private void processAnsiCommand_A() {
		moveCursorUp(getAnsiParameter(0));
	}

	private void processAnsiCommand_B() {
		moveCursorDown(getAnsiParameter(0));
	}

	private void processAnsiCommand_C() {
		moveCursorForward(getAnsiParameter(0));
	}

	private void processAnsiCommand_D() {
		moveCursorBackward(getAnsiParameter(0));
	}

	private void processAnsiCommand_E() {
		int linesToMove = getAnsiParameter(0);

		moveCursor(relativeCursorLine() + linesToMove, 0);
	}

	private void processAnsiCommand_F() {

		int linesToMove = getAnsiParameter(0);

		moveCursor(relativeCursorLine() - linesToMove, 0);
	}

	private void processAnsiCommand_G() {

		int targetColumn = 0;

		if(ansiParameters[0].length() > 0)
			targetColumn = getAnsiParameter(0) - 1;

		moveCursor(relativeCursorLine(), targetColumn);
	}

	private void processAnsiCommand_H() {
		moveCursor(getAnsiParameter(0) - 1, getAnsiParameter(1) - 1);
	}

	private void processAnsiCommand_J() {
		int ansiParameter;
		if (ansiParameters[0].length() == 0)
			ansiParameter = 0;
		else
			ansiParameter = getAnsiParameter(0);

		switch (ansiParameter) {
		case 0:
			eraseToEndOfScreen();
			break;
		case 1:
			eraseToCursor();
			break;
		case 2:
			eraseAll();
			break;
		default:
			break;
		}
	}

	private void processAnsiCommand_K() {
		int ansiParameter = ansiParameters[0].length() == 0 ? 0 : getAnsiParameter(0);
		switch (ansiParameter) {
		case 0:
			eraseLineToEnd();
			break;
		case 1:
			eraseLineToCursor();
			break;
		case 2:
			eraseLine();
			break;
		default:
			break;
		}

	}

	private void processAnsiCommand_L() {
		insertLines(getAnsiParameter(0));
	}

	private void processAnsiCommand_M() {
		deleteLines(getAnsiParameter(0));
	}

	private void processAnsiCommand_m() {
		if (ansiParameters[0].length() == 0) {
			ansiParameters[0].append('0');
		}

		ConsoleStyle style = getStyle();
		final int totalParameters = ansiParameters.length;
		for (int parameterIndex = 0; parameterIndex < totalParameters
				&& ansiParameters[parameterIndex].length() > 0; parameterIndex++) {
			int ansiParameter = getAnsiParameter(parameterIndex);
			switch (ansiParameter) {

			case 0:
				// normal characters
				currentStyle.setDefaultStyle();
				break;
			case 1:
				// bold
				style.setBold(true);
				break;
			case 7:
				// reverse (swap background/foreground colors)
				style.setReverse(true);
				break;
			case 27:
				// no reverse (swap background/foreground colors)
				style.setReverse(false);
				break;

			case 30:
				style.setForground("BLACK");
				break;
				
			case 31:
				style.setForground("RED");
				break;
				
			case 32:
				style.setForground("GREEN");
				break;
			case 33:
				style.setForground("YELLOW");
				break;
				
			case 34:
				style.setForground("BLUE");
				break;
				
			case 35:
				style.setForground("MAGENTA");
				break;
				
			case 36:
				style.setForground("CYAN");
				break;
			case 37:
				style.setForground("WHITE_FOREGROUND");
				break;
			case 38:
				style.setForground("GRAY");
				break;

			case 40:
				style.setBackground("BLACK");
				break;
				
			case 41:
				style.setBackground("RED");
				break;
				
			case 42:
				style.setBackground("GREEN");
				break;
			case 43:
				style.setBackground("YELLOW");
				break;
				
			case 44:
				style.setBackground("BLUE");
				break;
				
			case 45:
				style.setBackground("MAGENTA");
				break;
				
			case 46:
				style.setBackground("CYAN");
				break;
			case 47:
				style.setBackground("WHITE");
				break;
				
			default:
				break;
			}
		}

	}

	private void processAnsiCommand_n() {
		if (getAnsiParameter(0) != 6) // 6=send cursor position
			return;
	}

	private void processAnsiCommand_P() {
		deleteCharacters(getAnsiParameter(0));
	}

	private int getAnsiParameter(int parameterIndex) {
		if ((parameterIndex < 0) || (parameterIndex >= ansiParameters.length))
			return -1;
		String parameter = ansiParameters[parameterIndex].toString();
		if (parameter.length() == 0)
			return 1;
		int parameterValue = 1;
		try {
			parameterValue = Integer.parseInt(parameter);
		} catch (NumberFormatException e) {
			parameterValue = 1;
		}
		return parameterValue;
	}

	private void processAnsiParameterCharacter(char ch) {
		if (ch == ';')
			nextAnsiParameter++;
		else if (nextAnsiParameter < ansiParameters.length)
			ansiParameters[nextAnsiParameter].append(ch);
	}

	private void processBEL() {
		// TODO process BELL :-)
	}

	private void processBackspace() {
		moveCursorBackward(1);
	}

	private void processTab() {
		displayNewText("\t");
	}

	private void processNewline() {

		StyledTextContent content = text.getContent();
		int caretOffset = text.getCaretOffset();
		int line = content.getLineAtOffset(caretOffset);

		// we do an append if the last line
		if (line == content.getLineAtOffset(text.getText().length()))
		{
			text.append("\n");
			text.setCaretOffset(text.getText().length());
		}
		// we just change the content at the caret Offset if not the last line
		else
		{
			int endLineOffset = content.getOffsetAtLine(line + 1);
			content.replaceTextRange(caretOffset, endLineOffset - caretOffset,
					"\n");
			text.setCaretOffset(caretOffset + 1);

		}
	}

	private void processCarriageReturn() {
		setCursorColumn(0);
	}

	private void processNonControlCharacters(char character)
			throws IOException {

		StringBuffer buffer = new StringBuffer();

		buffer.append(character);

		while (hasNextChar()) {
			character = getNextChar();
			if (character == 0 || character == '\b' || character == '\t'
					|| character == '\u0007' || character == '\n'
					|| character == '\r' || character == '\u001b') {
				pushBackChar(character);
				break;
			}
			buffer.append(character);
		}
		displayNewText(buffer.toString());
	}

	/**
	 * Writes the text at the caret, overwriting the characters already there.
	 * 
	 * @param buffer
	 *            text to write
	 */
	private void displayNewText(String buffer) {
		int caretOffset = text.getCaretOffset();

		if (buffer.length() < text.getText().length() - caretOffset) {
			text.getContent().replaceTextRange(caretOffset, buffer.length(),
					buffer);
		} else {

			if (text.getText().length() > caretOffset)
				text.getContent().replaceTextRange(
						caretOffset,
						text.getText().length() - caretOffset,
						buffer.substring(0, text.getText().length()
								- caretOffset - 1));

			text.append(buffer.substring(text.getText().length() - caretOffset));
		}
		text.setCaretOffset(caretOffset + buffer.length());
	}

	// //////////////////////////
	// CURSOR MOVEMENT OPERATIONS
	// //////////////////////////

	private int relativeCursorLine() {
		return text.getContent().getLineAtOffset(text.getCaretOffset());
	}

	private int getCursorColumn() {
		StyledTextContent content = text.getContent();
		int line = content.getLineAtOffset(text.getCaretOffset());
		int lineOffset = content.getOffsetAtLine(line);
		return text.getCaretOffset() - lineOffset;
	}

	private void moveCursor(int targetLine, int targetColumn) {
		setCursor(targetLine, targetColumn);
	}

	private void moveCursorDown(int lines) {
		moveCursor(relativeCursorLine() + lines, getCursorColumn());
	}

	private void moveCursorUp(int lines) {
		moveCursor(relativeCursorLine() - lines, getCursorColumn());
	}

	private void moveCursorForward(int columnsToMove) {
		moveCursor(relativeCursorLine(), getCursorColumn() + columnsToMove);
	}

	private void moveCursorBackward(int columnsToMove) {
		moveCursor(relativeCursorLine(), getCursorColumn() - columnsToMove);
	}

	// character pushed back by pushBackChar, -1 if none
	private int fNextChar = -1;

	private char getNextChar() throws IOException {
		int c = -1;

		if (fNextChar != -1) {
			c = fNextChar;
			fNextChar = -1;
		} else {
			c = charArrayToPrint[charArrayReadingPosition++];
		}

		if (c == -1)
			c = 0;

		return (char) c;
	}

	private boolean hasNextChar() throws IOException {
		if (fNextChar >= 0)
			return true;
		
		return charArrayToPrint.length > charArrayReadingPosition;
	}

	void pushBackChar(char c) {
		fNextChar = c;
	}

	public boolean isCrAfterNewLine() {
		return fCrAfterNewLine;
	}

	public void setCrAfterNewLine(boolean crAfterNewLine) {
		fCrAfterNewLine = crAfterNewLine;
	}

}
