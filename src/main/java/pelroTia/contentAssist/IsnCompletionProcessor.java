/*
 * Supplies content-assist proposals for a line-oriented scenario command language.
 * computeCompletionProposals reads the word left of the cursor and hands it to
 * getContentProposals. That method first uses isComment to suppress proposals after a '#', then
 * getLineCommand to choose between offering commands and offering data names. With no command on
 * the line yet, each command in fgProposals that starts with the typed prefix is proposed, using
 * the display, replacement and info strings the constructor stores for it. After "set" or "check",
 * the editor's input or output names are proposed instead.
 */
package pelroTia.contentAssist;

import pelroTia.PelroTia;
import pelroTia.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContextInformation;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.jface.text.contentassist.IContextInformationValidator;

public class IsnCompletionProcessor implements IContentAssistProcessor {
	
	/**
	 * Supplies the proposal images and the input and output name lists; it is asserted non-null at
	 * construction.
	 */
	protected final PelroTia editor;
	
	private final IContextInformation[] NO_CONTEXTS= new IContextInformation[0];
	private final char[] PROPOSAL_ACTIVATION_CHARS= { 's', 'r', 'c', ' '};						//typing one of these characters triggers code completion
	/**
	 * Order matters: getLineCommand returns the first entry found in the line, and command
	 * proposals appear in this order.
	 */
	private String[] fgProposals= {															//proposals
			Messages.IsnCompletionProcessor_setCommand,
			Messages.IsnCompletionProcessor_runtoCommand,
			Messages.IsnCompletionProcessor_runduringCommand,
			Messages.IsnCompletionProcessor_terminateCommand,
			Messages.IsnCompletionProcessor_printLogCommand,
			Messages.IsnCompletionProcessor_printConsoleCommand,
			Messages.IsnCompletionProcessor_checkCommand,
			Messages.IsnCompletionProcessor_pauseCommand
	};																	
	
	private Map<String,String> additionalInfo= null;										//additional information shown beside the proposal list
	private Map<String,String> mainDisplay= null;												//display string of each entry in the proposal list
	private Map<String,String> strReplacement= null;										//replacement for code completion
	
	/**
	 * The three maps use the same command strings as fgProposals for keys, and getContentProposals
	 * looks each matching command up in all of them. A command added to fgProposals therefore
	 * needs an entry in every map, or the substring on its missing replacement throws.
	 */
	public IsnCompletionProcessor(final PelroTia editor) {
		Assert.isNotNull(editor);
		this.editor= editor;
		if(additionalInfo==null) {
			additionalInfo= new HashMap<String,String>();
			additionalInfo.put(Messages.IsnCompletionProcessor_runtoCommand, Messages.IsnCompletionProcessor_runtoInfo);
			additionalInfo.put(Messages.IsnCompletionProcessor_runduringCommand, Messages.IsnCompletionProcessor_runduringInfo);
			additionalInfo.put(Messages.IsnCompletionProcessor_setCommand, Messages.IsnCompletionProcessor_setInfo);
			additionalInfo.put(Messages.IsnCompletionProcessor_printLogCommand, Messages.IsnCompletionProcessor_printLogInfo);
			additionalInfo.put(Messages.IsnCompletionProcessor_printConsoleCommand, Messages.IsnCompletionProcessor_printConsoleInfo);
			additionalInfo.put(Messages.IsnCompletionProcessor_checkCommand, Messages.IsnCompletionProcessor_checkInfo);
			additionalInfo.put(Messages.IsnCompletionProcessor_pauseCommand, Messages.IsnCompletionProcessor_pauseInfo);
			additionalInfo.put(Messages.IsnCompletionProcessor_terminateCommand, Messages.IsnCompletionProcessor_terminateInfo);
		}		
		if(mainDisplay==null) {
			mainDisplay= new HashMap<String,String>();
			mainDisplay.put(Messages.IsnCompletionProcessor_runtoCommand, Messages.IsnCompletionProcessor_runtoDisplay);
			mainDisplay.put(Messages.IsnCompletionProcessor_runduringCommand, Messages.IsnCompletionProcessor_runduringDisplay);
			mainDisplay.put(Messages.IsnCompletionProcessor_setCommand, Messages.IsnCompletionProcessor_setDisplay);
			mainDisplay.put(Messages.IsnCompletionProcessor_printLogCommand, Messages.IsnCompletionProcessor_printLogDisplay);
			mainDisplay.put(Messages.IsnCompletionProcessor_printConsoleCommand, Messages.IsnCompletionProcessor_printConsoleDisplay);
			mainDisplay.put(Messages.IsnCompletionProcessor_checkCommand, Messages.IsnCompletionProcessor_checkDisplay);
			mainDisplay.put(Messages.IsnCompletionProcessor_pauseCommand, Messages.IsnCompletionProcessor_pauseDisplay);
			mainDisplay.put(Messages.IsnCompletionProcessor_terminateCommand, Messages.IsnCompletionProcessor_terminateDisplay);
		}		
		if(strReplacement==null) {
			strReplacement= new HashMap<String,String>();
			strReplacement.put(Messages.IsnCompletionProcessor_runtoCommand, Messages.IsnCompletionProcessor_runtoReplacement);
			strReplacement.put(Messages.IsnCompletionProcessor_runduringCommand, Messages.IsnCompletionProcessor_runduringReplacement);
			strReplacement.put(Messages.IsnCompletionProcessor_setCommand, Messages.IsnCompletionProcessor_setReplacement);
			strReplacement.put(Messages.IsnCompletionProcessor_printLogCommand, Messages.IsnCompletionProcessor_printLogReplacement);
			strReplacement.put(Messages.IsnCompletionProcessor_printConsoleCommand, Messages.IsnCompletionProcessor_printConsoleReplacement);
			strReplacement.put(Messages.IsnCompletionProcessor_checkCommand, Messages.IsnCompletionProcessor_checkReplacement);
			strReplacement.put(Messages.IsnCompletionProcessor_pauseCommand, Messages.IsnCompletionProcessor_pauseReplacement);
			strReplacement.put(Messages.IsnCompletionProcessor_terminateCommand, Messages.IsnCompletionProcessor_terminateReplacement);
		}
	}
	
