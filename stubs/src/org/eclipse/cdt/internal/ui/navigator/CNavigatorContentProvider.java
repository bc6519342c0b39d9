// Stand-in for Eclipse CDT (org.eclipse.cdt.ui), which no registry serves: the content provider of
// C elements in Common Navigator views.
package org.eclipse.cdt.internal.ui.navigator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ElementChangedEvent;
import org.eclipse.cdt.core.model.ICContainer;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementDelta;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IElementChangedListener;
import org.eclipse.cdt.core.model.IParent;
import org.eclipse.cdt.core.model.ISourceRoot;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.navigator.ICommonContentExtensionSite;
import org.eclipse.ui.navigator.ICommonContentProvider;

/**
 * Shows C projects as trees of C elements: a workspace project gives the children of its C project,
 * where a source root on the project itself is replaced by its own children; a container gives its
 * folders, translation units and other files; a translation unit gives its functions. While the
 * viewer has an input, each C model change is passed to {@link #processDelta(ICElementDelta)}, which
 * refreshes the changed parts of the tree in the UI thread.
 */
public class CNavigatorContentProvider implements ICommonContentProvider, IElementChangedListener {

	/** The viewer showing the content, set when its input is set. */
	protected StructuredViewer fViewer;

	/** The viewer's input. */
	protected Object fInput;

	/**
	 * A provider with no viewer yet.
	 */
	public CNavigatorContentProvider() {
	}

	@Override
	public void init(ICommonContentExtensionSite config) {
	}

	@Override
	public void restoreState(IMemento memento) {
	}

	@Override
	public void saveState(IMemento memento) {
	}

	/**
	 * Same as {@link #getChildren(Object)}.
	 */
	@Override
	public Object[] getElements(Object parent) {
		return getChildren(parent);
	}

	/**
	 * The open projects for the workspace root, the C children of a project or C element, and
	 * nothing for other objects.
	 */
	@Override
	public Object[] getChildren(Object element) {
		try {
			if (element instanceof IWorkspaceRoot) {
				List<IProject> projects = new ArrayList<IProject>();
				for (IProject project : ((IWorkspaceRoot) element).getProjects()) {
					if (project.isOpen()) {
						projects.add(project);
					}
				}
				return projects.toArray();
			} else if (element instanceof IProject) {
				return ((IProject) element).isOpen() ? getChildren(CoreModel.getDefault().create((IProject) element))
						: new Object[0];
			} else if (element instanceof ICProject) {
				// Only the C project's source roots appear, unlike CDT's navigator, which also
				// adds nodes such as Includes, Binaries and Archives under a project.
				List<Object> children = new ArrayList<Object>();
				for (ICElement root : ((ICProject) element).getChildren()) {
					if (isProjectRoot(root)) {
						children.addAll(Arrays.asList(getChildren(root)));
					} else {
						children.add(root);
					}
				}
				return children.toArray();
			} else if (element instanceof ICContainer) {
				List<Object> children = new ArrayList<Object>(Arrays.asList(((ICContainer) element).getChildren()));
				children.addAll(Arrays.asList(((ICContainer) element).getNonCResources()));
				return children.toArray();
			} else if (element instanceof IParent) {
				return ((IParent) element).getChildren();
			}
		} catch (CModelException e) {
			e.printStackTrace();
		}
		return new Object[0];
	}

	/**
	 * The element above in the tree: a workspace project stands for its C project and its source
	 * root on the project.
	 */
	@Override
	public Object getParent(Object element) {
		if (element instanceof ICElement) {
			ICElement parent = ((ICElement) element).getParent();
			if (parent instanceof ICProject || isProjectRoot(parent)) {
				return parent.getCProject().getProject();
			}
			return parent;
		} else if (element instanceof IProject) {
			return ((IProject) element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		if (element instanceof IProject) {
			return ((IProject) element).isOpen();
		} else if (element instanceof ICContainer) {
			return getChildren(element).length > 0;
		} else if (element instanceof IParent) {
			return ((IParent) element).hasChildren();
		}
		// Other elements have the children that getChildren gives them, null being none.
		Object[] children = getChildren(element);
		return children != null && children.length > 0;
	}

	/**
	 * Keeps the viewer and input, and listens to the C model while there is an input.
	 */
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		fViewer = (StructuredViewer) viewer;
		fInput = newInput;
		if (newInput != null) {
			CoreModel.getDefault().addElementChangedListener(this);
		} else {
			CoreModel.getDefault().removeElementChangedListener(this);
		}
	}

	/**
	 * Stops listening to the C model.
	 */
	@Override
	public void dispose() {
		CoreModel.getDefault().removeElementChangedListener(this);
	}

	/**
	 * Passes the delta of the model root to {@link #processDelta(ICElementDelta)}.
	 */
	@Override
	public void elementChanged(ElementChangedEvent event) {
		try {
			processDelta(event.getDelta());
		} catch (CModelException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes what a delta changed: the parent of an added or removed element (the workspace root
	 * for a project), a translation unit whose text changed, a container whose other files changed;
	 * then processes the children's deltas the same way.
	 */
	protected void processDelta(ICElementDelta delta) throws CModelException {
		ICElement element = delta.getElement();
		int kind = delta.getKind();
		if (kind == ICElementDelta.ADDED || kind == ICElementDelta.REMOVED) {
			postRefresh(element instanceof ICProject ? fInput : getParent(element));
			return;
		}
		// Flags other than F_CONTENT, such as F_OPENED and F_CLOSED, cause no refresh here, while
		// CDT's provider also refreshes the element for them.
		if ((delta.getFlags() & ICElementDelta.F_CONTENT) != 0) {
			postRefresh(isProjectRoot(element) ? element.getCProject().getProject() : element);
		}
		for (ICElementDelta child : delta.getAffectedChildren()) {
			processDelta(child);
		}
	}

	/** Whether an element is a source root on its whole project, which the tree does not show. */
	private static boolean isProjectRoot(ICElement element) {
		return element instanceof ISourceRoot && element.getResource() instanceof IProject;
	}

	/** Refreshes an element of the tree (all of it for null) in the UI thread. */
	private void postRefresh(final Object element) {
		final StructuredViewer viewer = fViewer;
		final Control control = viewer == null ? null : viewer.getControl();
		if (control == null || control.isDisposed()) {
			return;
		}
		control.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (!control.isDisposed()) {
					if (element == null || element == fInput) {
						viewer.refresh();
					} else {
						viewer.refresh(element);
					}
				}
			}
		});
	}
}
