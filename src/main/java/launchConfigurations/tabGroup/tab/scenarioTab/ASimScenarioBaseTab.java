/*
 * Builds an SWT editor for a launch configuration's scenario series: a left pane browses workspace
 * or file-system files with the tab's extension, and a right-hand table shows each series as a
 * column of scenario names. Dropped files are reduced to short names stored in a list of series,
 * plus a map from each short name to its full path. Dragging, copy/cut/paste, delete and
 * delete-all change those two structures, and redrawTable then rebuilds the table text from them.
 * getScenarioMatrix/setScenarioMatrix and getScenariosMap/setScenariosMap turn the structures into
 * strings and back, and isValid reports mapped paths with no file. The series list is created only
 * by setScenarioMatrix and the map only by setScenariosMap, so both must run before the table is
 * edited.
 */
package launchConfigurations.tabGroup.tab.scenarioTab;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import launchConfigurations.tabGroup.Messages;
import launchConfigurations.tabGroup.tab.util.fileViewer.FileViewer;
import launchConfigurations.tabGroup.tab.util.workspaceViewer.WorkspaceViewer;

import org.eclipse.debug.core.ILaunchConfiguration;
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

import util.common.FileManagement;

public class ASimScenarioBaseTab {
	private ASimScenarioTab scenarioParent;
	private Table table;
	/**
	 * Holds both viewer composites under a StackLayout; only its topControl is visible.
	 */
	private Composite treesCompo;
	private Composite fileViewerComposite;
	private Composite workspaceViewerComposite; 
	
	public static String EMPTY_STRING = "";
	
	/*
	 * Couleurs
	 */
	private Color lightShadowColor;
	private Color selectionBackgroundColor; 
	private Color selectionForgroundColor;
	private Color whiteColor;
	private Color blackColor;
	
	/*
	 *  Mise en page de la table HashImage
	 */
	private int NB_COLUMN;
	/**
	 * Row count of the table. It starts at 40 for the first redrawTable and grows by one each time
	 * writeColumn appends a row, so it stays equal to the item count.
	 */
	private int  NB_LINE;
	/**
	 * Every cell index in this class is an int[2] {column, row} read with these constants. Row -1
	 * stands for the header or for no cell, and column 0 is the hidden zero-width column, so
	 * series start at column 1.
	 */
	private final int HINDEX = 0;
	private final int VINDEX = 1;
	
	/*
	 * Etats
	 */
	//	 - Selection courante
	private boolean cutCommand;
	/**
	 * Highlighted cell, {-1,-1} until the first click on a non-empty cell; after that only
	 * hightLightCell changes it.
	 */
	private int[] currentIndex = new int[2];
	/**
	 * Position saved by Copy or Cut; a row of -1 means there is nothing to paste. The position is
	 * kept rather than the name, so paste uses whatever text that cell holds at paste time.
	 */
	private int[] sourceCutCopyIndex = new int[2];
	
	//	 - Mouse Drag
	private boolean mouseClick;
	/**
	 * mouseClick is set by a mouse-down on a non-empty cell, and cellMove by any movement while it
	 * holds; handleMouseUp uses the pair to tell a drag from a plain click.
	 */
	private boolean cellMove;

	// - Extension
	private String extension;
	
	/*
	 *  Matrice des scenario 
	 */
	private List<List<String>> scenarios;
	/**
	 * Series i of the scenarios list is shown in table column i+1, and each name in it is a key
	 * here whose value is the full dropped path. A key is removed once its name appears in no
	 * series.
	 */
	private Map<String, String> scenariosMap;

	/**
	 * False until the first redrawTable has created the hidden column and the initial rows.
	 */
	boolean initDone = false;

	/**
	 * initTab sets the indexes and sizes before createScenarioTab builds the widgets; the table
	 * has no column or row until the first redrawTable.
	 */
	public ASimScenarioBaseTab(ASimScenarioTab scenarioParent, Composite parent, String extension) {
		this.scenarioParent = scenarioParent;
		this.extension = extension;
		initTab(parent);
		createScenarioTab(parent, extension);
	}

	/*
	 * Initialisations
	 */
	private void initTab(Composite parent) {
		/*
		 * Couleur du SWT
		 */
		Display display = parent.getDisplay();
		lightShadowColor = display.getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW); 
		selectionBackgroundColor = new Color(display, new RGB(50, 110, 200)); 
		selectionForgroundColor = display.getSystemColor(SWT.COLOR_WHITE);
		whiteColor = display.getSystemColor(SWT.COLOR_WHITE);
		blackColor = display.getSystemColor(SWT.COLOR_BLACK);
		
		/*
		 *  Mise en page de la table HashImage
		 */
		currentIndex[VINDEX] = -1;
		currentIndex[HINDEX] = -1;
		sourceCutCopyIndex[VINDEX] = -1;
		sourceCutCopyIndex[HINDEX] = -1;
		cutCommand = false;
		mouseClick = false;
		
