/*
 * Stand-in for Eclipse CDT's property page helper (org.eclipse.cdt.ui.newui.CDTPropertyManager),
 * which no registry serves: it hands out the project description of a project.
 */
package org.eclipse.cdt.ui.newui;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescription;
import org.eclipse.core.resources.IProject;

/**
 * Gives property pages the C project description of a project.
 */
public class CDTPropertyManager {

	private CDTPropertyManager() {
	}

	/**
	 * @param project a project
	 * @return the project description holding the include paths of the project, or
	 *         <code>null</code> when the project is not open
	 */
	public static ICProjectDescription getProjectDescription(IProject project) {
		if (!project.isOpen()) {
			return null;
		}
		return new CProjectDescription(project);
	}
}
