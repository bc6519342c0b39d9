// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the index of a C project.
package org.eclipse.cdt.internal.core.index;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.index.IndexFilter;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IFunction;
import org.eclipse.cdt.core.model.IParent;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The index of one C project, read from the C model at each look-up: every function defined in a
 * .c or .h file of the project (linked folders included).
 */
public class CIndex implements IIndex {

	private final ICProject project;

	/**
	 * The index of the given project.
	 */
	public CIndex(ICProject project) {
		this.project = project;
	}

	@Override
	public IIndexBinding[] findBindings(char[] name, IndexFilter filter, IProgressMonitor monitor) throws CoreException {
		// Walks the project's C model on every call instead of reading CDT's prebuilt index
		// database, and the monitor is ignored.
		String wanted = new String(name);
		List<IIndexName> definitions = new ArrayList<IIndexName>();
		collect(project, wanted, definitions);
		if (definitions.isEmpty()) {
			return new IIndexBinding[0];
		}
		IndexBinding binding = new IndexBinding(wanted, definitions.toArray(new IIndexName[definitions.size()]));
		return filter.acceptBinding(binding) ? new IIndexBinding[] { binding } : new IIndexBinding[0];
	}

	@Override
	public IIndexName[] findDeclarations(IBinding binding) {
		// Only function definitions are recorded here, so only those come back, while CDT also
		// returns declarations.
		return binding instanceof IndexBinding ? ((IndexBinding) binding).getDefinitions() : new IIndexName[0];
	}

	/** Adds the definitions of name found below element. */
	private static void collect(ICElement element, String name, List<IIndexName> definitions) throws CoreException {
		if (element instanceof ITranslationUnit) {
			for (ICElement child : ((ITranslationUnit) element).getChildren()) {
				if (child instanceof IFunction && name.equals(child.getElementName())) {
					ISourceRange range = ((IFunction) child).getSourceRange();
					definitions.add(new IndexName(new IndexFile((IFile) element.getResource()), range.getIdStartPos(),
							range.getIdLength()));
				}
			}
		} else if (element instanceof IParent) {
			for (ICElement child : ((IParent) element).getChildren()) {
				collect(child, name, definitions);
			}
		}
	}
}
