/*
 * Checks a command script line by line and reports problems as error markers on the backing file.
 * As a document listener it revalidates everything after each change. validateDoc clears the
 * file's problem markers and feeds each line to validateLine. validateLine strips a trailing
 * comment, splits on whitespace and checks the first token against the known commands. Arguments
 * of set and check must appear in the caller's input or output name lists, and time arguments must
 * match a decimal pattern. Each check returns on its first failure, so a line gets at most one
 * marker.
 */
package pelroTia.validator;

import pelroTia.Messages;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;

public class IsnFileValidator implements IDocumentListener {

	private List<String> commands = null;
	private static final String newLine = System.getProperties().getProperty("line.separator");
	/**
	 * Unsigned decimals with digits on at least one side of an optional point: "12", "12.", ".5"
	 * and "1.5" match, while "-1", "." and "1e3" do not.
	 */
	private static final String isDoubleRegex = "^\\d+\\.\\d*$|^\\d*\\.\\d+$|^\\d+$";

	protected final IFile file;
	/**
	 * Names accepted after set (inputList) and after check (outputList), matched by exact string
	 * equality.
	 */
	public List<String> inputList;
	public List<String> outputList;

	public IsnFileValidator(IFile file, List<String> inputList, List<String> outputList) {
		Assert.isNotNull(file);
		this.file = file;
		this.inputList = inputList;
		this.outputList = outputList;

		try {
			// Removes problem markers from an earlier run, on this file only; a failure here is
			// ignored.
			file.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		} catch (CoreException e) {}

		commands = new ArrayList<String>();
		commands.add(Messages.IsnCompletionProcessor_setCommand);
		commands.add(Messages.IsnCompletionProcessor_runtoCommand);
		commands.add(Messages.IsnCompletionProcessor_runduringCommand);
		commands.add(Messages.IsnCompletionProcessor_terminateCommand);
		commands.add(Messages.IsnCompletionProcessor_printLogCommand);
		commands.add(Messages.IsnCompletionProcessor_printConsoleCommand);
		commands.add(Messages.IsnCompletionProcessor_checkCommand);
		commands.add(Messages.IsnCompletionProcessor_pauseCommand);
	}

	/**
	 * Check if Line is Valid.
	 *
	 * @param line
	 * @param lineNumber
	 * @param lineOffset
	 * @param lineLength
	 */
	private void validateLine(String line, int lineNumber, int lineOffset, int lineLength) {
		String trimLine = line.trim();
		trimLine = removeComments(trimLine);
		String[] tokens = trimLine.split("(\\s)+");

		// An empty first token means the line held only whitespace or a comment, so nothing is
		// checked.
		if(tokens == null || tokens[0].isEmpty())
			return;

		String command = tokens[0];
		int editorLine = lineNumber+1; // 0-indexed editor line numbering, but 1-indexed Marker line numbering

		if(!commands.contains(command)) {
			// Offsets are found in the untrimmed line so that adding lineOffset gives absolute
			// document positions. For example, "  foo 3" at offset 40 marks 42 to 45; indexOf
			// takes the first occurrence.
			int tokenOffset = line.indexOf(command);
			int tokenLength = command.length();
			createMarker(Messages.IsnFileValidator_Line_begins_with_a_command, lineOffset+tokenOffset, lineOffset+tokenOffset+tokenLength, editorLine);
			return;
		} else {
			if (Messages.IsnCompletionProcessor_runtoCommand.equals(command) ||
				Messages.IsnCompletionProcessor_runduringCommand.equals(command) ||
				Messages.IsnCompletionProcessor_pauseCommand.equals(command))
			{
				if(tokens.length == 1 || tokens[1].isEmpty()) {
					// Passing -1 makes createMarker omit the character range, so the marker sits
					// on the line with no highlighted span.
					createMarker(Messages.IsnFileValidator_Time_value_is_missing, -1, -1, editorLine);
					return;
				} else if(!tokens[1].matches(isDoubleRegex)) {
					int tokenOffset = line.indexOf(tokens[1]);
					int tokenLength = tokens[1].length();
					// A non-numeric time reuses the missing-time message, but here the bad token
					// itself is highlighted.
					createMarker(Messages.IsnFileValidator_Time_value_is_missing, lineOffset+tokenOffset, lineOffset+tokenOffset+tokenLength, editorLine);
					return;
				} else if(tokens.length > 2) {
					// The length comes from the document and includes the line delimiter, so the
					// whole line is highlighted.
					createMarker(Messages.IsnFileValidator_Too_many_tokens, lineOffset, lineOffset+lineLength, editorLine);
					return;
				}
			} else if(Messages.IsnCompletionProcessor_setCommand.equals(command))
			{
				if(tokens.length == 1 || tokens[1].isEmpty()) {
					createMarker(Messages.IsnFileValidator_Data_name_is_missing, -1, -1, editorLine);
					return;
				} else if(!inputList.contains(tokens[1])) {
					int tokenOffset = line.indexOf(tokens[1]);
					int tokenLength = tokens[1].length();
					createMarker(Messages.IsnFileValidator_Wrong_data_name, lineOffset+tokenOffset, lineOffset+tokenOffset+tokenLength, editorLine);
					return;
				} else if(tokens.length < 3) {
					int tokenOffset = line.indexOf(tokens[1]);
					int tokenLength = tokens[1].length();
					createMarker(Messages.IsnFileValidator_Data_value_is_missing, lineOffset+tokenOffset, lineOffset+tokenOffset+tokenLength, editorLine);
					return;
				}
			} else if(Messages.IsnCompletionProcessor_checkCommand.equals(command))
			{
				if(tokens.length == 1 || tokens[1].isEmpty()) {
					createMarker(Messages.IsnFileValidator_Data_name_is_missing, -1, -1, editorLine);
					return;
				} else if(!outputList.contains(tokens[1])) {
					int tokenOffset = line.indexOf(tokens[1]);
					int tokenLength = tokens[1].length();
					createMarker(Messages.IsnFileValidator_Wrong_data_name, lineOffset+tokenOffset, lineOffset+tokenOffset+tokenLength, editorLine);
					return;
				} else if(tokens.length < 3) {
					int tokenOffset = line.indexOf(tokens[1]);
					int tokenLength = tokens[1].length();
					createMarker(Messages.IsnFileValidator_Data_value_is_missing, lineOffset+tokenOffset, lineOffset+tokenOffset+tokenLength, editorLine);
					return;
				}
			} else if(Messages.IsnCompletionProcessor_terminateCommand.equals(command))
			{
				// terminate takes no arguments, so any second token flags the whole line.
				if(tokens.length > 1) {
					createMarker(Messages.IsnFileValidator_Too_many_tokens, lineOffset, lineOffset+lineLength, editorLine);
					return;
				}
			}
		}
	}

