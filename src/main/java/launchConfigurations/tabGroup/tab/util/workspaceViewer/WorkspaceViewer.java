/*
 * Shows the workspace as a drill-down tree and filters what it lists. When a list of extensions is
 * given, the content provider hides forbidden resources, closed projects, files with other
 * extensions and folders with no matching file anywhere below them. Items selected in the tree can
 * be dragged out as file-system paths, and double-clicking a node expands or collapses it by one
 * level. The constructor stores the filter settings before it builds the tree, because setting the
 * workspace as input makes the content provider read them. The inner provider and `isValidFolder`
 * both read the outer `forbiddenResources` list.
 */
package launchConfigurations.tabGroup.tab.util.workspaceViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.DrillDownComposite;

public class WorkspaceViewer {

	private TreeViewer treeViewer;
	private boolean folderDraggable = false;
	/**
	 * A null list turns off all filtering in `getChildren`, including the forbidden and
	 * closed-project checks.
	 */
	private List<String> validExtensions = null;
	private DrillDownComposite drillDown;
	/**
	 * Starts as an empty list so that the `contains` checks never see null when the caller passes
	 * null.
	 */
	private List<IResource> forbiddenResources = new ArrayList<IResource>();

	public WorkspaceViewer(Composite parent, List<String> validExtensions, boolean folderDraggable, List<IResource> forbiddenResources) {
		this.validExtensions = validExtensions;
		this.folderDraggable = folderDraggable;
		if(forbiddenResources != null){
			this.forbiddenResources = forbiddenResources;
		}
		createTreeViewer(parent);		
	}


	protected void createTreeViewer(Composite parent) {

		drillDown = new DrillDownComposite(parent, SWT.BORDER);
		// Gives the drill-down area a fixed RGB background instead of the system colour.
		drillDown.setBackground(new Color(parent.getDisplay(), 236, 233, 216));
		GridData spec = new GridData(GridData.FILL, GridData.FILL, true, true);
		drillDown.setLayoutData(spec);

		// Create the tree viewer as a child of the composite parent
		treeViewer = new TreeViewer(drillDown, SWT.MULTI);
		// Connects the drill-down composite to this viewer so that its navigation acts on this
		// tree.
		drillDown.setChildTree(treeViewer);
		treeViewer.setContentProvider(new WorkbenchContentProviderFiltered(this.validExtensions));
		treeViewer.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
		treeViewer.setComparator(new ViewerComparator());
		treeViewer.setUseHashlookup(true);
		// Offers the selection as a `FileTransfer`, which carries an array of file-system path
		// strings, for copy or move drops.
		treeViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] { FileTransfer.getInstance() }, new DragSourceListener() {
			
			// Selection saved at drag start and read in `dragSetData`. It is cleared in
			// `dragFinished` so that a later drag cannot reuse it.
			TreeSelection dndSelection = null;
			
			public void dragStart(DragSourceEvent event) {
				ISelection selection = treeViewer.getSelection();
				if (selection instanceof TreeSelection) {
					dndSelection = (TreeSelection)selection;
					// With folders not draggable, one non-file item cancels the whole drag. For
					// example, a selection of two files and one folder is refused.
					if(folderDraggable == false){
						for(Object object : dndSelection.toList()){
							if(!(object instanceof IFile)){
								event.doit = false;
								return;
							}
						}
					}
					event.doit = true;
				}
			}

			public void dragFinished(DragSourceEvent event) {
				dndSelection = null;
			}

			public void dragSetData(DragSourceEvent event) {
				// Leaves `event.data` unset when nothing was captured or when the drop target
				// asked for a type other than file paths.
				if ((dndSelection == null) || dndSelection.isEmpty()
						|| (!FileTransfer.getInstance()
								.isSupportedType(event.dataType))) {
					return;
				} else {
					Object[] selection = dndSelection.toArray();

					String[] filenames = new String[selection.length];
					for (int i = 0; i < selection.length; i++) {
						// Casts each selected element to `IResource`, then turns its location into
						// a path that uses the platform's separators.
						IResource resource = (IResource) selection[i];
						IPath sourcePath = resource.getLocation();
						filenames[i] = sourcePath.toOSString();
					}

					event.data = filenames;
				}
			}
		});

		treeViewer.addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {
				ISelection selection = event.getSelection();
				if (selection instanceof IStructuredSelection) {

					Object item = ((IStructuredSelection) selection)
							.getFirstElement();
					if (item == null) {
						return;
					}
					// Toggles only one level, so the expansion state of deeper nodes is kept.
					if (treeViewer.getExpandedState(item)) {
						treeViewer.collapseToLevel(item, 1);
					} else {
						treeViewer.expandToLevel(item, 1);
					}
				}
			}
		});

		// With the workspace as input, `getChildren` first receives the workspace and lists the
		// projects.
		treeViewer.setInput(ResourcesPlugin.getWorkspace());
	}

	/**
	 * A non-static inner class, so it can read the outer `forbiddenResources` list and call
	 * `isValidFolder`.
	 */
	public class WorkbenchContentProviderFiltered extends WorkbenchContentProvider {

		private List<String> validExtensions = null;

		public WorkbenchContentProviderFiltered(List<String> validExtensions) {
			this.validExtensions = validExtensions;
		}

		@Override
		public Object[] getChildren(Object element) {

			Object[] children = super.getChildren(element);
			if (validExtensions != null) {
				List<Object> filteredChildren = new ArrayList<Object>();
				for (int i = 0; i < children.length; i++) {
					Object res = children[i];
					// The forbidden check runs before the type checks, so a forbidden folder is
					// hidden together with everything below it.
					if(!forbiddenResources.contains(res)){
						if (res instanceof IProject) {
							IProject childProject = (IProject) res;
							if (childProject.isAccessible())
								filteredChildren.add(childProject);
						} else if (res instanceof IFile) {
							IFile childFile = (IFile) res;
		
							// `getFileExtension` gives the part after the last dot, without the
							// dot; for example, "c.xml" gives "xml". It returns null when the name
							// has no extension.
							if (validExtensions.contains(childFile.getFullPath().getFileExtension())) {
								filteredChildren.add(childFile);
							}
						} else if (res instanceof IFolder) {
							// A folder is kept only when a matching file exists somewhere below
							// it. Any resource that is not a project, file or folder is dropped.
							if(isValidFolder((IFolder) res)) filteredChildren.add(res);
						}
					}
				}
				return filteredChildren.toArray();
			} else {
				return children;

			}

		}

		
	}


	/**
	 * Checks the folder's direct files first and only then searches its subfolders recursively. It
	 * returns true on the first matching file, so a shallow match skips the deeper walk. It is
	 * reached only from `getChildren` when `validExtensions` is non-null. A `CoreException` from
	 * `members()`, such as on an inaccessible folder, is printed and the folder counts as not
	 * valid.
	 */
	private boolean isValidFolder(IFolder folder) {
		try {
			for(IResource res : folder.members()){
				if(res instanceof IFile && !forbiddenResources.contains(res)){
					if (validExtensions.contains(res.getFullPath().getFileExtension())) return true;
				}
			}
			for(IResource res : folder.members()){
				if(res instanceof IFolder  && !forbiddenResources.contains(res)){
					if(isValidFolder((IFolder)res)) return true;
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}		
		return false;
	}
	
	public void setEnabled(boolean enable){
		this.treeViewer.getControl().setEnabled(enable);
	}
	
	public boolean getEnabled(){
		return this.treeViewer.getControl().getEnabled();
	}
	
	public void dispose() {
		// Disposing the drill-down composite also disposes the tree, because the tree is its
		// child.
		this.drillDown.dispose();
	}

}
