/*
 * Shows the covered projects in a Common Navigator tree with three added columns filled from
 * InfoCoverage: the percentage of executed lines over a green and red bar, the executed line count
 * and the total line count. createPartControl lets the base class build the viewer, then adds the
 * columns, wraps the label provider, installs the bar painter and builds the actions and context
 * menu, in that order because each step uses the one before. Double-click and the context menu
 * both act on the first selected element: a translation unit opens in an editor, a function is
 * revealed in the C editor, and a container is expanded or collapsed. The tree is refreshed
 * whenever the view gets the focus.
 */
package zenrerix.navigator;

import java.io.File;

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
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.navigator.CommonViewer;

/**
 * Common navigator view of the covered projects that adds coverage columns (percentage with a
 * bar, executed lines, total lines), a context menu and opening on double-click.
 */
public class ZenreRixNavigator extends CommonNavigator {

	/**
	 * The open entry of the context menu, shown for elements that are not projects, source roots
	 * or folders.
	 */
	private Action openCurrentSelection;
	/**
	 * Run on double-click; it does the same as openCurrentSelection.
	 */
	private Action doubleClickAction;

	/**
	 * TreeColumnLayout sizes the columns of a tree that is the only child of parent, so it is set
	 * on parent after super has created the viewer.
	 */
	public void createPartControl(Composite parent) {

		// The base class creates the tree viewer and its providers, which the rest of this method
		// builds on.
		super.createPartControl(parent);

		CommonViewer viewer = getCommonViewer();

		// Grid lines separate the figure columns of each row.
		viewer.getTree().setLinesVisible(true);
		TreeColumnLayout columnLayout = new TreeColumnLayout();
		parent.setLayout(columnLayout);

		InfoCoverage info = InfoCoverage.eInstance;

		// Columns 0 to 3: element, coverage, executed lines, total lines.
		TreeViewerColumn totalLinesColumn = createColumn(viewer, columnLayout);

		// The viewer's provider is wrapped for the element column; setting it resets the label
		// provider of every column, so the total lines column gets its own afterwards.
		ITableLabelProvider labelProvider = (ITableLabelProvider) viewer.getLabelProvider();
		viewer.setLabelProvider(new ZenreRixLabelProvider(labelProvider, info));
		totalLinesColumn.setLabelProvider(new TotalLinesProvider(3, info));

		// EraseItem comes before the cell is drawn, so the bar painted there lies under the text
		// of the coverage column.
		viewer.getTree().addListener(SWT.EraseItem, new CoverageBarListener(info));

		// Actions must exist before the menu, whose listener adds openCurrentSelection each time
		// the menu is shown.
		makeActions();

		hookContextMenu();
	}

	/**
	 * The figures change when a run's gcov files are parsed; the launch shows this view at the end
	 * of a covered run, which gives it the focus, so the tree is refreshed then.
	 */
	@Override
	public void setFocus() {
		// Refreshing asks every visible row for its labels again, which reads InfoCoverage anew.
		getCommonViewer().refresh();
		super.setFocus();
	}

