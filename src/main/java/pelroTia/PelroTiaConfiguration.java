/*
 * Configures the source viewer of a PelroTia editor. It adds syntax coloring through
 * PelroTiaScanner, content assist through IsnCompletionProcessor, and hover through IsnTextHover,
 * all for the default content type only. The content assistant and the hover are created lazily on
 * first request and cached, so repeated calls return the same instances. The presentation
 * reconciler is built anew on each call.
 */
package pelroTia;

import pelroTia.contentAssist.IsnCompletionProcessor;
import pelroTia.hover.IsnTextHover;
import pelroTia.scanner.PelroTiaScanner;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

public class PelroTiaConfiguration extends TextSourceViewerConfiguration {
	
	protected ContentAssistant contentAssistant= null;
	protected IsnTextHover textHover = null;
	
	protected final PelroTia editor;
	
	public PelroTiaConfiguration( PelroTia editor ){
		super();
		// Fails at construction if editor is null, since the completion processor depends on it.
		Assert.isNotNull(editor);
		this.editor = editor;
	}
	
	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
		PresentationReconciler pr = new PresentationReconciler();		
	    // One DefaultDamagerRepairer serves as both damager and repairer. Changed regions are
	    // rescanned with PelroTiaScanner, which also yields their colors.
	    DefaultDamagerRepairer ddr =  new DefaultDamagerRepairer(new PelroTiaScanner());		
	    pr.setDamager(ddr, IDocument.DEFAULT_CONTENT_TYPE );
	    pr.setRepairer(ddr, IDocument.DEFAULT_CONTENT_TYPE ); 
		return pr;
	}
	
	@Override
	public IContentAssistant getContentAssistant(ISourceViewer sv) {
		if(null == contentAssistant){
			contentAssistant = new ContentAssistant();
			// Auto-activation lets proposals pop up on the processor's trigger characters without
			// an explicit shortcut.
			contentAssistant.enableAutoActivation(true);
            IContentAssistProcessor cap = new IsnCompletionProcessor(editor);
            contentAssistant.setContentAssistProcessor(cap,IDocument.DEFAULT_CONTENT_TYPE);
            // Initialisation d'un InformationControl
            contentAssistant.setInformationControlCreator(getInformationControlCreator(sv));
		}
		return contentAssistant;
	}
	
	@Override
	 public ITextHover getTextHover(ISourceViewer sv, String contentType) {
		// The same hover instance is returned for every content type, since contentType is
		// ignored.
		if (null == textHover) {
			textHover = new IsnTextHover();
		}
		return textHover;
	}
}