	/**
	 * Removes comments after command
	 *
	 * @param line
	 * @return line without its comment
	 */
	private String removeComments(String line) {
		return line.contains(Messages.IsnFileValidator_commentCommand)
			? line.substring(0, line.indexOf(Messages.IsnFileValidator_commentCommand))
			: line;
	}

	/**
	 * Create a Marker and add it to the resource to be validated
	 *
	 * @param message
	 * @param CharStart
	 * @param CharEnd
	 * @param editorLine
	 */
	private void createMarker(String message, int CharStart, int CharEnd, int editorLine) {
		try {
			IMarker marker = file.createMarker(IMarker.PROBLEM);
			if(CharStart != -1)
				marker.setAttribute(IMarker.CHAR_START, CharStart);
			if(CharEnd != -1)
				marker.setAttribute(IMarker.CHAR_END, CharEnd);
			marker.setAttribute(IMarker.MESSAGE, message);
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			marker.setAttribute(IMarker.LINE_NUMBER, editorLine);
		} catch (CoreException e) {
			e.printStackTrace();
	    }
	}

	@Override
	public void documentAboutToBeChanged(DocumentEvent event) {

	}

	@Override
	public void documentChanged(DocumentEvent event) {
		IDocument document = event.getDocument();
		// Running on documentChanged means validation sees the text after the edit.
		this.validateDoc(document);
	}

	public void validateDoc(IDocument document) {
		try {
			file.deleteMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		} catch (CoreException e) {}

		try {
			// The last line index comes from the end offset, so a document ending in a delimiter
			// yields a final empty line, which validateLine skips.
			int endDocumentLine = document.getLineOfOffset(document.getLength());

			for (int line = 0; line <= endDocumentLine; line++) {
				int lineOffset = document.getLineOffset(line);
				int lineLength = document.getLineLength(line);
				String currentLine = document.get(lineOffset, lineLength);
				// Only a trailing platform line separator is removed; the lineLength passed below
				// still counts the delimiter.
				if(currentLine.endsWith(newLine)) {
					currentLine = currentLine.substring(0, currentLine.lastIndexOf(newLine));
				}
				validateLine(currentLine, line, lineOffset, lineLength);
			}
		} catch (BadLocationException e) {
			// A bad location ends the pass early, and markers already created remain.
			e.printStackTrace();
		}
	}
}
