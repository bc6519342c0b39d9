// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a function definition.
package org.eclipse.cdt.internal.core.model;

import java.util.List;
import java.util.Objects;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.IFunction;
import org.eclipse.cdt.core.model.ISourceRange;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A function defined in a translation unit, identified by its name and, when the file defines the
 * name more than once (under different #if branches), by its rank among them.
 */
public class Function extends CElement implements IFunction {

	private final int occurrence;

	/**
	 * The handle of the occurrence-th definition (from 0) of name in the unit.
	 */
	public Function(TranslationUnit unit, String name, int occurrence) {
		super(unit, name);
		this.occurrence = occurrence;
	}

	@Override
	public int getElementType() {
		return C_FUNCTION;
	}

	@Override
	public IResource getResource() {
		return getParent().getResource();
	}

	@Override
	public ISourceRange getSourceRange() throws CModelException {
		// The range comes from a fresh lookup in the current parse on every call, whereas CDT
		// answers from the element info it caches for the unit.
		CFunctionParser.FunctionInfo info = info();
		if (info == null) {
			throw new CModelException(new Status(IStatus.ERROR, CModelManager.PLUGIN_ID,
					getElementName() + " is no longer defined in " + getResource().getFullPath()));
		}
		return new SourceRange(info);
	}

	/** The parse result of this definition in the file as it is now, or null. */
	private CFunctionParser.FunctionInfo info() throws CModelException {
		List<CFunctionParser.FunctionInfo> infos = CModelManager.getDefault().getFunctions((IFile) getResource());
		int rank = 0;
		for (CFunctionParser.FunctionInfo info : infos) {
			if (info.name.equals(getElementName()) && rank++ == occurrence) {
				return info;
			}
		}
		return null;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && ((Function) o).occurrence == occurrence;
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), occurrence);
	}
}
