// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the root of the C model.
package org.eclipse.cdt.internal.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICModel;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * The root of the C model: one C project per open workspace project.
 */
public class CModel extends CElement implements ICModel {

	/**
	 * The root handle.
	 */
	public CModel() {
		super(null, "");
	}

	@Override
	public int getElementType() {
		return C_MODEL;
	}

	@Override
	public IResource getResource() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	/**
	 * The C projects of the open workspace projects.
	 */
	@Override
	public ICElement[] getChildren() {
		List<ICProject> projects = new ArrayList<ICProject>();
		for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
			// Every open project becomes a C project here, while CDT only makes C projects of open
			// projects with the C nature.
			if (project.isOpen()) {
				projects.add(new CProject(this, project));
			}
		}
		return projects.toArray(new ICProject[projects.size()]);
	}

	@Override
	public boolean hasChildren() {
		return getChildren().length > 0;
	}
}
