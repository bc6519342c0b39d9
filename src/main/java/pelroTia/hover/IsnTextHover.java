/*
 * Shows hover help for scenario commands. getHoverRegion gives a zero-length region at the hovered
 * offset. getHoverInfo then takes the identifier around that offset with getWord and returns the
 * matching text from hoverInfo, or an empty string inside a '#' comment. The keys are the same
 * command strings the completion processor proposes, and the hover control renders the text as
 * HTML.
 */
package pelroTia.hover;

import pelroTia.Messages;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.internal.text.html.HTMLTextPresenter;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextHoverExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;

public class IsnTextHover implements ITextHover, ITextHoverExtension {
	
	/**
	 * A word missing from this map makes getHoverInfo return null, so no hover appears.
	 */
	private Map<String,String> hoverInfo= null;													//the string is related to the content assist string
	
	public IsnTextHover() {
		if(hoverInfo==null) {
			hoverInfo= new HashMap<String,String>();
			hoverInfo.put(Messages.IsnCompletionProcessor_runtoCommand, Messages.IsnCompletionProcessor_runtoHover);
			hoverInfo.put(Messages.IsnCompletionProcessor_runduringCommand, Messages.IsnCompletionProcessor_runduringHover);
			hoverInfo.put(Messages.IsnCompletionProcessor_setCommand, Messages.IsnCompletionProcessor_setHover);
			hoverInfo.put(Messages.IsnCompletionProcessor_printLogCommand, Messages.IsnCompletionProcessor_printLogHover);
			hoverInfo.put(Messages.IsnCompletionProcessor_printConsoleCommand, Messages.IsnCompletionProcessor_printConsoleHover);
			hoverInfo.put(Messages.IsnCompletionProcessor_checkCommand, Messages.IsnCompletionProcessor_checkHover);
			hoverInfo.put(Messages.IsnCompletionProcessor_pauseCommand, Messages.IsnCompletionProcessor_pauseHover);
			hoverInfo.put(Messages.IsnCompletionProcessor_terminateCommand, Messages.IsnCompletionProcessor_terminateHover);
		}		
	}
	
	public IRegion getHoverRegion(ITextViewer tv, int offset) {
		return new Region(offset,0);
	}
	
	public String getHoverInfo(ITextViewer tv, IRegion r) {
		IDocument doc = tv.getDocument();
		//check whether it is in comment
		boolean commentDetection = isComment(doc, r.getOffset());
		if(commentDetection==false) {
			String word= getWord(doc, r.getOffset());
			return hoverInfo.get(word);
		}else
			return "";
	}	
	
	private String getWord(IDocument doc, int offset) {
		try {
			// If no separator is found to the left, start stays 0 and the word begins at the
			// document start; if none is found to the right, it ends at the document end.
			int start = 0, end = doc.getLength();
			int n;
			// The left scan starts at the character before the offset and stops after the first
			// non-identifier character.
			for(n = offset - 1; n >= 0; n--) {
				char c= doc.getChar(n);
				if(!Character.isJavaIdentifierPart(c)) {					
					start = n+1;
					break;
				}
			}
			// The right scan starts at offset + 1, so the character at the offset is treated as
			// part of the word. For "set x" at offset 1, the left scan reaches 0 without a
			// separator and the right scan stops at the space (n=3), giving "set".
			for(n = offset + 1; n < doc.getLength(); n++) {
				char c=doc.getChar(n);
				if(!Character.isJavaIdentifierPart(c)) {					
					end = n;
					break;
				}
				// A word that runs to the last character ends at the document length.
				if(n==doc.getLength()-1) {
					end = n + 1;
					break;
				}
			}
			return doc.get(start, end-start);
		}catch(BadLocationException e) {
			return "";
		}
	}
	
	/**
	 * This is the same leftward '#' scan as the completion processor's, limited to the current
	 * line.
	 */
	private boolean isComment(IDocument doc, int offset) {
		try {
			int start= offset;
			do {
				if (start <= 0 || doc.getChar(start - 1) == '\n')
					return false;
				start--;
			} while (doc.getChar(start) != '#');
			return true;
		}catch(BadLocationException e) {			
		}
		return false;
	}

	public IInformationControlCreator getHoverControlCreator() {
		return new IInformationControlCreator() {
			public IInformationControl createInformationControl(Shell parent) {
				// HTMLTextPresenter formats the hover strings as HTML, and the status area shows
				// the editor's tooltip affordance text.
				return new DefaultInformationControl(parent,EditorsUI.getTooltipAffordanceString(),new HTMLTextPresenter(true));
			}
		};
	}

}
