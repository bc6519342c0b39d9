package zenrerix.navigator;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICContainer;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Label provider displaying the total lines number of an element in a column of the "C/C++ Project Explorer".
 *
 */
public class TotalLinesProvider extends OwnerDrawLabelProvider {


	private int columnIndex;
	private InfoCoverage infoCoverage;


	/**
	 * @param index
	 * 			The column index
	 * @param info
	 * 			The coverage information
	 */
	public TotalLinesProvider(int index, InfoCoverage info) {
		// Index of the tree column this provider writes its text into.
		columnIndex = index;
		infoCoverage = info;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.OwnerDrawLabelProvider#measure(org.eclipse.swt.widgets.Event, java.lang.Object)
	 */
	@Override
	protected void measure(Event event, Object element) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.OwnerDrawLabelProvider#paint(org.eclipse.swt.widgets.Event, java.lang.Object)
	 */
	@Override
	protected void paint(Event event, Object element) {
		InfoCoverage.InfoDetails details = null;
		// ICContainer is tested before the general ICElement case; both look the info up through
		// the owning project.
		if (element instanceof ICContainer) {
			// Get the element's coverage information
			ICContainer c = (ICContainer) element;
			// Get the element's total lines number in the translation unit
			IProject project = c.getCProject().getProject();
			details = infoCoverage.getCoverageInfo(project, c);
		} else if (element instanceof ICElement) {
			ICElement c = (ICElement)element;
			// Get the element's total lines number in the translation unit
			IProject project = c.getCProject().getProject();
			details = infoCoverage.getCoverageInfo(project, c);
		} else if (element instanceof IProject) {
			// A plain project is converted to its C model counterpart before the lookup.
			ICProject cproject = CoreModel.getDefault().create((IProject)element);
			details = infoCoverage.getCoverageInfo((IProject)element, cproject);
		} else {
			// Any other element gets no text in this column.
			return;
		}
		// "N/A" marks elements without coverage info; otherwise the plain decimal count, e.g.
		// "120".
		String totalLinesText = details != null ? String.format("%d", details.totalLines) : "N/A";

		((TreeItem) event.item).setText(columnIndex, totalLinesText);
	}

}
