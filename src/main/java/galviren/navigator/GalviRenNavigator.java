/*
 * Profiling navigator view: a common navigator whose tree becomes an eight-column table of
 * profiling figures, with double-click and context-menu actions that open the selected item.
 * createPartControl builds the columns and wraps the viewer's existing label provider in
 * GalviRenLabelProvider. It then creates the actions before hooking the menu. The double-click
 * listener reads doubleClickAction only when it fires, after makeActions has set it. Opening a
 * selection resolves a translation unit to its file, a profiling Function to its definition
 * through the CDT index, or a C function to its editor, and it toggles expansion for projects and
 * folders.
 */
package galviren.navigator;

import com.geensoft.cdt.project.CDTProjectManager;

import java.io.File;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.dom.ast.IBinding;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.index.IndexFilter;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICContainer;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IFunction;
import org.eclipse.cdt.core.model.ISourceRoot;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.internal.ui.util.EditorUtility;
import org.eclipse.cdt.ui.CUIPlugin;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;

public class GalviRenNavigator extends CommonNavigator {

	/**
	 * Shown in the context menu, where it opens the current tree selection.
	 */
	private Action openCurrentSelection;
	/**
	 * Run by the double-click listener, with the same behaviour as openCurrentSelection.
	 */
	private Action doubleClickAction;
	
	@Override
	protected CommonViewer createCommonViewer(Composite aParent) {
		return super.createCommonViewer(aParent);
	}

	public void createPartControl(Composite parent) {
		
		super.createPartControl(parent);

		// The viewer exists only after super.createPartControl, so the columns and label provider
		// are set up after that call.
		CommonViewer viewer = getCommonViewer();
		
		viewer.getTree().setLinesVisible(true);
		// With a TreeColumnLayout on the parent, the weights set in createColumn share out the
		// width as the view is resized.
		TreeColumnLayout columnLayout = new TreeColumnLayout();
		parent.setLayout(columnLayout);
		
		// The shared InfoProfiling instance supplies the figures that the label provider looks up.
		InfoProfiling info = InfoProfiling.eInstance;

		// This column order fixes the columnIndex values 0 to 7 that GalviRenLabelProvider
		// switches on. Adding or reordering a column needs a matching change there.
		createColumn(viewer, columnLayout, info);
		
		// Wrapping the existing provider keeps the usual text and icons of workspace elements in
		// column 0. A provider without ITableLabelProvider would throw ClassCastException here.
		ITableLabelProvider labelProvider = (ITableLabelProvider) viewer
				.getLabelProvider();
		GalviRenLabelProvider galviRenLabelProvider = new GalviRenLabelProvider(
				labelProvider, info, viewer);
		viewer.setLabelProvider(galviRenLabelProvider);

		// The erase phase of each tree item is routed to a RectangleListener.
		viewer.getTree()
				.addListener(SWT.EraseItem, new RectangleListener());	

		// The actions must exist before the context menu is filled or a double-click occurs.
		makeActions();

		hookContextMenu();
		
		contributeToActionBars();
	}



