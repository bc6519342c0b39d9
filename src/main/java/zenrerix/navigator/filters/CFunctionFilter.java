/*
 * Under a translation unit, shows only its functions and hides every other child; elsewhere every
 * element passes.
 */
package zenrerix.navigator.filters;

import org.eclipse.cdt.core.model.IFunction;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class CFunctionFilter extends ViewerFilter {

	public CFunctionFilter() {
		super();
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Only applies when the parent arrives as a TreePath; a bare parent element shows all
		// children.
		if (parentElement instanceof TreePath && ((TreePath)parentElement).getLastSegment() instanceof ITranslationUnit) {
			if (element instanceof IFunction) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

}
