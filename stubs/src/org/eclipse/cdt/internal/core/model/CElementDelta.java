// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the change of a C model
// element.
package org.eclipse.cdt.internal.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementDelta;
import org.eclipse.core.resources.IResourceDelta;

/**
 * A change of one element, with the changes of its children and, for a project or folder, its
 * resource delta.
 */
public class CElementDelta implements ICElementDelta {

	private final ICElement element;
	private final int kind;
	private int flags;
	private final List<ICElementDelta> children = new ArrayList<ICElementDelta>();
	private IResourceDelta[] resourceDeltas;

	/**
	 * A delta of the given kind on the element.
	 */
	public CElementDelta(ICElement element, int kind, int flags) {
		this.element = element;
		this.kind = kind;
		this.flags = flags;
	}

	/**
	 * Adds a child delta and sets {@link #F_CHILDREN}.
	 */
	public void addChild(ICElementDelta child) {
		children.add(child);
		flags |= F_CHILDREN;
	}

	/**
	 * Adds {@code F_*} flags.
	 */
	public void addFlags(int added) {
		flags |= added;
	}

	/**
	 * Sets the resource delta of the element.
	 */
	public void setResourceDelta(IResourceDelta delta) {
		resourceDeltas = new IResourceDelta[] { delta };
	}

	@Override
	public ICElement getElement() {
		return element;
	}

	@Override
	public int getKind() {
		return kind;
	}

	@Override
	public int getFlags() {
		return flags;
	}

	@Override
	public ICElementDelta[] getAffectedChildren() {
		return children.toArray(new ICElementDelta[children.size()]);
	}

	@Override
	public IResourceDelta[] getResourceDeltas() {
		return resourceDeltas;
	}

	@Override
	public String toString() {
		return element + (kind == ADDED ? "[+]" : kind == REMOVED ? "[-]" : "[*]") + children;
	}
}
