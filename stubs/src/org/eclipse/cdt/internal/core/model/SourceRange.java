// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the text range of an
// element.
package org.eclipse.cdt.internal.core.model;

import org.eclipse.cdt.core.model.ISourceRange;

/**
 * The range of a function definition as the parser found it.
 */
public class SourceRange implements ISourceRange {

	private final CFunctionParser.FunctionInfo info;

	/**
	 * The range of a parsed definition.
	 */
	public SourceRange(CFunctionParser.FunctionInfo info) {
		this.info = info;
	}

	@Override
	public int getStartPos() {
		return info.start;
	}

	@Override
	public int getLength() {
		return info.end - info.start;
	}

	@Override
	public int getIdStartPos() {
		return info.idStart;
	}

	@Override
	public int getIdLength() {
		return info.name.length();
	}
}