	/**
	 * The result is an empty array rather than null when nothing matches, because
	 * getContentProposals always returns a list.
	 */
	public ICompletionProposal[] computeCompletionProposals(final ITextViewer viewer, final int offset) {
		final IDocument document= viewer.getDocument();
		final String prefix= lastWord(document, offset);
		final String indent= lastIndent(document,offset);
		final List<ICompletionProposal> result = getContentProposals(document, prefix, indent,offset);
		return result.toArray(new ICompletionProposal[result.size()]);
	}
	
	private List<ICompletionProposal> getContentProposals(IDocument doc, String prefix, String indent, int offset) {
		final List<ICompletionProposal> result= new ArrayList<ICompletionProposal>();
		
		//do not show proposal for comments
		boolean commentDetection= isComment(doc,offset);
		if(commentDetection==false) {		
			//determine whether a command is already on the line
			final String command= getLineCommand(doc,offset);
			if(command==null) {
				// An empty prefix, as after a space or at the start of a line, matches every
				// command, so all of them are offered.
				for (int i=0; i<fgProposals.length; i++) {
					final String content= fgProposals[i]; 
					if (content.startsWith(prefix)) {
						//only want the suffix
						final String newSuffix= strReplacement.get(content).substring(prefix.length());
						// The cursor lands at the end of the insertion, or just after its first
						// space so the first argument can be typed. For a suffix "ab cd" the
						// cursor goes to 3.
						int cursorPosition = newSuffix.length();
						if(newSuffix.contains(" ")) {
							cursorPosition = newSuffix.indexOf(" ") + 1;
						}
						final IContextInformation info 
							= new ContextInformation(editor.getImage(Messages.IsnCompletionProcessor_IsnCommandImage), "pk", "message information"); 
						result.add(new CompletionProposal(newSuffix, offset, 0, cursorPosition, 
								editor.getImage(Messages.IsnCompletionProcessor_IsnCommandImage),
								mainDisplay.get(content), info, additionalInfo.get(content)));						
					}
				}
			}else if("set".equals(command) && editor.getInputs() != null) {
				for(String dataname: editor.getInputs()) {
					if(dataname.startsWith(prefix)) {
						// The prefix rule is the same as for commands: with "sp" typed and a name
						// "speed", "eed" is inserted and the cursor ends after it.
						final String newSuffix = dataname.substring(prefix.length());
						final int cursorPosition = newSuffix.length();
						result.add(new CompletionProposal(newSuffix, offset, 0, cursorPosition,
								null, dataname, null, "Input or output contained in Autosar project"));
					}
				}
			}else if("check".equals(command) && editor.getOutputs() != null) {
				for(String dataname: editor.getOutputs()) {
					if(dataname.startsWith(prefix)) {
						final String newSuffix = dataname.substring(prefix.length());
						final int cursorPosition = newSuffix.length();
						result.add(new CompletionProposal(newSuffix, offset, 0, cursorPosition,
								null, dataname, null, "Input or output contained in Autosar project"));
					}
				}
			}			
		}
		return result;
	}
	
