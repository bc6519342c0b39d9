// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a source root.
package org.eclipse.cdt.core.model;

/**
 * A folder (or the project itself) at the top of the source tree of a C project.
 */
public interface ISourceRoot extends ICContainer {
}
