// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a C project.
package org.eclipse.cdt.internal.core.model;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ISourceRoot;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * The C view of a workspace project; the project itself is its only source root.
 */
public class CProject extends CElement implements ICProject {

	private final IProject project;

	/**
	 * The C project of a workspace project.
	 */
	public CProject(ICElement parent, IProject project) {
		super(parent, project.getName());
		this.project = project;
	}

	@Override
	public int getElementType() {
		return C_PROJECT;
	}

	@Override
	public ICProject getCProject() {
		return this;
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public IResource getResource() {
		return project;
	}

	@Override
	public ISourceRoot[] getSourceRoots() {
		// Always a single root on the whole project, unlike CDT, which builds the roots from the
		// source entries of the project's settings.
		return new ISourceRoot[] { new SourceRoot(this, project) };
	}

	@Override
	public ICElement[] getChildren() {
		return project.isOpen() ? getSourceRoots() : new ICElement[0];
	}

	@Override
	public boolean hasChildren() {
		return project.isOpen();
	}
}