	/**
	 * Returns the scenario command found on the left of the current cursor, or null if there is none.
	 */
	private String getLineCommand(IDocument doc, int offset) {
		//get the content on the left of the current cursor
		try {
			int lineNumber = doc.getLineOfOffset(offset);
			int lineOffset = doc.getLineOffset(lineNumber);
			// Only the text from the line start to the cursor is searched, so a command typed
			// after the cursor does not count.
			String lineContent = doc.get(lineOffset, offset-lineOffset);
			
			for(int i=0; i<fgProposals.length; i++) {
				String command = fgProposals[i];
				// This is a substring match, so a command embedded in a longer word earlier on the
				// line also counts.
				if(lineContent.contains(command)) {
					return command;
				}
			}
		} catch (BadLocationException e) {
			// On a bad offset the stack trace is printed and null is returned, which
			// getContentProposals treats as no command on the line.
			e.printStackTrace();
		}	
		return null;
	}
	
	/**
	 * Checks whether the current cursor is inside a comment.
	 */
	private boolean isComment(IDocument doc, int offset) {
		// This scans left from the cursor and stops at the line start. A '#' found earlier on the
		// line, right before the cursor included, means a comment.
		try {
			int start= offset;
			do {
				// Reaching the document start or the previous line's newline ends the search
				// without finding a '#'.
				if (start <= 0 || doc.getChar(start - 1) == '\n')
					return false;
				start--;
			} while (doc.getChar(start) != '#');
			return true;
		} catch (BadLocationException e) {
		}
		return false;
	}
	
	private String lastWord(IDocument doc, int offset) {
		try {
			// The scan walks left from the character before the cursor while characters are Java
			// identifier parts. For "set foo" with the cursor at 7, it stops at the space (n=3)
			// and returns get(4, 3) = "foo".
			for(int n= offset - 1; n >= 0; n--) {				
				final char c= doc.getChar(n);
				if (!Character.isJavaIdentifierPart(c))
					return doc.get(n + 1, offset - n - 1);
				
				// When all the text before the cursor is one word, no separator is ever found, so
				// the word starts at index 0.
				if (n == 0)
					return doc.get(n, offset - n);
			}
			// At offset 0 the loop does not run, so the prefix is empty.
			return "";
		} catch (BadLocationException e) {
		}
		return "";
	}
	private String lastIndent(IDocument doc, int offset)
	{
		try {
			// The scan goes left to the newline to find the line start, then keeps the leading
			// space characters, never going past the cursor. For the line "  set" with the cursor
			// at 5, it returns the two spaces. Character.isSpaceChar tests for Unicode space
			// separators, so a tab is not counted.
			int beg = offset - 1, end;
			while(beg >= 0 && doc.getChar(beg) != '\n') {
				beg--;}
			beg++;
			end = beg;
			while(end < offset && Character.isSpaceChar(doc.getChar(end))) {
				end++;}
			return doc.get(beg, end - beg);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		return "";
		
	}
	/**
	 * The empty array means no context information is ever shown.
	 */
	public IContextInformation[] computeContextInformation(ITextViewer viewer, int offset) {
		return NO_CONTEXTS;
	}
	
	public char[] getCompletionProposalAutoActivationCharacters() {
		return PROPOSAL_ACTIVATION_CHARS;
	}
	
	/**
	 * Returning null turns off automatic activation of context information.
	 */
	public char[] getContextInformationAutoActivationCharacters() {
		return null;
	}

	public IContextInformationValidator getContextInformationValidator() {
		return null;
	}
	
	public String getErrorMessage() {
		return "error message";
	}
}
