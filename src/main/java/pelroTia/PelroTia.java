/*
 * Provides a text editor for isn scenario files. It wires PelroTiaConfiguration for highlighting,
 * completion and hover, and attaches an IsnFileValidator that rechecks the document as it changes.
 * When opened on a workspace file, init takes the project's AUTOSAR release, collects the model's
 * input and output names with the matching analysis, and builds the validator. createPartControl
 * then registers the validator as a document listener and runs a first full validation. dispose
 * detaches it and frees the cached SWT images.
 */
package pelroTia;

import autosar21.util.Autosar21ReleaseDescriptor;

import autosar3x.util.Autosar3xReleaseDescriptor;

import com.calveria.ab.asim.ui.Activator;

import pelroTia.validator.IsnFileValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.part.FileEditorInput;

public class PelroTia extends TextEditor{
	
	/**
	 * Holds the SWT images the editor creates, keyed by message key. They are disposed in dispose
	 * because SWT images hold native resources.
	 */
	protected final Map<String, Image> imagesMap = new HashMap<String, Image>();
	protected IsnFileValidator validator = null;
	protected List<String> inputList;
	protected List<String> outputList;
		
	public  PelroTia(){
		super();
		// The configuration gets this editor so its content assist processor can reach the editor.
		setSourceViewerConfiguration(new PelroTiaConfiguration(this));
		// Init standard proposal icon
		Image image = Activator.getImageDescriptor(Messages.PelroTia_IsnCommandPath).createImage();
		imagesMap.put(Messages.IsnCompletionProcessor_IsnCommandImage, image);  

	}
	
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		// Editors opened on anything other than a workspace file get no validator, and their input
		// and output lists stay null.
		if (input instanceof FileEditorInput) {
			IProject project = ((FileEditorInput)input).getFile().getProject();
			AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil.getAutosarRelease(project);
			// Release descriptors are compared by identity with their singleton INSTANCE. For any
			// other release both lists stay null, and the validator is still created with those
			// nulls.
			if (autosarRelease == Autosar21ReleaseDescriptor.INSTANCE) {
				inputList = util.autosar21.ModelAnalysis.eINSTANCE.findInputs(project);
				outputList = util.autosar21.ModelAnalysis.eINSTANCE.findOutputs(project);	
			} else if (autosarRelease == Autosar3xReleaseDescriptor.INSTANCE) {
				inputList = util.autosar30.ModelAnalysis.eINSTANCE.findInputs(project);
				outputList = util.autosar30.ModelAnalysis.eINSTANCE.findOutputs(project);
			}
			
			validator = new IsnFileValidator(((FileEditorInput)input).getFile(), inputList, outputList);
		}
	}
	
	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		// validator is only set in init for file inputs, so the null check skips validation for
		// other inputs.
		if(validator != null) {
		getSourceViewer().getDocument().addDocumentListener(validator);
		// Validates the whole document once, because the listener only reacts to later edits.
		validator.validateDoc(getSourceViewer().getDocument());
		}
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// The listener is only removed when both the viewer and the validator exist.
		if(getSourceViewer()!= null && validator != null) {
		getSourceViewer().getDocument().removeDocumentListener(validator);
		}

		for (Image oneImage : imagesMap.values()) {
			oneImage.dispose();
		}
	}
	
	/**
	 * Returns null for a name with no image. Only the IsnCommandImage key is filled, in the
	 * constructor.
	 */
	public Image getImage(String name) {
		return imagesMap.get(name);
	}
	
	/**
	 * May be null, as can getOutputs, if init saw a non-file input or an unsupported AUTOSAR
	 * release.
	 */
	public List<String> getInputs() {
		return inputList;
	}
	public List<String> getOutputs() {
		return outputList;
	}
}
