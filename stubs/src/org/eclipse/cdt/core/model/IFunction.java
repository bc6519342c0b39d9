// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a function definition.
package org.eclipse.cdt.core.model;

/**
 * A function defined at top level in a translation unit ({@code type name(params) { ... }}).
 */
public interface IFunction extends ICElement, ISourceReference {
}
