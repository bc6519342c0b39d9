// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the description of a
// change of the C model.
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IResourceDelta;

/**
 * A change of one element of the C model, with the changes of its children. Deltas are built from
 * workspace resource changes: the model root's delta holds one delta per changed project, which
 * holds those of its changed folders and translation units.
 */
public interface ICElementDelta {

	/** The element was added. */
	int ADDED = 1;
	/** The element was removed. */
	int REMOVED = 2;
	/** The element changed. */
	int CHANGED = 4;

	/** Flag: the text of a translation unit, or the non-C files right below a container, changed. */
	int F_CONTENT = 0x00001;
	/** Flag: children of the element were added, removed or changed. */
	int F_CHILDREN = 0x00008;
	/** Flag: the project was opened or closed. */
	int F_OPENED = 0x00200;

	/**
	 * The changed element.
	 */
	ICElement getElement();

	/**
	 * {@link #ADDED}, {@link #REMOVED} or {@link #CHANGED}.
	 */
	int getKind();

	/**
	 * The {@code F_*} flags of a {@link #CHANGED} delta.
	 */
	int getFlags();

	/**
	 * The deltas of the changed children.
	 */
	ICElementDelta[] getAffectedChildren();

	/**
	 * The resource delta of a project or folder element (one entry, whose affected children are
	 * the changed resources right below it), or null for other elements.
	 */
	IResourceDelta[] getResourceDeltas();
}
