/*
 * Builds an SWT group that pairs a source browser (a file-system viewer, a workspace viewer, or
 * both switched by a check box over a stack layout) with one or more tables of chosen paths. Each
 * table's state lives in a TableDesc: widget, pop-up menu, title, source list, accepted extensions
 * and images. Title, extensions, group text and instruction text are read while createSourceGroup
 * builds the widgets, so they must be set before it; setSourceList redraws its table, so it needs
 * the table built first. Drops, the Delete key and the Remove menu items edit a source list, then
 * redrawTable rebuilds the rows and notifies the page.
 */
package common;

import fenvoVio.simulationProject.common.SourceSelectionPage;

import com.calveria.ab.asim.ui.Activator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import launchConfigurations.tabGroup.Messages;
import launchConfigurations.tabGroup.tab.util.fileViewer.FileViewer;
import launchConfigurations.tabGroup.tab.util.workspaceViewer.WorkspaceViewer;

import org.eclipse.core.resources.IResource;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class SourceSelectionComposite {

	SourceSelectionPage sourceSelectionPage;
	
	/**
	 * Passed unchanged to the WorkspaceViewer when it is built.
	 */
	private List<IResource> forbiddenResources;
	
	/**
	 * Count of TableDesc entries made by the constructor and of tables built by createSourceGroup.
	 */
	private int nbTables;
	
	/**
	 * State of one table; table and menu stay null until createSourceGroup runs, so methods that
	 * redraw need it first.
	 */
	public class TableDesc{
	
		private Table table;
		private Menu menu;
		/**
		 * Used as the column header only if set before createSourceGroup.
		 */
		private String tableTitle = "Paths";
		private List<String> sourceList;
		private List<String> validExtensions;
		
		/**
		 * Keyed by the Messages folder and file image constants; redrawTable picks one per row
		 * from the path type.
		 */
		protected Map<String,Image> imagesMap = new HashMap<String,Image>();
		
		public void setTitle(String pathTitle){
			this.tableTitle = pathTitle;
		}
		
		/**
		 * Returns a copy so callers cannot edit the list behind the displayed rows; null while no
		 * list was ever set or dropped.
		 */
		public List<String> getSourceList() {
			if (sourceList == null)
				return null;
			return new ArrayList<String>(sourceList);
		}

		/**
		 * A null list is ignored and keeps the current rows; otherwise the copy is shown at once.
		 */
		public void setSourceList(List<String> sourceList) {
			if (sourceList == null)
				return;
			this.sourceList = new ArrayList<String>(sourceList);
			redrawTable(this);
		}
		
		/**
		 * Read twice: merged for the viewers when widgets are built, and checked per file on each
		 * drop onto this table.
		 */
		public void setValidExtensions(List<String> validExtensions) {
			if (validExtensions == null)
				this.validExtensions = null;
			else
				this.validExtensions = new ArrayList<String>(validExtensions);
		}

		/**
		 * The created image belongs to this TableDesc and is released through unloadImages.
		 */
		public void setFolderImagePath(String folderImagePath){
			Image image = Activator.getImageDescriptor(folderImagePath).createImage();
			imagesMap.put(Messages.ASimWizard_FolderImage,image);
		}
		
		public void setFileImagePath(String fileImagePath){
			Image image = Activator.getImageDescriptor(fileImagePath).createImage();
			imagesMap.put(Messages.ASimWizard_FileImage,image);
		}
		
		public Image getImage(String str){
			return imagesMap.get(str);
		}
		
		protected void unloadImages(){
			for (Image image : imagesMap.values()){
				image.dispose();
			}
		}
	}
	
	/**
	 * Entry i is the description returned by getTableDesc(i) and backs the i-th table built.
	 */
	private List<TableDesc> tableList = new ArrayList<SourceSelectionComposite.TableDesc>();

	private Composite treesCompo;
	private Composite fileViewerComposite;
	private Composite workspaceViewerComposite;
	private WorkspaceViewer workspaceViewer;
	private Button treeViewModeButton;
	public FileViewer fileViewer;
	public static String EMPTY_STRING = "";
	/**
	 * Prefixed to rows whose path is neither a file nor a directory; handleRemoveCells strips it
	 * before matching.
	 */
	public static String UNRESOLVED = "(unresolved) ";
	
	private String groupText = "group";
	private String howToSelectInformation;
	
	public void setHowToSelectInformation(String howToSelectInformation) {
		this.howToSelectInformation = howToSelectInformation;
	}

	/**
	 * Decide which viewers are built; the two-argument constructor keeps both true.
	 */
	private boolean fileView = true;
	private boolean workspaceView = true;

	/**
	 * Build a composite with source selection
	 */
	public SourceSelectionComposite(SourceSelectionPage sourceSelectionPage, List<IResource> forbiddenResources, boolean fileView, boolean workspaceView, int nbTables){
		this.forbiddenResources = forbiddenResources;
		this.sourceSelectionPage = sourceSelectionPage;
		this.fileView = fileView;
		this.workspaceView = workspaceView;
		this.nbTables = nbTables;
		for (int i = 0; i < nbTables; ++i)
			tableList.add(new TableDesc());
	}
	
	/**
	 * Build a composite with source selection
	 */
	public SourceSelectionComposite(List<IResource> forbiddenResources,int nbTables){
		this.forbiddenResources = forbiddenResources;
		this.nbTables = nbTables;
		for (int i = 0; i < nbTables; ++i)
			tableList.add(new TableDesc());
	}

	/**
	 * Lays out a group holding the instruction label and a horizontal sash: browser stack on the
	 * left, a vertical sash of tables on the right; colSpan is the group's span in the parent
	 * grid.
	 */
	public void createSourceGroup(Composite parent, int colSpan) {
		
	    // build and lay out the composite
	    GridData gd = new GridData(GridData.FILL_BOTH);
	    gd.horizontalSpan = colSpan;
	    GridLayout layout = new GridLayout();
	    layout.marginHeight = 8;
	    layout.marginWidth = 8;
	    Group group = new Group(parent, SWT.NONE);
	    group.setText(groupText);
	    group.setLayout(layout);
	    group.setLayoutData(gd);
	    
	    Label label = new Label (group,SWT.NONE);
	    label.setText(howToSelectInformation);
	    
	    SashForm sashForm = new SashForm(group, SWT.NONE);
        sashForm.setOrientation(SWT.HORIZONTAL);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        sashForm.setLayoutData(gridData);
	    
	    Composite treesMainCompo = new Composite(sashForm,SWT.NONE);
	    layout = new GridLayout();
	    layout.marginHeight = 0;
	    layout.marginWidth = 0;
	    layout.numColumns = 1;
	    treesMainCompo.setLayout(layout);

	    // Union of all tables' extensions, or null when none was set, shared by both viewers.
	    List<String> validExtensions = getValidExtensions();
	    
	    treesCompo = new Composite(treesMainCompo,SWT.NONE);
	    StackLayout stackLayout = new StackLayout();
	    treesCompo.setLayout(stackLayout);
	    treesCompo.setLayoutData(gridData);
	    
	    if (fileView){
		    fileViewerComposite = new Composite(treesCompo,SWT.NONE);
		    fileViewerComposite.setLayout(layout);
		    fileViewerComposite.setLayoutData(gridData);
		    fileViewer = new FileViewer(fileViewerComposite,true);
		    fileViewer.setValidExtensions(validExtensions);
	    }
	    
	    if (workspaceView){
	    	workspaceViewerComposite = new Composite(treesCompo,SWT.NONE);
	    	workspaceViewerComposite.setLayout(layout);
	    	workspaceViewerComposite.setLayoutData(gridData);
	    	workspaceViewer = new WorkspaceViewer(workspaceViewerComposite,validExtensions,true,forbiddenResources);
	    }

	    // The workspace viewer is shown first when both exist, matching the unchecked mode button.
	    if (workspaceView)
	    	stackLayout.topControl = workspaceViewerComposite;
	    else if (fileView)
	    	stackLayout.topControl = fileViewerComposite;
	    
	    // The mode button is only useful with two viewers to switch between.
	    if (workspaceView && fileView){
	    	treeViewModeButton = new Button(treesMainCompo,SWT.CHECK);
	    	treeViewModeButton.setText("File System...");
	    	treeViewModeButton.setSelection(false);
	    	treeViewModeButton.addSelectionListener(new SelectionListener() {
				
				@Override
				public void widgetSelected(SelectionEvent e) {
					handletreeViewerButtonSelection(e);
				}
				
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
	    }
	    
	    SashForm sashForm2 = new SashForm(sashForm, SWT.NONE);
        sashForm2.setOrientation(SWT.VERTICAL);
        sashForm.setLayoutData(gridData);
		// The sash has two children, the browser side and the table sash, so the browser takes 2/5
		// of the width and the tables 3/5.
		sashForm.setWeights(new int[] { 2, 3 });

	    // Each table gets one resizable column titled from its TableDesc, a pop-up menu, a
	    // Delete-key handler and a file drop target.
	    for (int i = 0; i < nbTables; ++i){
		    TableDesc tableDesc = tableList.get(i);
		    
		    
		    final Table table = new Table(sashForm2, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
					| SWT.BORDER);
		    table.setHeaderVisible(true);
		    table.setLinesVisible(true);
		    TableColumn col = new TableColumn(table, SWT.LEFT);
			col.setResizable(true);
			col.setWidth(400);
			col.setText(tableDesc.tableTitle);
			tableDesc.table = table;
		    createPopupMenu(tableDesc);
		    
			//handle key events on the table
			table.addKeyListener(new KeyListener() {
				@Override
				public void keyReleased(KeyEvent e) {
				}
				@Override
				public void keyPressed(KeyEvent e) {
					// The Delete key removes the selected rows.
					if (e.keyCode == SWT.DEL){
						Table table = (Table)e.widget;
						handleRemoveCells(table);
					}
				}
			});
			
			// Drop Target
			DropTarget target = new DropTarget(table, DND.DROP_COPY | DND.DROP_MOVE);
			target.setTransfer(new Transfer[] { FileTransfer.getInstance() });
			target.addDropListener(new DropTargetAdapter() {
				public void drop(DropTargetEvent event) {
					handleDropFile(event);
				}
			});

	    }
	    
	}

	public TableDesc getTableDesc(int i){
		if (i < nbTables)
			return tableList.get(i);
		else
			return null;
	}
	
	
	/**
	 * Example: extensions c,h on one table and txt on another give c,h,txt; duplicates across
	 * tables are kept.
	 */
	private List<String> getValidExtensions() {
		List<String> validExtensions = null;
		for (TableDesc table : tableList){
			if (table.validExtensions != null && !table.validExtensions.isEmpty()){
				if (validExtensions == null)
					validExtensions = new ArrayList<String>();
				validExtensions.addAll(table.validExtensions);
			}
		}
		return validExtensions;
	}

	public void setGroupText(String groupText) {
		this.groupText = groupText;
	}
	
	public void setEnabled(boolean enabled){
		// Only the views that were built; the mode button exists only with both of them.
		if (treeViewModeButton != null)
			treeViewModeButton.setEnabled(enabled);
		if (fileViewer != null)
			fileViewer.setEnabled(enabled);
		if (workspaceViewer != null)
			workspaceViewer.setEnabled(enabled);
		for (TableDesc table : tableList){
			table.table.setEnabled(enabled);
		}
		for (TableDesc table : tableList){
			table.table.setEnabled(enabled);
		}
	}
	
	/**
	 * Reports only the first table's state, or true when there are no tables.
	 */
	public boolean getEnabled(){
		if (!tableList.isEmpty())
			return tableList.get(0).table.getEnabled();
		else
			return true;
	}
	

	
	/**
	 * Releases only the images the TableDesc setters created.
	 */
	public void dispose() {
		for (TableDesc tableDesc : tableList)
			tableDesc.unloadImages();
	}
	
	
	
	/**
	 * Checked shows the file viewer, unchecked the workspace viewer; layout() is needed for the
	 * stack layout to show the new top control.
	 */
	private void handletreeViewerButtonSelection(SelectionEvent e) {
		StackLayout layout = (StackLayout)treesCompo.getLayout();
		if (e.widget instanceof Button){
			Button button = (Button)e.widget;
			if (button.getSelection())
				layout.topControl = fileViewerComposite;
			else
				layout.topControl = workspaceViewerComposite;
			treesCompo.layout();
		}
	}

	/**
	 * The menu is made on the table's shell; both listeners find their TableDesc from the menu, so
	 * the same code serves every table.
	 */
	private void createPopupMenu(TableDesc tableDesc){	
		// Create a pop-up-menu with "Remove" and "Remove All" actions
		Menu menu = new Menu(tableDesc.table.getShell(), SWT.POP_UP);
		tableDesc.menu = menu;
		tableDesc.table.setMenu(menu);

		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("Remove");
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Menu menu = ((MenuItem) event.widget).getParent();
				TableDesc tableDesc = getTableDesc(menu);
				handleRemoveCells(tableDesc.table);
			}
		});
		
		item = new MenuItem(menu, SWT.SEPARATOR);

		item = new MenuItem(menu, SWT.PUSH);
		item.setText("Remove All");
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				Menu menu = ((MenuItem) event.widget).getParent();
				TableDesc tableDesc = getTableDesc(menu);
				handleRemoveAllCells(tableDesc.table);
			}
		});
	}

	/**
	 * Add the dropped files to the target table, unless one of them
	 * is a file with an extension the table does not accept
	 * @param event
	 */
	protected void handleDropFile(final DropTargetEvent event) {
		// Check transfer
		if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
			String[] filenames = (String[]) event.data;
			DropTarget dropTarget = (DropTarget)event.widget;
			Table table = (Table)dropTarget.getControl();
			TableDesc tableDesc = getTableDesc(table);
			if (tableDesc.validExtensions != null)
				for (String filename : filenames){
					File file = new File(filename);
					if (file.exists() && file.isFile()){
						String ext = filename.substring(filename.lastIndexOf('.')+1,filename.length());
						if (!tableDesc.validExtensions.contains(ext.toLowerCase()) && 
							!tableDesc.validExtensions.contains(ext.toUpperCase())){
							return;
						}
					}
				}
			addSources(filenames,tableDesc);
			redrawTable(tableDesc);
		}
	}

	/**
	 * Matches by the widget stored at build time; null when the table belongs to no description.
	 */
	private TableDesc getTableDesc(Table table) {
		for (TableDesc tableDesc : tableList){
			if (tableDesc.table != null && tableDesc.table.equals(table))
				return tableDesc;
		}
		return null;
	}

	/**
	 * Same lookup by pop-up menu, used by the menu item listeners.
	 */
	private TableDesc getTableDesc(Menu menu) {
		for (TableDesc tableDesc : tableList){
			if (tableDesc.menu != null && tableDesc.menu.equals(menu))
				return tableDesc;
		}
		return null;
	}

	/**
	 * Remove selected items
	 * @param table
	 */
	private void handleRemoveCells(final Table table) {
		boolean hasChanged = false;

		TableDesc tableDesc = getTableDesc(table);

		for (TableItem item : table.getSelection()) {
			String itemText = item.getText();
			if (itemText.startsWith(UNRESOLVED))
				itemText = itemText.substring(UNRESOLVED.length());
			if (itemText.contains("|"))
				itemText = itemText.substring(itemText.indexOf(" | ")+3);
			if (tableDesc != null && tableDesc.sourceList.contains(itemText)){
				tableDesc.sourceList.remove(itemText);
				hasChanged = true;
			}
		}
		if(hasChanged)
			redrawTable(tableDesc);
	}

	/**
	 * Remove all items
	 * @param table
	 */
	private void handleRemoveAllCells(final Table table) {
		TableDesc tableDesc = getTableDesc(table);
		// A table whose sources were never set or dropped has nothing to remove.
		if (tableDesc == null || tableDesc.sourceList == null)
			return;
		tableDesc.sourceList.clear();
		redrawTable(tableDesc);
	}

	/**
	 * Creates the list on the first drop; paths already listed are skipped, so order of first
	 * addition is kept.
	 */
	private void addSources(String[] filenames,TableDesc tableDesc){
		if (tableDesc.sourceList == null)
			tableDesc.sourceList = new ArrayList<String>();

		for (String filename : filenames){
			if(!tableDesc.sourceList.contains(filename))
				tableDesc.sourceList.add(filename);
		}
	}

	/**
	 * redraw the table according to the list to be displayed
	 */
	private void redrawTable(TableDesc tableDesc){
		for (TableItem item : tableDesc.table.getItems()){
			item.dispose();
		}
		for (String source : tableDesc.sourceList) {
			TableItem tableItem = new TableItem(tableDesc.table, SWT.NONE);
			String sourceToDisplay = source.substring(source.lastIndexOf("\\")+1);
			sourceToDisplay += " | ";
			sourceToDisplay += source;
			tableItem.setText(0,sourceToDisplay);
			File file = new File(source);
			if (file.isDirectory())
				tableItem.setImage(tableDesc.getImage(Messages.ASimWizard_FolderImage));
			else if (file.isFile())
				tableItem.setImage(tableDesc.getImage(Messages.ASimWizard_FileImage));
			else
				tableItem.setText(0,UNRESOLVED+sourceToDisplay);
		}
		if (sourceSelectionPage != null)
			sourceSelectionPage.manageChangeList();
	}
}
