// Stand-in for Eclipse CDT (org.eclipse.cdt.ui), which no registry serves: the source viewer of the
// C editor.
package org.eclipse.cdt.internal.ui.editor;

import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * The source viewer of C files. The C editor uses an inner subclass of it, so a viewer can lead
 * back to its editor.
 */
public class CSourceViewer extends SourceViewer {

	/**
	 * A viewer with the given rulers and SWT styles.
	 */
	public CSourceViewer(Composite parent, IVerticalRuler verticalRuler, IOverviewRuler overviewRuler,
			boolean showAnnotationsOverview, int styles) {
		super(parent, verticalRuler, overviewRuler, showAnnotationsOverview, styles);
	}
}