	/**
	 * Super is not called, so only this double-click listener is added. Runtime errors from the
	 * action are printed rather than passed on to SWT.
	 */
	protected void initListeners(TreeViewer aViewer) {

		aViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				try {
					doubleClickAction.run();
				} catch( RuntimeException re ) {
					re.printStackTrace();
				}
			}
		});
	}

	private void makeActions() {

		openCurrentSelection = new Action() {
			@Override
			public void run() {
				// Only a TreeSelection is acted on.
				if (GalviRenNavigator.this.getCommonViewer().getSelection() instanceof TreeSelection) {
					openCurrentSelection(GalviRenNavigator.this.getCommonViewer().getSelection());
				}
			}
		};
		openCurrentSelection.setText("Open selection...");
		openCurrentSelection.setToolTipText("Open current selection");
		openCurrentSelection.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
			      getImageDescriptor(ISharedImages.IMG_OBJ_FILE));
		
		doubleClickAction = new Action() {

			public void run() {
				if ((GalviRenNavigator.this.getCommonViewer().getSelection() instanceof TreeSelection)) {
					openCurrentSelection(GalviRenNavigator.this.getCommonViewer().getSelection());
				}
			}
		};
	}

	private void hookContextMenu() {
		// Because the menu is emptied each time it is shown, fillContextMenu rebuilds it on every
		// opening.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		menuMgr.setRemoveAllWhenShown(true);
		Menu menu = menuMgr.createContextMenu(getCommonViewer().getControl());
		getCommonViewer().getControl().setMenu(menu);
		// Registering with the site lets other contributions reach this menu.
		getSite().registerContextMenu(menuMgr, getCommonViewer());
		
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
	}
	
	private void fillContextMenu(IMenuManager manager) {
		
		manager.removeAll();
		
		// The cast assumes the viewer reports a TreeSelection. An empty selection gives a null
		// first element, which still gets the open action, and opening it then does nothing.
		TreeSelection selection = (TreeSelection) getCommonViewer().getSelection();
		// Projects, source roots and folders get only the separator, with no open action.
		if (!(selection.getFirstElement() instanceof IProject) && 
			!(selection.getFirstElement() instanceof ISourceRoot) &&
			!(selection.getFirstElement() instanceof ICContainer)) {
			manager.add(openCurrentSelection);
		}
		manager.add(new Separator());
	}
	
	/**
	 * Empty, so the view's local toolbar gets no items.
	 */
	private void fillLocalToolBar(IToolBarManager manager) {

	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	/**
	 * Adds the first column as a plain TreeColumn and the other seven as right-aligned
	 * TreeViewerColumns. The weights 100 and 7 × 30 total 310, so Element takes about 100/310 of
	 * the width, with minimums of 100 and 30 pixels.
	 */
	private TreeViewer createColumn(TreeViewer viewer, TreeColumnLayout columnLayout, final InfoProfiling info) {

		TreeColumn column = new TreeColumn(viewer.getTree(), SWT.NONE);
		column.setWidth(150);
		column.setText("Element");
		column.setMoveable(true);
		
		columnLayout.setColumnData(column, new ColumnWeightData(100, 100));

		TreeViewerColumn viewerColumn = new TreeViewerColumn(viewer, SWT.RIGHT);
		 column = viewerColumn.getColumn();
		column.setWidth(50);
		column.setText("Called");
		column.setMoveable(true);
		columnLayout.setColumnData(column, new ColumnWeightData(30, 30));
		
		viewerColumn = new TreeViewerColumn(viewer, SWT.RIGHT);
		column = viewerColumn.getColumn();
		column.setWidth(50);
		column.setText("Total time");
		column.setMoveable(true);
		columnLayout.setColumnData(column, new ColumnWeightData(30, 30));

		viewerColumn = new TreeViewerColumn(viewer, SWT.RIGHT);
		column = viewerColumn.getColumn();
		column.setWidth(50);
		column.setText("Cumulative time(s)");
		column.setMoveable(true);
		columnLayout.setColumnData(column, new ColumnWeightData(30, 30));

		viewerColumn = new TreeViewerColumn(viewer, SWT.RIGHT);
		column = viewerColumn.getColumn();
		column.setWidth(50);
		column.setText("Self time(s)");
		column.setMoveable(true);
		columnLayout.setColumnData(column, new ColumnWeightData(30, 30));

		viewerColumn = new TreeViewerColumn(viewer, SWT.RIGHT);
		column = viewerColumn.getColumn();
		column.setWidth(50);
		column.setText("Children time(s)");
		column.setMoveable(true);
		columnLayout.setColumnData(column, new ColumnWeightData(30, 30));
		
		viewerColumn = new TreeViewerColumn(viewer, SWT.RIGHT);
		column = viewerColumn.getColumn();
		column.setWidth(50);
		column.setText("Self per call(us)");
		column.setMoveable(true);
		columnLayout.setColumnData(column, new ColumnWeightData(30, 30));
		
		viewerColumn = new TreeViewerColumn(viewer, SWT.RIGHT);
		column = viewerColumn.getColumn();
		column.setWidth(50);
		column.setText("Total per call(us)");
		column.setMoveable(true);
		columnLayout.setColumnData(column, new ColumnWeightData(30, 30));
		
		viewer.getTree().setHeaderVisible(true);
		viewer.getTree().setSortDirection(SWT.NONE);
		
		return viewer;
	}
	
	public void openCurrentSelection(ISelection selection) {
			
		// Only the first selected element is opened, and the cast requires a structured selection.
		Object selectedObject = ((IStructuredSelection)selection).getFirstElement();	
		File file = null;
		
		if (selectedObject instanceof ITranslationUnit) {
			ITranslationUnit unit = (ITranslationUnit) selectedObject;
			ICProject project = unit.getCProject();
			// Joins the project's location with the unit's workspace path minus its first segment,
			// the project name. For example, a project at /ws/app and unit /app/src/a.c give
			// /ws/app/src/a.c.
			file = new File(project.getResource().getLocation().toPortableString() + "/" + unit.getResource().getFullPath().removeFirstSegments(1).toPortableString());
			openFile(file);
		} else if (selectedObject instanceof InfoProfiling.Function) {
			InfoProfiling.Function function = (InfoProfiling.Function) selectedObject;
			String name = function.getName();
			// Cuts everything from the first '(' so the index is searched by bare name, for
			// example "foo(int)" becomes "foo".
			int index = name.indexOf('(');
	        if(index >= 0)
	        	name = name.substring(0, index);
        
			IProject project = function.getProject();
			ICProject cProject = CDTProjectManager.eINSTANCE.getCProject(project);
	        try {
	        	// This filter only delegates to IndexFilter's default acceptance.
	        	IndexFilter filter = new IndexFilter() {
	        		@Override
	        		public boolean acceptBinding(IBinding binding) throws CoreException {
	        			return super.acceptBinding(binding);
	        		}
	        	};
		        
		        IIndex projectIndex = CCorePlugin.getIndexManager().getIndex(cProject);
		        // Only the first binding with this name is followed. An editor is opened for every
		        // definition it has in the workspace.
		        IIndexBinding[] bindings = projectIndex.findBindings(name.toCharArray(), filter, new NullProgressMonitor());
		        if (bindings.length != 0) {
			        IIndexName[] declarations = projectIndex.findDeclarations(bindings[0]);
			        for (IIndexName declaration : declarations)
			        {
			           // Names that are not definitions, or whose file location has no path, are
			           // skipped.
			           if (declaration.isDefinition() && declaration.getFile().getLocation().getFullPath() != null)
			           {
			              // Create the ITranslationUnit corresponding to the
			              // IIndexName.isDefinition()
			              
			        	  ITranslationUnit tu = (ITranslationUnit) CoreModel.getDefault().create(new Path(declaration.getFile().getLocation().getFullPath()));   
			              
			              // Get the element located in the current ITranslationUnit at the definition,
			              // not a declaration of the same name
			        	  ICElement elem = tu.getElementAtOffset(declaration.getNodeOffset());
			        	  // Show the element to the Eclipse editor
			        	  IEditorPart editor = EditorUtility.openInEditor(elem);
			        	  EditorUtility.revealInEditor(editor, elem);
			           }
			        }
		        }
	        } catch( CoreException e ) {
	        	// Index failures are printed and the selection is left unopened.
	        	e.printStackTrace();
	        }
		} else if (selectedObject instanceof IFunction) {
			try {
				// A C model function opens in its editor and is revealed at its position. Failures
				// go to the CDT UI log.
				IEditorPart editor = EditorUtility.openInEditor(selectedObject);
				EditorUtility.revealInEditor(editor, (IFunction) selectedObject);
			} catch( CoreException exc ) {
				CUIPlugin.log(exc.getStatus());
			}
		} else if ((selectedObject instanceof ISourceRoot) || 
				   (selectedObject instanceof IProject) || 
				   (selectedObject instanceof ICContainer)) {
			// Containers are not opened. Activating one toggles its expansion, and a
			// non-expandable one is left as it is.
			if (getCommonViewer().isExpandable(selectedObject)) {
				getCommonViewer().setExpandedState(selectedObject, 
						!getCommonViewer().getExpandedState(selectedObject));
			} 
		}	
	}
	
	/**
	 * Runs on the UI thread through syncExec, so the caller waits until the editor opens or the
	 * error dialog is closed.
	 */
	private void openFile(final File file) {
		
		final Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(new Runnable() {
			
		public void run() {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			
			try {
				IWorkspace workspace = ResourcesPlugin.getWorkspace();
				IPath location = Path.fromOSString(file.getAbsolutePath());
				// Maps the file system path back to a workspace file for the IDE editor lookup.
				IFile myFile = workspace.getRoot().getFileForLocation(location);
					
				IDE.openEditor(page, myFile);
				} catch (PartInitException e) {
					MessageDialog.openError(getCommonViewer().getControl().getShell(),
										"ElnoNex", "Unable to open file " + file.toString());
				}
			}
		});
	}
}
