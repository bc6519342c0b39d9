// Stands in for EMF Workspace's org.eclipse.emf.workspace.util.WorkspaceSynchronizer; only the members this product calls.
package org.eclipse.emf.workspace.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Links EMF resources to workspace files.
 */
public final class WorkspaceSynchronizer {

	/**
	 * Only static members.
	 */
	private WorkspaceSynchronizer() {
	}

	/**
	 * @param resource an EMF resource
	 * @return the workspace file of its platform:/resource or file URI, or null
	 */
	public static IFile getFile(Resource resource) {
		URI uri = resource.getURI();
		if (uri == null) {
			return null;
		}
		if (uri.isPlatformResource()) {
			return ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(uri.toPlatformString(true)));
		}
		if (uri.isFile()) {
			return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(uri.toFileString()));
		}
		return null;
	}
}
