// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a named entity of C
// code.
package org.eclipse.cdt.core.dom.ast;

/**
 * A named entity of the code, such as a function.
 */
public interface IBinding {

	/**
	 * The name of the entity.
	 */
	String getName();
}
