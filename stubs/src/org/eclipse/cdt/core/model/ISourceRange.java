// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the text range of an
// element.
package org.eclipse.cdt.core.model;

/**
 * Character offsets of an element in its file: the whole element and its name.
 */
public interface ISourceRange {

	/** Offset of the element's first character (the start of a function's return type). */
	int getStartPos();

	/** Length of the element (for a function, up to and including its closing brace). */
	int getLength();

	/** Offset of the element's name. */
	int getIdStartPos();

	/** Length of the element's name. */
	int getIdLength();
}
