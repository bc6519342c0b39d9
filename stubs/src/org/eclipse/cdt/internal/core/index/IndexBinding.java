// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a binding of the index.
package org.eclipse.cdt.internal.core.index;

import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexName;

/**
 * A function of the index with its definitions.
 */
public class IndexBinding implements IIndexBinding {

	private final String name;
	private final IIndexName[] definitions;

	/**
	 * A function binding with its definitions.
	 */
	public IndexBinding(String name, IIndexName[] definitions) {
		this.name = name;
		this.definitions = definitions;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * The definitions of the function.
	 */
	public IIndexName[] getDefinitions() {
		return definitions.clone();
	}
}