	/**
	 * doubleClickAction is read only at click time, so assigning it later in makeActions is
	 * enough.
	 */
	protected void initListeners(TreeViewer aViewer) {

		// super.initListeners is not called, so this method installs only this listener.
		aViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				try {
					doubleClickAction.run();
				} catch (RuntimeException re) {
					// A failure while opening is printed so that it does not escape into the
					// viewer's event handling.
					re.printStackTrace();
				}
			}
		});
	}

	/**
	 * Both actions act only when the selection is a TreeSelection.
	 */
	private void makeActions() {

		openCurrentSelection = new Action() {
			@Override
			public void run() {
				// Other selections are ignored, since openCurrentSelection casts to
				// IStructuredSelection, which TreeSelection implements.
				if (ZenreRixNavigator.this.getCommonViewer().getSelection() instanceof TreeSelection) {
					openCurrentSelection(ZenreRixNavigator.this.getCommonViewer().getSelection());
				}
			}
		};
		openCurrentSelection.setText("Open selection...");
		openCurrentSelection.setToolTipText("Open current selection");
		openCurrentSelection.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().
				getImageDescriptor(ISharedImages.IMG_OBJ_FILE));

		// Same behaviour as openCurrentSelection, without text or image, since it never appears in
		// a menu.
		doubleClickAction = new Action() {
			public void run() {
				if (ZenreRixNavigator.this.getCommonViewer().getSelection() instanceof TreeSelection) {
					openCurrentSelection(ZenreRixNavigator.this.getCommonViewer().getSelection());
				}
			}
		};
	}

	private void hookContextMenu() {
		// registerContextMenu below publishes the menu under this id, so other plug-ins can
		// contribute to it.
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before every showing and rebuilt by fillContextMenu, so its entries
		// always match the current selection.
		menuMgr.setRemoveAllWhenShown(true);
		Menu menu = menuMgr.createContextMenu(getCommonViewer().getControl());
		getCommonViewer().getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, getCommonViewer());

		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
	}

	/**
	 * Projects, source roots and folders get no open entry, since opening them only toggles
	 * expansion.
	 */
	private void fillContextMenu(IMenuManager manager) {

		manager.removeAll();

		// Only the first selected element decides; with an empty selection first is null, and the
		// open entry is shown.
		Object first = ((IStructuredSelection) getCommonViewer().getSelection()).getFirstElement();
		if (!(first instanceof IProject) && !(first instanceof ISourceRoot) && !(first instanceof ICContainer)) {
			manager.add(openCurrentSelection);
		}
		manager.add(new Separator());
	}

	/**
	 * The first column is a plain TreeColumn and the three figure columns are right-aligned.
	 * 
	 * @return The total lines column
	 */
	private TreeViewerColumn createColumn(TreeViewer viewer, TreeColumnLayout columnLayout) {

		// A plain TreeColumn has no label provider of its own, so its text and icon come from
		// column 0 of the viewer's table label provider.
		TreeColumn column = new TreeColumn(viewer.getTree(), SWT.NONE);
		// The widths set here are only initial; the column layout replaces them when it sizes the
		// tree.
		column.setWidth(150);
		column.setText("Element");
		column.setMoveable(true);
		// Weights 100, 40, 30 and 30 share the tree's width, so the element column takes half of
		// it; the second number is the minimum width in pixels.
		columnLayout.setColumnData(column, new ColumnWeightData(100, 100));

		TreeViewerColumn viewerColumn = new TreeViewerColumn(viewer, SWT.RIGHT);
		column = viewerColumn.getColumn();
		column.setWidth(50);
		column.setText("Coverage");
		column.setMoveable(true);
		columnLayout.setColumnData(column, new ColumnWeightData(40, 40));

		viewerColumn = new TreeViewerColumn(viewer, SWT.RIGHT);
		column = viewerColumn.getColumn();
		column.setWidth(50);
		column.setText("Executed lines");
		column.setMoveable(true);
		columnLayout.setColumnData(column, new ColumnWeightData(30, 30));

		viewerColumn = new TreeViewerColumn(viewer, SWT.RIGHT);
		column = viewerColumn.getColumn();
		column.setWidth(50);
		column.setText("Total lines");
		column.setMoveable(true);
		columnLayout.setColumnData(column, new ColumnWeightData(30, 30));

		// Headers show the column titles; SWT.NONE draws no sort arrow.
		viewer.getTree().setHeaderVisible(true);
		viewer.getTree().setSortDirection(SWT.NONE);

		// Only the last column is returned; columns 1 and 2 take their texts from the viewer's
		// table label provider.
		return viewerColumn;
	}

	/**
	 * Opens the C file of a translation unit, reveals a function in the C editor, and toggles the
	 * expansion of containers. Acts on the first selected element only.
	 */
	public void openCurrentSelection(ISelection selection) {

		// Only the first element counts; the cast needs a structured selection, which both actions
		// check before calling.
		Object selectedObject = ((IStructuredSelection) selection).getFirstElement();

		if (selectedObject instanceof ITranslationUnit) {
			ITranslationUnit unit = (ITranslationUnit) selectedObject;
			ICProject project = unit.getCProject();
			// The workspace path without its project segment is appended to the project's
			// location. For example, /P/src/a.c becomes src/a.c.
			File file = new File(project.getResource().getLocation().toPortableString() + "/" + unit.getResource().getFullPath().removeFirstSegments(1).toPortableString());
			// openFile maps the disk path back to a workspace file before opening it.
			openFile(file);
		} else if (selectedObject instanceof IFunction) {
			try {
				// openInEditor opens the function's file; revealInEditor then selects the function
				// in that editor.
				IEditorPart editor = EditorUtility.openInEditor(selectedObject);
				EditorUtility.revealInEditor(editor, (IFunction) selectedObject);
			} catch (CoreException exc) {
				// Failures are written to the CDT UI log, not shown to the user.
				CUIPlugin.log(exc.getStatus());
			}
		} else if ((selectedObject instanceof ISourceRoot) ||
				(selectedObject instanceof IProject) ||
				(selectedObject instanceof ICContainer)) {
			// Elements without children are left as they are.
			if (getCommonViewer().isExpandable(selectedObject)) {
				getCommonViewer().setExpandedState(selectedObject,
						!getCommonViewer().getExpandedState(selectedObject));
			}
		}
	}

	/**
	 * syncExec runs the editor opening on the UI thread and blocks the caller until it finishes.
	 */
	private void openFile(final File file) {

		final Display display = PlatformUI.getWorkbench().getDisplay();
		display.syncExec(new Runnable() {

			public void run() {
				// The editor opens in the active page of the active window.
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

				try {
					IWorkspace workspace = ResourcesPlugin.getWorkspace();
					IPath location = Path.fromOSString(file.getAbsolutePath());
					// getFileForLocation finds the workspace file at that disk location.
					IFile myFile = workspace.getRoot().getFileForLocation(location);

					IDE.openEditor(page, myFile);
				} catch (PartInitException e) {
					// An editor that cannot start is reported in an error dialog over this view.
					MessageDialog.openError(getCommonViewer().getControl().getShell(),
							"ZenreRix", "Unable to open file " + file.toString());
				}
			}
		});
	}

	/**
	 * The coverage figures of a C element, a plain project being taken as its C project
	 */
	private static InfoCoverage.InfoDetails getCoverageInfo(InfoCoverage info, Object element) {
		// A C element is looked up under the project of its C project.
		if (element instanceof ICElement) {
			ICElement c = (ICElement) element;
			return info.getCoverageInfo(c.getCProject().getProject(), c);
		} else if (element instanceof IProject) {
			// A plain IProject is wrapped in its C project, whose resource is the project itself,
			// so the figures of all its parsed files are summed.
			ICProject cproject = CoreModel.getDefault().create((IProject) element);
			return info.getCoverageInfo((IProject) element, cproject);
		}
		// Other objects, such as non-C resources, get no figures.
		return null;
	}

	/**
	 * Table label provider of the coverage tree: column 0 keeps the wrapped provider's icon and
	 * text; column 1 shows the percentage of executed lines (e.g. "61.54 %"), column 2 their
	 * number, "N/A" for an element without figures.
	 */
	private static class ZenreRixLabelProvider implements ITableLabelProvider {

		/**
		 * The base class's provider, still used for column 0.
		 */
		private final ITableLabelProvider labelProvider;
		private final InfoCoverage infoCoverage;

		ZenreRixLabelProvider(ITableLabelProvider innerLblProvider, InfoCoverage info) {
			this.labelProvider = innerLblProvider;
			this.infoCoverage = info;
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			// Only the element column has an icon.
			return columnIndex == 0 ? labelProvider.getColumnImage(element, columnIndex) : null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if (columnIndex == 0) {
				return labelProvider.getColumnText(element, columnIndex);
			}
			// Figures are looked up on every call, so a refresh always shows the latest parse.
			InfoCoverage.InfoDetails details = getCoverageInfo(infoCoverage, element);
			if (details == null) {
				return "N/A";
			}
			switch (columnIndex) {
				case 1:
					// No locale is given, so the decimal separator follows the default locale,
					// unlike the stored property.
					return String.format("%.2f %%", details.percent);
				case 2:
					return String.format("%d", details.executedLines);
				default:
					// Any index above 2 shows the total lines.
					return String.format("%d", details.totalLines);
			}
		}

		/**
		 * Listeners are not kept, so this provider never fires label changes; rows update only
		 * when the view is refreshed.
		 */
		@Override
		public void addListener(ILabelProviderListener listener) {
		}

		@Override
		public void dispose() {
		}

		@Override
		public boolean isLabelProperty(Object element, String property) {
			// No property change is reported as affecting labels, so the viewer relabels rows only
			// on refresh.
			return false;
		}

		@Override
		public void removeListener(ILabelProviderListener listener) {
		}
	}

	/**
	 * Paints the coverage bar behind column 1: green for the executed share of the lines, red for
	 * the rest, grey for an element without figures.
	 */
	private static class CoverageBarListener implements Listener {

		/**
		 * Created on the first painted cell and kept for the life of the listener.
		 */
		private Color greenColor = null;
		private Color redColor = null;
		private Color lightGreyColor = null;

		private final InfoCoverage infoCoverage;

		CoverageBarListener(InfoCoverage info) {
			this.infoCoverage = info;
		}

		public void handleEvent(Event event) {
			// Only cells of the coverage column get a bar.
			if (event.index != 1 || event.item == null) {
				return;
			}
			// Colors are built on the first event, which brings the Display.
			if (greenColor == null) {
				greenColor = new Color(event.display, new RGB(128, 220, 128));
				redColor = new Color(event.display, new RGB(255, 128, 128));
				lightGreyColor = new Color(event.display, new RGB(190, 190, 190));
			}

			Rectangle bounds = event.getBounds();
			// A fixed height centered within the row.
			Rectangle rect = new Rectangle(bounds.x, bounds.y + 3, bounds.width, 12);

			// The same lookup as the label provider, so the bar and the text always agree.
			InfoCoverage.InfoDetails details = getCoverageInfo(infoCoverage, event.item.getData());
			// The current background is saved so it can be restored for the drawing that follows.
			Color bg = event.gc.getBackground();
			if (details != null) {
				// For example, a 100-pixel cell at 61.54 % gets a green part of 61 pixels, since
				// the cast truncates, and a red part of 39.
				int w = (int) (rect.width * details.percent / 100);
				event.gc.setBackground(greenColor);
				event.gc.fillRectangle(rect.x, rect.y, w, rect.height);
				event.gc.setBackground(redColor);
				event.gc.fillRectangle(rect.x + w, rect.y, rect.width - w, rect.height);
			} else {
				event.gc.setBackground(lightGreyColor);
				event.gc.fillRectangle(rect);
			}
			event.gc.setBackground(bg);
			// The bar is the cell's background; the text is drawn over it.
			event.detail &= ~SWT.BACKGROUND;
		}
	}
}
