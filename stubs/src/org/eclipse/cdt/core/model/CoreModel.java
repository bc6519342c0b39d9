// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the entry point of the C
// model.
package org.eclipse.cdt.core.model;

import org.eclipse.cdt.internal.core.model.CModelManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

/**
 * The C model: element handles for workspace resources, and the listeners told of its changes.
 */
public class CoreModel {

	private static final CoreModel INSTANCE = new CoreModel();

	private CoreModel() {
	}

	/**
	 * The C model.
	 */
	public static CoreModel getDefault() {
		return INSTANCE;
	}

	/**
	 * The C project of a workspace project, or null for null.
	 */
	public ICProject create(IProject project) {
		return project == null ? null : CModelManager.getDefault().create(project);
	}

	/**
	 * The element of a resource (see {@link #create(IPath)}), or null.
	 */
	public ICElement create(IResource resource) {
		return resource == null ? null : CModelManager.getDefault().create(resource);
	}

	/**
	 * The element of the resource at a workspace path: a project gives its C project, a folder a
	 * container, a .c or .h file a translation unit. Null when no such resource exists or it is
	 * another kind of file.
	 */
	public ICElement create(IPath path) {
		return create(ResourcesPlugin.getWorkspace().getRoot().findMember(path));
	}

	/**
	 * Registers a listener told of each change of the model after a workspace change.
	 */
	public void addElementChangedListener(IElementChangedListener listener) {
		CModelManager.getDefault().addElementChangedListener(listener);
	}

	/**
	 * Removes a listener.
	 */
	public void removeElementChangedListener(IElementChangedListener listener) {
		CModelManager.getDefault().removeElementChangedListener(listener);
	}
}
