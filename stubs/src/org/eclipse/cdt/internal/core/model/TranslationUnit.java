// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a C source or header
// file.
package org.eclipse.cdt.internal.core.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;

/**
 * A .c or .h file. Its children are the functions it defines, parsed from the saved file text.
 */
public class TranslationUnit extends CElement implements ITranslationUnit {

	private final IFile file;

	/**
	 * The translation unit of a file in the given container element.
	 */
	public TranslationUnit(ICElement parent, IFile file) {
		super(parent, file.getName());
		this.file = file;
	}

	@Override
	public int getElementType() {
		return C_UNIT;
	}

	@Override
	public IResource getResource() {
		return file;
	}

	@Override
	public ICElement[] getChildren() throws CModelException {
		// Only function definitions become children, unlike CDT, which also lists includes,
		// macros, variables, types and declarations.
		List<CFunctionParser.FunctionInfo> infos = CModelManager.getDefault().getFunctions(file);
		ICElement[] children = new ICElement[infos.size()];
		Map<String, Integer> occurrences = new HashMap<String, Integer>();
		for (int i = 0; i < children.length; i++) {
			String name = infos.get(i).name;
			int occurrence = occurrences.merge(name, 1, Integer::sum) - 1;
			children[i] = new Function(this, name, occurrence);
		}
		return children;
	}

	@Override
	public boolean hasChildren() {
		try {
			return getChildren().length > 0;
		} catch (CModelException e) {
			return false;
		}
	}

	@Override
	public ICElement getElement(String name) throws CModelException {
		for (ICElement child : getChildren()) {
			if (child.getElementName().equals(name)) {
				return child;
			}
		}
		return null;
	}

	@Override
	public ICElement getElementAtOffset(int offset) throws CModelException {
		for (ICElement child : getChildren()) {
			ISourceRange range = ((Function) child).getSourceRange();
			if (range.getStartPos() <= offset && offset < range.getStartPos() + range.getLength()) {
				return child;
			}
		}
		return null;
	}
}
