// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the container of a
// project's archives.
package org.eclipse.cdt.core.model;

/**
 * The virtual container grouping the archives (libraries) of a C project. This model creates none;
 * the type exists for the viewers that hide it.
 */
public interface IArchiveContainer extends ICContainer {
}
