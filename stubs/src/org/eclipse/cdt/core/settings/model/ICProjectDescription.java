/*
 * Stand-in for Eclipse CDT's project description (org.eclipse.cdt.core.settings.model.ICProjectDescription),
 * which no registry serves: the C settings of a project, here only its include paths.
 */
package org.eclipse.cdt.core.settings.model;

import java.util.List;

/**
 * The C build settings of a project: the include paths its C files are compiled with. The
 * settings are kept in the file <code>.cproject</code> at the root of the project.
 */
public interface ICProjectDescription {

	/**
	 * @return the include paths of the project, in order: workspace paths (such as
	 *         <code>/P/SWC_Sources/inc</code>) or file system paths
	 */
	List<String> getIncludePaths();

	/**
	 * Replaces the include paths of the project and stores them at once in its
	 * <code>.cproject</code> file.
	 *
	 * @param includePaths workspace paths or file system paths, in order
	 */
	void setIncludePaths(List<String> includePaths);
}