		// NB_COLUMN counts series columns, not the hidden one, so it starts at 0.
		setNbColumn(0);
		setNbLine(40);
	}
	
	private void createScenarioTab(Composite parent, String extension){
		/*
		 * Label de l'arborescence
		 */
		Label label = new Label(parent, SWT.NULL);
		// Any extension other than these two leaves the label without text.
		if(Messages.ASimScenarioTab_CExtension.equals(extension))
			label.setText(Messages.ASimScenarioTab_HowToSelectCScenario);
		else if(Messages.ASimScenarioTab_IsnExtension.equals(extension))
			label.setText(Messages.ASimScenarioTab_HowToSelectIsnScenario);

		// The left side holds the file viewers and the right side the table, in a 1:2 width ratio
		// set below.
		SashForm sashForm = new SashForm(parent, SWT.NULL);
		sashForm.setOrientation(SWT.HORIZONTAL);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		sashForm.setLayoutData(gridData);
		
		/*
		 * Composite de la FileViewer
		 */
		
		Composite treesMainCompo = new Composite(sashForm, SWT.NULL);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.numColumns = 1;
		treesMainCompo.setLayout(layout);		
	
		/*
		 * FileViewer ou WorkspaceViewer
		 */
		List<String> validExtensions = new ArrayList<String>();
		validExtensions.add(extension);
		
		treesCompo = new Composite(treesMainCompo, SWT.NULL);
		StackLayout stackLayout = new StackLayout();
		treesCompo.setLayout(stackLayout);
		treesCompo.setLayoutData(new GridData(GridData.FILL_BOTH));
	
		fileViewerComposite  = new Composite(treesCompo, SWT.NULL);
		fileViewerComposite.setLayout(layout);		
		fileViewerComposite.setLayoutData(gridData);		
		FileViewer fileViewer = new FileViewer(fileViewerComposite, true);
		fileViewer.setValidExtensions(validExtensions);
		
		workspaceViewerComposite = new Composite(treesCompo, SWT.NULL);
		workspaceViewerComposite.setLayout(layout);		
		workspaceViewerComposite.setLayoutData(gridData);
		new WorkspaceViewer(workspaceViewerComposite, validExtensions, true, null);
		
		// The workspace viewer shows first, matching the checkbox, which starts unchecked.
		stackLayout.topControl = workspaceViewerComposite;
		
		Button treeViewModeButton = new Button(treesMainCompo, SWT.CHECK);
		treeViewModeButton.setText("File System...");
		treeViewModeButton.setSelection(false);
		treeViewModeButton.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {}
			@Override
			public void widgetSelected(SelectionEvent e) {
				handletreeViewerButtonSelection(e);
			}
		});
		

		/*
		 * Hash Table
		 */
		table = new Table(sashForm, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		// No column or row is added here; redrawTable creates them.
		table.setHeaderVisible(true);
		table.setLinesVisible(false);
		table.setDragDetect(true);
		
		sashForm.setWeights(new int[] { 1, 2 });

		createPopupMenu();

		// DEL removes the current cell's scenario, then the dialog is told that the configuration
		// changed.
		table.addKeyListener(new KeyListener() { 
			@Override
			public void keyReleased(KeyEvent e) {}			
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.keyCode == SWT.DEL) {
					handleDeleteCell();
					scenarioParent.updateLaunchConfigurationDialog();
				}
			}
		});
		
		/*
		 * ToolTip
		 */
		createToolTipTable();
		/*
		 * Drop Listener
		 */
		int operations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT;
		// Accepts only file lists, handled by handleDropFile.
		DropTarget target = new DropTarget(table, operations);
		Transfer[] types = new Transfer[] { FileTransfer.getInstance() };
		target.setTransfer(types);
		target.addDropListener(new DropTargetAdapter() {
				public void drop(DropTargetEvent event) {
					handleDropFile(event);
					scenarioParent.updateLaunchConfigurationDialog();
				}
			});

		/*
		 * Drag Listener
		 */
		table.addListener (SWT.MouseDown, new Listener() {
			public void handleEvent (Event event) { handleMouseDown(event); } 
		}) ;
		// Mouse-down selects a cell and arms a drag, mouse-move updates the cursor, and mouse-up
		// performs the move; the three handlers share mouseClick and cellMove.
		table.addListener (SWT.MouseUp, new Listener() {
			public void handleEvent (Event event) { handleMouseUp(event); } 
		});
		table.addListener (SWT.MouseMove, new Listener() {
			public void handleEvent (Event event) { handleMouseMove(event); } 
		});
	}

	
	/*
	 * ToolTip
	 */
	private void createToolTipTable(){
		table.setToolTipText(EMPTY_STRING);
		// Closes the tip shell when the pointer leaves its label.
		Listener labelListener = new Listener () {
			public void handleEvent (Event event) {
				Label label = (Label) event.widget;
				Shell shell = label.getShell ();
				switch (event.type) {
					case SWT.MouseExit:
						shell.dispose ();
						break;
				}
			}
		};
		
		// Keeps at most one tip shell open in tip: disposal, any key or any pointer movement over
		// the table closes it, and a hover opens a new one.
		Listener tableListener = new Listener () {
			Shell tip = null;
			Label label = null;
			public void handleEvent (Event event) {
				switch (event.type) {
					case SWT.Dispose:
					case SWT.KeyDown:
					case SWT.MouseMove: {
						if (tip == null) break;
							tip.dispose ();
							tip = null;
							label = null;
							break;
					}
					case SWT.MouseHover: {
						int[] index = findCellIndexFromEvent(event); 
						// Hovering the header or outside every cell shows nothing.
						if(index != null && index[VINDEX] != -1){
							String scenario = getCellText(index);
							if (scenario != null && !scenario.isEmpty()) {
								if (tip != null  && !tip.isDisposed ()) 
									tip.dispose ();
								tip = new Shell(table.getShell(), SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
								tip.setBackground (table.getDisplay ().getSystemColor (SWT.COLOR_INFO_BACKGROUND));
								FillLayout layout = new FillLayout ();
								layout.marginWidth = 2;
								tip.setLayout (layout);
								label = new Label (tip, SWT.NONE);
								label.setForeground (table.getDisplay().getSystemColor (SWT.COLOR_INFO_FOREGROUND));
								label.setBackground (table.getDisplay().getSystemColor (SWT.COLOR_INFO_BACKGROUND));
								// Shows the full path from scenariosMap, prefixed with
								// "[Unresolved] " when no file exists there any more.
								String scenarioPath = getScenarioPath(scenario);
								if (!(new File(scenarioPath)).exists() ) {
									label.setText("[Unresolved] "+scenarioPath);	
								} else {
									label.setText(scenarioPath);
								}
								label.addListener (SWT.MouseExit, labelListener);
								label.addListener (SWT.MouseDown, labelListener);
								// The tip is sized to its label and placed on the hovered cell's
								// top-left corner, converted from table to display coordinates
								// because the shell is placed on the screen.
								Point size = tip.computeSize (SWT.DEFAULT, SWT.DEFAULT);
								Rectangle rect = findCellBoundsFromEvent(event);
								Point pt = table.toDisplay (rect.x , rect.y);
								tip.setBounds (pt.x, pt.y, size.x, size.y);
								tip.setVisible (true);
							}
						}
						break;						
					}
				}
			}
		};
		
		table.addListener (SWT.Dispose, tableListener);
		table.addListener (SWT.KeyDown, tableListener);
		table.addListener (SWT.MouseMove, tableListener);
		table.addListener (SWT.MouseHover, tableListener);
	}

	private void handletreeViewerButtonSelection(SelectionEvent e) {
		StackLayout layout = (StackLayout)treesCompo.getLayout();
		
		if(e.widget instanceof Button){
			Button button = (Button)e.widget;
			
			if(button.getSelection())
				layout.topControl = fileViewerComposite;
			else
				layout.topControl = workspaceViewerComposite;
			// StackLayout shows the new topControl only after the composite is laid out again.
			treesCompo.layout();
		}
	}
	
	
	/* *
	 * Drag management
	 * 	 
	 */
	protected void handleMouseMove(Event event) {
		// Acts only while a drag armed by handleMouseDown is under way. The cursor shows a move
		// inside the client area and "no" outside, where releasing cancels the move.
		if(mouseClick){
			cellMove = true;
			Cursor cursor;
			Display display = table.getDisplay(); 
			
			if(isEventInArea(table, event))
				cursor = display.getSystemCursor(SWT.CURSOR_SIZEALL);
			else
				cursor = display.getSystemCursor(SWT.CURSOR_NO);
			
			table.setCursor(cursor);
				
		}
	}

	protected void handleMouseUp(Event event) {
		// The click always ends here; the rest runs only if the mouse moved after the mouse-down.
		mouseClick = false;
		
		if(cellMove){
			cellMove = false;
			Cursor cursor;
			Display display = table.getDisplay(); 
			cursor = display.getSystemCursor(SWT.CURSOR_ARROW);
			table.setCursor(cursor);
			
			if(isEventInArea(table, event)){
				// Copier
				int[] origineIndex = getCurrentCell();
				// Coller
				int[] newIndex = findCellIndexFromEvent(event);
				// Released inside the table but on no cell, for example below the last row or
				// right of the last column: the target is column NB_COLUMN, the empty trailing
				// column that redrawTable always keeps, so the name starts a new series.
				if(newIndex == null)
					newIndex = new int[] {getNbColumn(), -1};
				
				// Nothing happens when released in the same column. The copy runs before the
				// removal, so removeScenario still finds the name in the matrix and keeps its
				// path. Example: moving "a" in [[a],[b]] to column 2 gives [[a],[b,a]], then
				// [[b,a]].
				if(copyToColumn(origineIndex, newIndex)){
					// Effacer
					removeScenario(origineIndex[HINDEX], getCellText(origineIndex));
//					  doit être mis avant car getCellText() n'est pas fonctionnel après (l'item est détruit)
					redrawTable();
					scenarioParent.updateLaunchConfigurationDialog();
				}
			}
		}
	}
	
	/**
	 * Nouvelle colonne [1..]
	 * 
	 */
	private void newColumn() {
		// NB_COLUMN is raised first so that it equals the new column's table index; the header is
		// the message text followed by that number.
		setNbColumn(NB_COLUMN + 1);
		TableColumn column = new TableColumn(table, SWT.LEFT);
		column.setText(Messages.ASimScenarioTab_Serie + getNbColumn()); 
		column.setWidth(150);
		
		setBackgroundColumn(getNbColumn());
	}
	
	
	/**
	 * Affectation automatique de la couleur de fond
	 * @param columnIndex
	 */
	private void setBackgroundColumn(int columnIndex) {
		// Odd series columns are shaded over all NB_LINE rows. For example, columns 1 and 3 are
		// shaded and 2 is plain; hightLightCell restores the same pattern.
		if((columnIndex)%2 != 0){
			for(int i = 0; i< getNbLine(); i++) {
				TableItem item = table.getItem(i);
				item.setBackground(columnIndex, lightShadowColor);
			}
		}
	}
		
	/**
	 * Only a hit on a non-empty cell arms a drag.
	 */
	protected void handleMouseDown(Event event) {
		if(selectCellFromEvent(event))
			mouseClick = true;
	}

	/**
	 * Gestion du drop d'un fichier
	 * @param event
	 */
	protected void handleDropFile(DropTargetEvent event) {
		if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
			// A null index means the drop fell outside every cell, and dropScenario then opens a
			// new series. A header drop gives row -1, and only its column is used.
			int[] dropIndex = findCellIndexFromEvent(event);
			String[] fileArray = (String[])event.data;
			// Only existing files with the tab's extension remain; if none remain, nothing is
			// dropped.
			List<String> fileList = extractFiles(Arrays.asList(fileArray));
			
			final int[] select = new int[1];
			
			if(fileList.size() > 1){
				Menu menu = new Menu(table.getShell(),  SWT.POP_UP);
				MenuItem menuItem1 = new MenuItem(menu, SWT.PUSH);
				menuItem1.setText("All in current serie");
				MenuItem menuItem2 = new MenuItem(menu, SWT.PUSH);
				menuItem2.setText("One by serie");
				Listener listener = new Listener() {
					@Override
					public void handleEvent(Event event) {
						MenuItem item = (MenuItem) event.widget;
						// The chosen item's text sets select: 1 puts all files in one series, 2
						// puts one per series, anything else 0.
						select[0]  = "All in current serie".equals(item.getText()) ? 1 : "One by serie".equals(item.getText()) ? 2 : 0;
					} 
				};
				
				menuItem1.addListener(SWT.Selection, listener);
				menuItem2.addListener(SWT.Selection, listener);
				
				menu.setVisible(true);
				// Attendre le choix de l'utilisateur dans le menu
				Display display = table.getShell().getDisplay();
				// Events keep being dispatched while the menu is open. If it closes with select
				// still 0, no file is dropped.
				while (!menu.isDisposed() && menu.isVisible ()) {
					if (!display.readAndDispatch ()) display.sleep ();
				}
			}else if(fileList.size() == 1){
				dropScenario(dropIndex, fileList.get(0));
			}
			if(select[0] == 1){  // Déposer tout dans la serie actuelle
				// dropScenario returns the index it used, so after a null start every file goes
				// into the same newly opened column.
				for(String file : fileList)
					dropIndex = dropScenario(dropIndex, file);
			}else if(select[0] == 2){ // Déposer une série par scenario 
				for(String file : fileList){
					dropIndex = dropScenario(dropIndex, file);
					// The column moves on after each file. For example, three files dropped on
					// column 2 land in columns 2, 3 and 4, and are appended to series already
					// there.
					dropIndex[HINDEX]++;
				}
			}
		}
	}
	
	/**
	 * Extrait les fichiers de liste de fichiers donnée dont l'extension colle à une chaine (String extension)
	 * 
	 * @param files La liste de fichier à traiter
	 * @return La liste des fichiers traités
	 */
	private List<String> extractFiles(List<String> files) {
		// Output order follows the input, with each directory's entries in File.list order, which
		// is not guaranteed to be sorted; that order decides the rows and series the files get.
		List<String> extracted = new ArrayList<String>();
		for (String fileName : files) {
			File file = new File(fileName);
			if(file.exists()) {
				if (file.isDirectory()) {
					String[] fileArray = file.list();
					List<String> children = new ArrayList<String>();
					for (int i = 0; i < fileArray.length; i++) {
						// Children are joined with the platform's separator, the same separator
						// dropScenario splits on. Directories are searched recursively. Paths that do not
						// exist, and files without the tab's extension, are left out.
						children.add(fileName + File.separator + fileArray[i]);
					}
					extracted.addAll(extractFiles(children));
				} else {
					if (fileName.endsWith(extension)) {
						extracted.add(fileName);
					}
				}
			}
		}
		return extracted;
	}
	

	/**
	 * Dépose un scénario dans la cellule voulue
	 * @param dropIndex
	 * @param filename
	 */
	private int[] dropScenario(int dropIndex[], String filename) {
		// Keep only the last segment of the platform's path, minus its extension. For example,
		// "C:\dir\test.c" on Windows gives "test". This short name is both the cell text and the map key, so
		// two files with the same short name share one map entry.
		String shortname = filename.substring(filename.lastIndexOf(File.separatorChar)+1,filename.length());
		shortname = shortname.substring(0, shortname.lastIndexOf('.'));
		
		// With no target cell, the trailing empty column is used, so the file opens a new series.
		if(dropIndex == null){
			dropIndex = new int[] {getNbColumn(), -1};
		}
		// The series is updated and the table rebuilt; the rebuild adds a new trailing column when
		// this drop opened a series. The path is recorded last, and the index array is returned so
		// that handleDropFile can reuse it.
		addScenario(dropIndex[HINDEX], shortname);
		redrawTable();		
		addScenariosMap(shortname, filename);
		return dropIndex;
	}
	
	/**
	 * Copier une cellule 
	 * @param newIndex
	 * @param origineIndex
	 */
	private boolean copyToColumn(int[] origineIndex, int[] newIndex) {
		boolean done = false;
		// Only the target column matters: the name is appended to the end of that series, whatever
		// the target row. The same column gives false and adds nothing, and the trailing empty
		// column opens a new series through addScenario.
		if(newIndex[HINDEX] != origineIndex[HINDEX]){
			String cellContent = getCellText(origineIndex);
			addScenario(newIndex[HINDEX], cellContent);
			done = true;
		}
		return done;
	}
	
	/**
	 * Menu contextuel
	 * 
	 */
	private void createPopupMenu() {
		// Copy and Cut only record a source position, so they don't refresh the dialog; Paste,
		// Delete and Delete All change the series and then call updateLaunchConfigurationDialog.
		Menu menu = new Menu(table.getShell(), SWT.POP_UP);
		table.setMenu(menu);

		// Copy
		MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(Messages.ASimScenarioTab_Copy);
		menuItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleCopyCell();
			}
		});
		// Cut
		menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(Messages.ASimScenarioTab_Cut);
		menuItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleCutCell();
			}
		});

		// Paste
		menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(Messages.ASimScenarioTab_Paste);
		menuItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handlePasteCell();
				scenarioParent.updateLaunchConfigurationDialog();
			}
		});

		// Delete
		menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(Messages.ASimScenarioTab_Delete);
		menuItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleDeleteCell();
				scenarioParent.updateLaunchConfigurationDialog();
			}
		});

		// Séparator
		menuItem = new MenuItem(menu, SWT.SEPARATOR);

		// Delete All
		menuItem = new MenuItem(menu, SWT.PUSH);
		menuItem.setText(Messages.ASimScenarioTab_Delete_All);
		menuItem.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				handleDeleteAll();
				scenarioParent.updateLaunchConfigurationDialog();
			}
		});
	}

	/**
	 * Retourne le N° de la cellule vide de la [hIndex] colonne
	 * la plus haute à partir de la première ligne.
	 * Il n'y a pas d'action après sur l'état current donc pas de setCurrentIndex(...) 
	 * @param hIndex
	 * @return int
	 */
	protected int getNextEmptyCell(int hIndex) {
		// Search from row 0, whatever the scrolling. Returns -1 when no cell of the column is empty.
		int vIndex = 0;
		// Cellule vide la plus haute
		while(vIndex < table.getItemCount()) {
			String str = getCellText(new int[]{hIndex, vIndex});
			if(str.isEmpty())
				return vIndex;
			vIndex++;
		}
		return -1;
	}
	
	
	
	protected void handlePasteCell() {
		// The target column is taken from the current cell.
		int[] currentIndex = getCurrentCell();
		// Nothing to paste before a Copy or Cut.
		if(sourceCutCopyIndex[VINDEX] != -1 && copyToColumn(sourceCutCopyIndex, currentIndex)){
			// Effacer la cellule source pour une commande Couper 
			if(cutCommand){
				// For Cut, the source is removed after the copy and then reset, so a second paste
				// adds nothing. A Copy source stays, so each later paste appends the name again to
				// the current column.
				removeScenario(sourceCutCopyIndex[HINDEX], getCellText(sourceCutCopyIndex));
				sourceCutCopyIndex[VINDEX] = -1;
				sourceCutCopyIndex[HINDEX] = -1;
				cutCommand = false;
			}
			redrawTable();
		}
	}
	
	protected void handleCutCell() {
		sourceCutCopyIndex = getCurrentCell();
		cutCommand = true;
	}

	protected void handleCopyCell() {
		sourceCutCopyIndex = getCurrentCell();
		cutCommand = false;
	}
	
	private void handleDeleteCell() {
		int[] selectionIndex = getCurrentCell();
		// No current cell, or its entry was already deleted: nothing to delete.
		if(selectionIndex[VINDEX] == -1 || getCellText(selectionIndex).isEmpty())
			return;
		/*
		 *  Doit être mis avant car getCellText() n'est pas fonctionnel après (l'item est détruit).
		 */
		removeScenario(selectionIndex[HINDEX], getCellText(selectionIndex));		
		redrawTable();		
	}

	private void handleDeleteAll() {
		/*
		 * Delete All
		 */
		scenarios.clear();
		scenariosMap.clear();
		redrawTable();
	}

	 
	/*
	 * Fonctions
	 */
	/**
	 * Obtenir l'index de la cellule courrante [HINDEX, VINDEX]
	 * @return
	 */
	private int[] getCurrentCell() {
		// A new array is returned, so a caller that stores or changes it, such as handlePasteCell
		// resetting a Cut source, leaves the current cell intact.
		int vIndex = currentIndex[VINDEX];
		int hIndex = currentIndex[HINDEX]; 
		return new int[] {hIndex,vIndex};
	}

	/**
	 * Obtenir le contenu d'une cellule à partir de son index 
	 * @param selectionIndex
	 * @return
	 */		
	private String getCellText(int[] selectionIndex) {
		// The row must lie within 0 to item count - 1, because Table.getItem throws
		// IllegalArgumentException otherwise. Callers filter out row -1 first.
		int hIndex = selectionIndex[HINDEX];
		int vIndex = selectionIndex[VINDEX];
		TableItem item = table.getItem(vIndex);
		return item.getText(hIndex); 
	}
	
	/**
	 * Ecrire dans une cellule spécifiée par son index
	 * @param selectionIndex
	 * @param str
	 */		
	private void setCellText(int[] selectionIndex, String str) {
		int hIndex = selectionIndex[HINDEX];
		int vIndex = selectionIndex[VINDEX];
		TableItem item = table.getItem(vIndex);
		item.setText(hIndex, str); 
	}

	/**
	 * Event coordinates are relative to the table, like its client area.
	 */
	private boolean isEventInArea(Composite parent, Event event) {
		Rectangle clientArea = parent.getClientArea();
		Point pt = new Point(event.x, event.y);
		if(clientArea.contains(pt)) 
			return true;
		else
			return false;
	}
	
	/**
	 * Scans rows from the top visible one and tests columns 0 to NB_COLUMN in each, returning the
	 * first cell containing the point. On the top visible row, the strip above the row counts as
	 * that column's header and gives row -1. The scan returns null at the first row with no cell
	 * in the client area, which means the point lies below the visible rows.
	 */
	private int[] findCellIndexFromEvent(Event event) {
		Rectangle clientArea = table.getClientArea();
		Point pt = new Point(event.x, event.y);
		
		int vIndex = table.getTopIndex();
		// Ligne
		while(vIndex < table.getItemCount()) {
			boolean visible = false;
			//Colonne
			TableItem item = table.getItem(vIndex);
			for (int hIndex=0;hIndex <= getNbColumn(); hIndex++) {
				Rectangle rect = item.getBounds(hIndex);
				if (vIndex == table.getTopIndex()){   
					Rectangle headerColumnRect = new Rectangle(rect.x, 0, rect.width, rect.y);
					if (headerColumnRect.contains(pt))
						return new int[] {hIndex, -1};
				}

				if (rect.contains(pt)) {
					return new int[] {hIndex, vIndex};
				}
				if (!visible && rect.intersects(clientArea)) {
					visible = true;
				}
			}
			if (!visible) 
				return null;
			vIndex++;
		}
				
		return null;
	}

	/**
	 * Drop events carry display coordinates, so the point is first shifted into table coordinates;
	 * the scan is then the same as in the mouse-event version.
	 */
	private int[] findCellIndexFromEvent(DropTargetEvent event) {
		Rectangle clientArea = table.getClientArea();
		Point pt = new Point(event.x, event.y);
		
		int vIndex = table.getTopIndex();
		pt.x -= table.toDisplay(1,1).x;  // Bordure gauche de +1 pixel
		pt.y -= table.toDisplay(1,1).y;  // Bordure supérieure de +1 pixel
		// Ligne
		while(vIndex < table.getItemCount()) {
			boolean visible = false;
			//Colonne
			TableItem item = table.getItem(vIndex);
			for (int hIndex=0;hIndex <= getNbColumn(); hIndex++) {
				Rectangle rect = item.getBounds(hIndex);
				if (vIndex == table.getTopIndex()){   
					Rectangle headerColumnRect = new Rectangle(rect.x, 0, rect.width, rect.y);
					if (headerColumnRect.contains(pt))
						return new int[] {hIndex, -1};
				}

				if (rect.contains(pt)) {
					return new int[] {hIndex, vIndex};
				}
				if (!visible && rect.intersects(clientArea)) {
					visible = true;
				}
			}
			if (!visible) 
				return null;
			vIndex++;
		}
				
		return null;
	}

	
	/**
	 * Same scan as findCellIndexFromEvent without the header test; it returns the containing
	 * cell's rectangle in table coordinates, or null.
	 */
	private Rectangle findCellBoundsFromEvent(Event event) {
		Rectangle clientArea = table.getClientArea();
		Point pt = new Point(event.x, event.y);
		
		int vIndex = table.getTopIndex();
		while(vIndex < table.getItemCount()) {
			boolean visible = false;
			TableItem item = table.getItem(vIndex);
			
			for (int hIndex=0;hIndex <= getNbColumn(); hIndex++) {
				Rectangle rect = item.getBounds(hIndex);
				if (rect.contains(pt)) {
					return rect;
				}
				if (!visible && rect.intersects(clientArea)) {
					visible = true;
				}
			}
			if (!visible) 
				return null;
			vIndex++;
		}
				
		return null;
	}

	public boolean selectCellFromEvent(Event event) {
		boolean canDrag = false;		
		int[] clickedIndex = findCellIndexFromEvent(event);
		// Only a non-empty cell becomes current and can start a drag; the header (row -1) never does.
		if(clickedIndex != null && clickedIndex[VINDEX] != -1 && !(getCellText(clickedIndex).isEmpty())){
			hightLightCell(clickedIndex);
			canDrag = true;
		}
		return canDrag;
	}
	
	protected void hightLightCell(int[] newIndex) {
		int newVIndex = newIndex[VINDEX];
		int newHIndex = newIndex[HINDEX];
		int currentVIndex = currentIndex[VINDEX];
		int currentHIndex = currentIndex[HINDEX];
		// Déselectionner la cellule Courante
		if(currentVIndex != -1 && currentHIndex != -1){
			TableItem item = table.getItem(currentVIndex);
			item.setForeground(currentHIndex, blackColor); 
			// Restores the previous cell to black text on its column's stripe colour, so only one
			// cell ever carries the selection colours.
			if(currentHIndex %2 != 0)
				item.setBackground(currentHIndex, lightShadowColor);
			else
				item.setBackground(currentHIndex, whiteColor);
		}
		// Selectionner la nouvelle cellule
		TableItem item = table.getItem(newVIndex);
		item.setForeground(newHIndex, selectionForgroundColor); 
		item.setBackground(newHIndex, selectionBackgroundColor);
		// Mettre à jour l'index de la cellule courante
		currentIndex[VINDEX] = newVIndex;
		currentIndex[HINDEX] = newHIndex;		
	}


	/*
	 * Getters/Setters
	 */
	private void setNbLine(int i) {
		NB_LINE = i;
	}
	
	private int getNbLine() {
		return NB_LINE;
	}

	private void setNbColumn(int i) {
		NB_COLUMN = i;
	}

	private int getNbColumn() {
		return NB_COLUMN;
	}

	/**
	 * Reuses the existing list if there is one, so holders of the reference see it emptied rather
	 * than replaced.
	 */
	private void newScenarios() {
		if(scenarios == null){
			scenarios = new ArrayList<List<String>>();
		}else{
			scenarios.clear();
		}
		
	}

	private void newScenariosList() {
		if(scenarios != null){
			scenarios.add(new ArrayList<String>());
		}		
	}

	private void deleteScenarioList(int matrixIndex) {
		if(scenarios != null){
			scenarios.remove(matrixIndex);
		}
	}
	
	private void addScenario(int tableIndex, String scenarioName) {
		// Table columns are 1-based and series 0-based. Example: with two series, column 3 gives
		// index 2, equal to the size, so one empty series is appended and receives the name.
		int matrixIndex = tableIndex - 1;
		if(scenarios != null){
			if(scenarios.size() <= matrixIndex)
				newScenariosList();
			List<String> scenarioList = scenarios.get(matrixIndex);
			if(scenarioList != null)
				scenarioList.add(scenarioName);
		}
	}
	
	/**
	 * Removes the first equal name in that series; a series left empty is dropped, and later
	 * series shift one column left on the next redraw. Example: [[a],[b]] minus "a" from column 1
	 * gives [[b]], with "b" now in column 1.
	 */
	private void removeScenario(int tableIndex, String scenarioName) {
		int matrixIndex = tableIndex - 1;
		if(scenarios != null && !scenarios.isEmpty()){
			List<String> scenarioList = scenarios.get(matrixIndex);
			if(scenarioList != null){
				scenarioList.remove(scenarioName);
				/*
				 * Supprimer du Map si le scenario n'est pas utilisé
				 */
				if(!isScenarioInMatrix(scenarioName))
					removeScenarioFromMap(scenarioName);

				/*
				 * Supprimer la ligne dans la table si elle est vide 
				 */
				if(scenarioList.isEmpty())
					deleteScenarioList(matrixIndex);
			}
		}
	}

	private void newScenariosMap() {
		if(scenariosMap == null){
			scenariosMap = new HashMap<String, String>();
		}else{
			scenariosMap.clear();
		}
	}
	
	private void addScenariosMap(String key, String value) {
		if(scenariosMap != null)
			scenariosMap.put(key, value);
	}
	
	private void removeScenarioFromMap(String scenarioName) {
		if(scenariosMap != null)
			scenariosMap.remove(scenarioName);
	}

	/**
	 * Checks every series, so a name that is still used elsewhere keeps its path.
	 */
	private boolean isScenarioInMatrix(String scenarioName) {
		for(List<String> scenarioList : scenarios){
			for(String scenario : scenarioList){
				if(scenarioName.equals(scenario))
					return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns null when the map hasn't been created or the name has no entry.
	 */
	protected String getScenarioPath(String scenario) {
		if(scenariosMap != null)
			return scenariosMap.get(scenario);
		return null;
	}


	/*
	 *  Matrice des paramètres du Scenario
	 */	
	protected String getScenarioMatrix() {
		/*
		 *  Format d'affichage de la matrice des scenario 
		 */	
		String scenarioMatrix = new String();
		boolean first = true;
		// Example: [[a, b], [c]] gives "{{a, b}, {c}}", and no series gives "{}".
		scenarioMatrix = scenarioMatrix.concat("{");  // Toutes Scenario 
		
		for(Iterator<List<String>> iteratorScenarios = scenarios.iterator(); iteratorScenarios.hasNext() ;){
			List<String> scenarioList = iteratorScenarios.next();   // Une ligne donnée
			
			// Braces and separators are written only for non-empty series, so an empty list adds
			// neither "{}" nor an extra ", ".
			if(!scenarioList.isEmpty()){
				if(!first)
					scenarioMatrix = scenarioMatrix.concat(", ");
				else
					first = false;
				scenarioMatrix = scenarioMatrix.concat("{");
			}

			for(Iterator<String> iteratorScenario = scenarioList.iterator(); iteratorScenario.hasNext() ;){
				String scenario = iteratorScenario.next();
				scenarioMatrix = scenarioMatrix.concat(scenario);
				if(iteratorScenario.hasNext())
					scenarioMatrix = scenarioMatrix.concat(", ");
			}
			
			if(!scenarioList.isEmpty())
				scenarioMatrix = scenarioMatrix.concat("}");
		}
		
		scenarioMatrix = scenarioMatrix.concat("}");

		return scenarioMatrix;
	}
	
	
	protected void setScenarioMatrix(String scenarioMatrix) {
		int i;
		
		newScenarios();
	
		// Splits on "{{", "},{" and "}}" with any surrounding spaces. Example: "{{a, b}, {c}}"
		// gives "", "a, b", "c", where element 0 is the text before the first "{{" and is skipped.
		// "{}" matches none of these, so it yields one element and no series.
		String[] scenarioListRegex = scenarioMatrix.split("\\s*(\\{\\s*\\{|\\}\\s*,\\s*\\{|\\}\\s*\\})\\s*");
			
		for(i=1; i<scenarioListRegex.length ;i++){
			// The series is appended first, so addScenario(i, ...) finds list i-1 present; i works
			// as the table column.
			scenarios.add(new ArrayList<String>());
			String scenarioList = scenarioListRegex[i];
			
			// Names are split on commas with surrounding spaces dropped.
			String[] scenarioRegex = scenarioList.split("\\s*(,)\\s*");
				
			for(int j=0; j<scenarioRegex.length ;j++){
				String scenario = scenarioRegex[j];
				addScenario(i, scenario);
			}
		}
		redrawTable();
	}


	/*
	 *  Dictionary du Scenario
	 */	
	protected String getScenariosMap() {

		/*
		 *  Format d'affichage du dictionary des scenario 
		 */	
		String scenarioMap = new String();
	
		// Writes "key>path;" for each entry, with the path converted by convertToPortablePath;
		// order follows HashMap iteration, which is unspecified. An empty map gives "".
		for(String key : scenariosMap.keySet()){
			String simplifyPath = FileManagement.eINSTANCE.convertToPortablePath(scenariosMap.get(key));
			scenarioMap = scenarioMap + key + ">" + simplifyPath +";";
		}
			
		return scenarioMap;
	}
	
	
	protected void setScenariosMap(String scenarioMapArray) {
		// The map is reset first, so null or empty input leaves an empty map.
		newScenariosMap();
		
		if(scenarioMapArray == null || scenarioMapArray.isEmpty())
			return;
		
		String[] scenarioMapArrayRegex = scenarioMapArray.split("\\s*(;)\\s*");
			
		for(int i=0; i<scenarioMapArrayRegex.length ;i++){
			String scenarioMap = scenarioMapArrayRegex[i];
			
			// Example: "test > /p/test.c; b>/q/b.c" gives keys "test" and "b", with the values
			// stored exactly as read. An entry without '>' has no second element, so reading it
			// throws ArrayIndexOutOfBoundsException.
			String[] scenarioRegex = scenarioMap.split("\\s*(>)\\s*");
				
			String key = scenarioRegex[0];
			String value = scenarioRegex[1];
			addScenariosMap(key, value);
		}
	}
	
	
	private void redrawTable() {
		if( !initDone   ){
			// Built once: a zero-width, fixed column 0 sits in front of the series, and NB_LINE
			// rows are added. Later calls only blank the text of columns 1 to NB_COLUMN, so rows
			// are never removed.
			TableColumn column0 = new TableColumn(table, SWT.NONE);
			column0.setResizable(false);
			column0.setWidth(0);
			for(int i = 0; i< getNbLine(); i++) {
				new TableItem(table, SWT.NONE);
			}
			initDone = true;
		}else{
			// Mode de drag  effacer le contenu 
			for(int i = 0; i< getNbLine(); i++) {
				for(int j = 1; j<=getNbColumn(); j++){
					table.getItem(i).setText(j, "");
				}
			}
		}
		for (int i = 0; i < scenarios.size(); i++) {
			List<String> scenarioList = scenarios.get(i);
			// Column i+1 is created when missing, for series i.
			if (i+1 >= table.getColumns().length)
				newColumn();

			for (int j = 0; j < scenarioList.size(); j++) {
				String scenario = scenarioList.get(j);
				int[] cellIndex = new int[] { i+1, j };
				writeColumn(cellIndex, scenario);
			}
		}
		
		// Keeps exactly one empty trailing column after the series: with 2 series this needs 4
		// columns (hidden, 1, 2 and empty 3). handleMouseUp and dropScenario target that column to
		// open a new series.
		while(scenarios.size()+2 > table.getColumnCount())
			newColumn();
			
		// Effacer l'exces de colonnes
		TableColumn column; 
		// Surplus columns are disposed from the right, with NB_COLUMN lowered each time to stay
		// equal to the column count - 1. Example: after 3 series drop to 2, column 4 goes.
		for(int i = table.getColumnCount()-1 ; i > scenarios.size()+1; i--){
			column = table.getColumn(i);
			setNbColumn(getNbColumn() - 1);
			column.dispose();
		}
	}
	
	private void writeColumn(int[] newIndex, String cellContent) {		
		// The given row is replaced by the first empty row found in this column, or by a new last
		// row when the column is full.
		newIndex[VINDEX] = getNextEmptyCell(newIndex[HINDEX]);
		if(newIndex[VINDEX] == -1) {
			new TableItem(table, SWT.NONE);
			// The appended item is the last row, and its index equals the old NB_LINE because the
			// row count and NB_LINE are kept equal.
			newIndex[VINDEX] = getNbLine();
			setNbLine(getNbLine() + 1);
		}
		// Rentrer la premiere cellule trouvée vide  
		setCellText(newIndex, cellContent);
	}
	
	/**
	 * Permet de retourner si la configuration est valide ou non.
	 * De plus retourne une chaîne de caractéres exprimant l'erreur.
	 * @param config la configuration à tester
	 * @return vide si valide, la chaîne de caractères contenant l'erreur sinon
	 */
	public String isValid(ILaunchConfiguration config) {
		// Adds one line for each mapped path with no file, so "" means every path exists or the
		// map is empty.
		StringBuilder sb = new StringBuilder();
		for (String scen : this.scenariosMap.values()) {
			if (!new File(scen).exists()) {
				sb.append("TestCase \"" + scen + "\" does not exist\n");
			}
		}

		return sb.toString();
	}
	
}
