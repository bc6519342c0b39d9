// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the root of the C
// model.
package org.eclipse.cdt.core.model;

/**
 * The root of the C model, holding one C project per open workspace project.
 */
public interface ICModel extends ICElement, IParent {
}
