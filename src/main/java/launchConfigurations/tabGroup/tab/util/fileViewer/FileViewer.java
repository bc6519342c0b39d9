/*
 * Shows the file system as a drill-down tree of roots, folders and the files whose extension
 * passes a filter, and lets the selection be dragged out as absolute paths. The constructor runs
 * createTreeViewer once, which wires the content provider, label provider, sorter, drag source and
 * double-click toggle, then sets File.listRoots() as the input. setValidExtensions replaces the
 * filter list that the inner content provider reads on every getChildren call, then refreshes the
 * tree so the new list takes effect. The other public methods hand straight through to the tree
 * viewer.
 */
package launchConfigurations.tabGroup.tab.util.fileViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.DrillDownComposite;

/**
 * Shows the file system as a tree inside a drill-down composite: the file system roots, their
 * folders and the files whose extension is valid. Selected files (and folders, when allowed) can
 * be dragged out as file system paths. File system twin of the WorkspaceViewer.
 */
public class FileViewer {

	/**
	 * Set by createTreeViewer during construction; every public method after the constructor uses
	 * it.
	 */
	private TreeViewer treeViewer;
	/**
	 * Read by the drag listener at each drag start; only the constructor assigns it.
	 */
	private boolean folderDraggable = false;
	/**
	 * Shared with the inner content provider, which reads it on every getChildren call. The
	 * caller's list is kept by reference, so changes the caller makes to it later show only after
	 * the next refresh.
	 */
	private List<String> validExtensions = null;
	private DrillDownComposite drillDown;

	/**
	 * Builds the viewer in the given parent.
	 * 
	 * @param parent
	 *            the composite holding the viewer
	 * @param folderDraggable
	 *            <code>true</code> if folders may be dragged as well as files
	 */
	public FileViewer(Composite parent, boolean folderDraggable) {
		this.folderDraggable = folderDraggable;
		createTreeViewer(parent);
	}

