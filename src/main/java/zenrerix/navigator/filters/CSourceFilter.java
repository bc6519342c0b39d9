/*
 * Shows translation units whose file name SystemUtil reports as a C file, and hides plain files,
 * element groupings, binary containers and archive containers; other elements, such as folders,
 * pass.
 */
package zenrerix.navigator.filters;

import org.eclipse.cdt.core.model.IArchiveContainer;
import org.eclipse.cdt.core.model.IBinaryContainer;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.ui.CElementGrouping;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import util.common.SystemUtil;

public class CSourceFilter extends ViewerFilter {

	public CSourceFilter() {
		super();
	}

	@Override
	public boolean select(Viewer viewer, Object parent, Object element) {
		// Translation units not backed by an IFile skip this test and fall through to the final
		// true, so they are shown.
		if (element instanceof ITranslationUnit && ((ITranslationUnit)element).getResource() instanceof IFile) {
			IFile file = (IFile)((ITranslationUnit)element).getResource();
			if (SystemUtil.eINSTANCE.isCFile(file.getName())) {
				return true;
			} else {
				return false;
			}
		} else if (element instanceof IFile || element instanceof CElementGrouping ||
				element instanceof IBinaryContainer || element instanceof IArchiveContainer) {
			return false;
		}

		return true;
	}

}
