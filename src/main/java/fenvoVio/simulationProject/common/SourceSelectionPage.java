package fenvoVio.simulationProject.common;

import common.SourceSelectionComposite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import launchConfigurations.tabGroup.Messages;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

/**
 * Page picking C sources and include directories; it is complete once a source is chosen or the
 * no-source box is ticked.
 */
public class SourceSelectionPage extends WizardPage {
	// The source selection composite of this page
	public SourceSelectionComposite sourceSelectionComposite;
	protected List<String> sourceList; // the initial source list
	// provided by the selection context
	protected List<String> includeList; // the initial include list
	// provided by the selection context
	// should the source selection be deactivated
	private Button noSourceButton;
	// Storage of the MementoFileViewer objects (defined below), per page class
	public static Map<Class<?>, Object> classData = new WeakHashMap<Class<?>, Object>();

	/**
	 * Stored data is keyed by the concrete page class, so each subclass keeps its own viewer
	 * state. The key is weak, so an unloaded class drops its entry. Returns null when nothing is
	 * stored, and the unchecked cast means the caller must expect the stored type.
	 */
	protected <E> E getClassData() {
		@SuppressWarnings("unchecked")
		E object = (E) classData.get(getClass());
		return object;
	}

	protected void setClassData(Object data) {
		classData.put(getClass(), data);
	}

	public SourceSelectionPage(String pageName) {
		super(pageName);
	}

	@Override
	public void dispose() {
		// Viewer state is saved before the composite is disposed, because it can no longer be read
		// afterwards.
		setClassData(new MementoFileViewer(sourceSelectionComposite.fileViewer
				.getExpandedElements(), sourceSelectionComposite.fileViewer
				.getSelection()));
		sourceSelectionComposite.dispose();
		super.dispose();
	}

	@Override
	public void createControl(Composite parent) {

		// create top level group
		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);

		PlatformUI
				.getWorkbench()
				.getHelpSystem()
				.setHelp(getControl(),
						"com.calveria.ab.asim.ui.asimconfiguration");

		// set up the topLevel Layout
		GridLayout topLayout = new GridLayout();
		comp.setLayout(topLayout);

		// create the no source selection button
		noSourceButton = new Button(comp, SWT.CHECK);
		noSourceButton
				.setText("No source selection (selection will be done later)");
		noSourceButton.setSelection(false);
		noSourceButton.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				handleNoSourceSelection(e);
			}

		});

		// instantiate source selection composite
		sourceSelectionComposite = new SourceSelectionComposite(this, null,
				true, true, 2);
		sourceSelectionComposite
				.setHowToSelectInformation(Messages.ASimScenarioTab_HowToSelectSource);
		sourceSelectionComposite.setGroupText("Sources and Includes");

		// defines filters for source selection
		sourceSelectionComposite
				.getTableDesc(0)
				.setTitle("Source paths");
		sourceSelectionComposite
				.getTableDesc(0)
				.setFileImagePath(Messages.ASimWizard_CFileImagePath);
		sourceSelectionComposite
				.getTableDesc(0)
				.setFolderImagePath(Messages.ASimWizard_CFolderImagePath);
		// Table 0 accepts C and C++ extensions; upper-case variants are listed separately.
		ArrayList<String> validExtensions = new ArrayList<String>();
		validExtensions.add("c");
		validExtensions.add("C");
		validExtensions.add("cpp");
		validExtensions.add("cxx");
		validExtensions.add("cc");
		sourceSelectionComposite
				.getTableDesc(0)
				.setValidExtensions(validExtensions);

		// defines filters for include selection
		sourceSelectionComposite
				.getTableDesc(1)
				.setTitle("Include directories");
		sourceSelectionComposite
				.getTableDesc(1)
				.setFileImagePath(Messages.ASimWizard_HFileImagePath);
		sourceSelectionComposite
				.getTableDesc(1)
				.setFolderImagePath(Messages.ASimWizard_HFolderImagePath);
		validExtensions = new ArrayList<String>();
		validExtensions.add("h");
		validExtensions.add("H");
		sourceSelectionComposite
				.getTableDesc(1)
				.setValidExtensions(validExtensions);

		// Table settings are made before the group is created, and the viewer restore below uses
		// fileViewer, so it comes after this call.
		sourceSelectionComposite.createSourceGroup(comp, 1);

		// restore the composite expanded elements and selection from stored data
		MementoFileViewer mementoFileViewer = getClassData();
		if (mementoFileViewer != null) {
			Object[] expandedElements = mementoFileViewer.getExpandedElements();
			// A missing or empty array is not applied, so the viewer keeps its default expansion.
			if (expandedElements != null && expandedElements.length != 0) {
				sourceSelectionComposite.fileViewer
						.setExpandedElements(expandedElements);
			}
			ISelection sel = mementoFileViewer.getSelection();
			// A null selection is skipped and leaves the viewer unselected.
			if (sel != null) {
				sourceSelectionComposite.fileViewer.setSelection(sel);
			}
		}

		// set the source list and the include list with the initial list
		sourceSelectionComposite
				.getTableDesc(0)
				.setSourceList(sourceList);
		// The initial lists stay null unless the setters ran before createControl.
		sourceSelectionComposite
				.getTableDesc(1)
				.setSourceList(includeList);

	}

	protected void handleNoSourceSelection(SelectionEvent e) {
		// Ticking the box disables the composite; validate then recomputes completion.
		sourceSelectionComposite.setEnabled(!noSourceButton.getSelection());
		validate();
	}

	/**
	 * Called when a list changes so page completion follows the new content.
	 */
	public void manageChangeList() {
		validate();
	}

	public void setInitialSourceList(List<String> sourceList) {
		this.sourceList = sourceList;
	}

	public void setInitialIncludeList(List<String> includeList) {
		this.includeList = includeList;
	}

	protected void validate() {
		// Only the source table must be non-empty; the include table may stay empty.
		setPageComplete(noSourceButton.getSelection()
				|| (!sourceSelectionComposite.getTableDesc(
						0)
						.getSourceList().isEmpty()));
	}

	/**
	 * Class used for the storage of the file viewer contents (Expanded elements
	 * and selected items), to restore the viewer state between two selections.
	 */
	public static class MementoFileViewer {
		private ISelection selection; // the selection of the viewer
		private Object[] expandedElements; // the expanded elements of the
		// viewer

		/**
		 * Constructor
		 * 
		 * @param expandedElements
		 *            the expanded elements of the viewer
		 * @param selection
		 *            the selection of the viewer
		 */
		public MementoFileViewer(Object[] expandedElements, ISelection selection) {
			this.selection = selection;
			this.expandedElements = expandedElements;
		}

		/**
		 * Accessor for selection
		 * 
		 * @return The selection stored in this instance of MementoFileViewer
		 */
		public ISelection getSelection() {
			return selection;
		}

		/**
		 * Accessor for expandedElements
		 * 
		 * @return The expanded elements stored in this instance of
		 *         MementoFileViewer
		 */
		public Object[] getExpandedElements() {
			return expandedElements;
		}
	}
}