	/**
	 * Protected, so a subclass can override how the widgets are built. The GridData set below
	 * takes effect only when the parent uses a GridLayout.
	 */
	protected void createTreeViewer(Composite parent) {

		drillDown = new DrillDownComposite(parent, SWT.BORDER);
		drillDown.setBackground(new Color(parent.getDisplay(), 236, 233, 216));
		// Grabbing and filling in both directions lets the tree take all the spare room of its
		// cell.
		GridData spec = new GridData(GridData.FILL, GridData.FILL, true, true);
		drillDown.setLayoutData(spec);

		// Create the tree viewer as a child of the composite parent
		treeViewer = new TreeViewer(drillDown, SWT.MULTI);
		// Links the drill-down navigation buttons to this tree.
		drillDown.setChildTree(treeViewer);
		treeViewer.setContentProvider(new FileContentProviderFiltered());
		treeViewer.setLabelProvider(new FileLabelProvider());
		// A plain ViewerComparator sorts siblings by their label text, so folders and files are
		// mixed alphabetically.
		treeViewer.setComparator(new ViewerComparator());
		// java.io.File implements equals/hashCode on its path.
		treeViewer.setUseHashlookup(true);
		// Copy and move drops are offered, and a list of file paths is the only transfer type.
		treeViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] { FileTransfer.getInstance() }, new DragSourceListener() {

			// Captured at drag start and cleared at dragFinished, so dragSetData sends what was
			// selected when the drag began even if the selection changes during the drag.
			TreeSelection dndSelection = null;

			public void dragStart(DragSourceEvent event) {
				ISelection selection = treeViewer.getSelection();
				// When the selection is not a TreeSelection, event.doit is left as SWT set it and
				// dndSelection keeps whatever value it had.
				if (selection instanceof TreeSelection) {
					dndSelection = (TreeSelection) selection;
					// If folders may not be dragged, one non-file in the selection cancels the
					// whole drag.
					if (folderDraggable == false) {
						for (Object object : dndSelection.toList()) {
							// The cast holds because the content provider only ever returns File
							// objects.
							if (!((File) object).isFile()) {
								event.doit = false;
								return;
							}
						}
					}
					// Reached when every element is a file or folders are allowed. An empty
					// selection also gets here, and dragSetData then sends nothing.
					event.doit = true;
				}
			}

			public void dragFinished(DragSourceEvent event) {
				dndSelection = null;
			}

			public void dragSetData(DragSourceEvent event) {
				// Leaves event.data unset when nothing was captured, the capture is empty, or the
				// drop target asks for a type other than file paths.
				if ((dndSelection == null) || dndSelection.isEmpty()
						|| (!FileTransfer.getInstance().isSupportedType(event.dataType))) {
					return;
				} else {
					// For a selection of two files, filenames holds their two absolute paths in
					// selection order.
					Object[] selection = dndSelection.toArray();

					String[] filenames = new String[selection.length];
					for (int i = 0; i < selection.length; i++) {
						// Each entry is the absolute path of the file, in OS form.
						filenames[i] = ((File) selection[i]).getAbsolutePath();
					}

					event.data = filenames;
				}
			}
		});

		treeViewer.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				ISelection selection = event.getSelection();
				if (selection instanceof IStructuredSelection) {

					Object item = ((IStructuredSelection) selection).getFirstElement();
					if (item == null) {
						return;
					}
					// Only the first selected element is toggled, and only one level at a time.
					if (treeViewer.getExpandedState(item)) {
						treeViewer.collapseToLevel(item, 1);
					} else {
						treeViewer.expandToLevel(item, 1);
					}
				}
			}
		});

		// The input is the list of file system roots; they are the top-level nodes.
		treeViewer.setInput(File.listRoots());
	}

	/**
	 * Content provider over java.io.File: the roots given as input (or the content of the folder
	 * gone into), then the folders and the files whose extension is valid. An inner class so it reads the current valid extensions.
	 */
	public class FileContentProviderFiltered implements ITreeContentProvider {

		/**
		 * Any input that is not a File is cast to an Object array, so the input must be either the
		 * roots array or a folder.
		 */
		public Object[] getElements(Object inputElement) {
			// Go Into makes a folder the input.
			return inputElement instanceof File ? getChildren(inputElement) : (Object[]) inputElement;
		}

		public Object[] getChildren(Object element) {
			// listFiles runs on every request, so each expand or refresh shows the disk as it is
			// at that moment.
			File[] children = ((File) element).listFiles();
			// Unreadable folders have no children.
			if (children == null) {
				return new Object[0];
			}
			// If validExtensions is null, every child is shown.
			if (validExtensions == null) {
				return children;
			}
			// Example with validExtensions ["c", "h"] and children src, a.c, b.txt and README: src
			// and a.c are kept. b.txt has extension txt, and README gives a null extension, which
			// the list does not contain.
			List<Object> filteredChildren = new ArrayList<Object>();
			for (File child : children) {
				// Folders are always shown: looking for a valid file at any depth would walk the
				// whole file system.
				if (child.isDirectory()) {
					filteredChildren.add(child);
				} else if (validExtensions.contains(getFileExtension(child))) {
					// The extension is compared without the dot and is case-sensitive.
					filteredChildren.add(child);
				}
			}
			return filteredChildren.toArray();
		}

		public Object getParent(Object element) {
			// A root has no parent file, so null marks it as top level.
			return ((File) element).getParentFile();
		}

		public boolean hasChildren(Object element) {
			// Goes through getChildren, so the filter applies. A folder that holds only
			// filtered-out files, or that cannot be read, shows no expand arrow.
			return ((File) element).isDirectory() && getChildren(element).length > 0;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}
	}

	/**
	 * Labels files by name (roots by path) with the workbench file and folder images.
	 */
	private static class FileLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			File file = (File) element;
			// A root such as "/" has an empty name.
			return file.getName().isEmpty() ? file.getPath() : file.getName();
		}

		@Override
		public Image getImage(Object element) {
			// Chosen on each call with isDirectory, so a path that no longer exists on disk gets
			// the file image.
			String imageKey = ((File) element).isDirectory() ? ISharedImages.IMG_OBJ_FOLDER : ISharedImages.IMG_OBJ_FILE;
			// Shared workbench images belong to the workbench, so this provider does not dispose
			// them.
			return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
		}
	}

	/**
	 * Returns the text after the last dot of the file name, or <code>null</code> if there is none.
	 */
	private static String getFileExtension(File file) {
		// Examples: "archive.tar.gz" gives "gz", ".project" gives "project" because the dot at
		// index 0 still counts, and "Makefile" gives null.
		String name = file.getName();
		int index = name.lastIndexOf('.');
		return index < 0 ? null : name.substring(index + 1);
	}

	/**
	 * Sets the extensions (without the dot) of the files to show; <code>null</code> shows every
	 * file.
	 * 
	 * @param validExtensions
	 *            the extensions of the files to show
	 */
	public void setValidExtensions(List<String> validExtensions) {
		// The refresh rebuilds the visible nodes through getChildren, so files are added or hidden
		// at once under the new list.
		this.validExtensions = validExtensions;
		treeViewer.refresh();
	}

	/**
	 * Enables or disables the tree.
	 * 
	 * @param enable
	 *            <code>true</code> to enable the tree
	 */
	public void setEnabled(boolean enable) {
		this.treeViewer.getControl().setEnabled(enable);
	}

	/**
	 * Returns the expanded elements of the tree.
	 * 
	 * @return the expanded files and folders
	 */
	public Object[] getExpandedElements() {
		// The elements are File objects, which compare by path, so they can be handed back to
		// setExpandedElements after a refresh.
		return this.treeViewer.getExpandedElements();
	}

	/**
	 * Expands the given elements of the tree.
	 * 
	 * @param expandedElements
	 *            the files and folders to expand
	 */
	public void setExpandedElements(Object[] expandedElements) {
		this.treeViewer.setExpandedElements(expandedElements);
	}

	/**
	 * Returns the selection of the tree.
	 * 
	 * @return the selection
	 */
	public ISelection getSelection() {
		return this.treeViewer.getSelection();
	}

	/**
	 * Selects the given elements of the tree and reveals them.
	 * 
	 * @param selection
	 *            the selection
	 */
	public void setSelection(ISelection selection) {
		// Passing true makes the viewer reveal the selected elements, expanding and scrolling as
		// needed.
		this.treeViewer.setSelection(selection, true);
	}

}
