// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a name of the index.
package org.eclipse.cdt.internal.core.index;

import org.eclipse.cdt.core.index.IIndexFile;
import org.eclipse.cdt.core.index.IIndexName;

/**
 * The name of a function definition in a file.
 */
public class IndexName implements IIndexName {

	private final IIndexFile file;
	private final int offset;
	private final int length;

	/**
	 * The definition name at offset in file.
	 */
	public IndexName(IIndexFile file, int offset, int length) {
		this.file = file;
		this.offset = offset;
		this.length = length;
	}

	@Override
	public boolean isDefinition() {
		// Always true here, since only definitions are recorded; CDT's names can also be
		// declarations or references.
		return true;
	}

	@Override
	public IIndexFile getFile() {
		return file;
	}

	@Override
	public int getNodeOffset() {
		return offset;
	}

	@Override
	public int getNodeLength() {
		return length;
	}
}
