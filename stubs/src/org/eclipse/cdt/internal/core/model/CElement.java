// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the base of the C model
// element handles.
package org.eclipse.cdt.internal.core.model;

import java.util.Objects;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.PlatformObject;

/**
 * A handle on a C model element: its parent and name. Handles with the same class, parent and name
 * are equal. A handle adapts to its resource.
 */
public abstract class CElement extends PlatformObject implements ICElement {

	private final ICElement parent;
	private final String name;

	/**
	 * A handle with the given parent (null for the model root) and name.
	 */
	protected CElement(ICElement parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	@Override
	public String getElementName() {
		return name;
	}

	@Override
	public ICElement getParent() {
		return parent;
	}

	@Override
	public ICProject getCProject() {
		return parent == null ? null : parent.getCProject();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		IResource resource = getResource();
		if (adapter.isInstance(resource)) {
			return adapter.cast(resource);
		}
		return super.getAdapter(adapter);
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && Objects.equals(name, ((CElement) o).name)
				&& Objects.equals(parent, ((CElement) o).parent);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), name, parent);
	}

	/**
	 * The element name, as viewers without a label provider show it.
	 */
	@Override
	public String toString() {
		return name;
	}
}
