// Stand-in for Eclipse CDT (org.eclipse.cdt.ui), which no registry serves: the C editor.
package org.eclipse.cdt.internal.ui.editor;

import java.util.Map;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;

/**
 * The text editor of .c and .h files. Its source viewer is an {@link AdaptedSourceViewer}, an inner
 * class of the editor, and its hyperlink detectors are those registered (extension point
 * {@code org.eclipse.ui.workbench.texteditor.hyperlinkDetectors}) for the target {@link #C_CODE_TARGET},
 * besides those of any text editor.
 */
public class CEditor extends TextEditor {

	/** The editor id. */
	public static final String ID = "org.eclipse.cdt.ui.editor.CEditor";

	/** The hyperlink detector target of C code. */
	public static final String C_CODE_TARGET = "org.eclipse.cdt.ui.cCode";

	/**
	 * The source viewer of the C editor. Being an inner class, it holds its editor.
	 */
	public class AdaptedSourceViewer extends CSourceViewer {

		/**
		 * A viewer with the given rulers and SWT styles.
		 */
		public AdaptedSourceViewer(Composite parent, IVerticalRuler verticalRuler,
				IOverviewRuler overviewRuler, boolean showAnnotationsOverview, int styles) {
			super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, styles);
		}

		/**
		 * The editor of this viewer.
		 */
		public IEditorPart getEditor() {
			return CEditor.this;
		}
	}

	@Override
	protected void initializeEditor() {
		super.initializeEditor();
		// A plain text configuration, so unlike CDT's editor this one has no C highlighting,
		// content assist or outline; only the hyperlink target is specific to C.
		setSourceViewerConfiguration(new TextSourceViewerConfiguration(getPreferenceStore()) {
			@Override
			protected Map<String, IAdaptable> getHyperlinkDetectorTargets(ISourceViewer sourceViewer) {
				Map<String, IAdaptable> targets = super.getHyperlinkDetectorTargets(sourceViewer);
				targets.put(C_CODE_TARGET, CEditor.this);
				return targets;
			}
		});
	}

	@Override
	protected ISourceViewer createSourceViewer(Composite parent, IVerticalRuler ruler, int styles) {
		ISourceViewer viewer = new AdaptedSourceViewer(parent, ruler, getOverviewRuler(), isOverviewRulerVisible(), styles);
		// Sets up the annotation and current-line decorations, as the default text editor does.
		getSourceViewerDecorationSupport(viewer);
		return viewer;
	}
}
