/*
 * An Eclipse view that shows simulation test results as a tree of suites and cases, with a header
 * of run, warning, error and failure counters and a coloured result bar. createPartControl loads
 * colours and images, builds the header and the tree viewer, then creates and attaches the
 * actions. Callers reset the view with eraseAllTestSuite or invalidateOldResults and fill it with
 * addTestSuiteToTree and addTestCaseToTree. Those calls update the shared TestDescription
 * counters, the global result and a pending bar colour. refreshTree then pushes all of this to the
 * widgets on the display thread, so the tree methods need createPartControl to have run first.
 */
package elnonex.view.common;

import elnonex.fileManager.common.FileManager;
import elnonex.imageManager.common.ImageManager;
import elnonex.simulationAnalyser.common.SimulationAnalyser;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.common.PlatformLogUtil;

import core.common.SimulateTarget;
import core.common.asimDocumentGeneration.ASimDocumentationGenerator;
import core.common.asimDocumentGeneration.TestDescription;
import core.common.asimDocumentGeneration.TestDescription.AbstractTest;
import core.common.asimDocumentGeneration.TestDescription.TestState;
import core.common.asimDocumentGeneration.TestDescription.TestSuite;
import core.common.asimDocumentGeneration.TestDescription.TestSuite.TestCase;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.ViewPart;

public class ElnoNex extends ViewPart  {

	/**
	 * Holds the counters and the global result that the header and title icon show. It is created
	 * in initView, cleared by eraseAllTestSuite and handed to the documentation generator.
	 */
	private TestDescription testDescription;
	/**
	 * Set through setProject and cleared by eraseAllTestSuite; the documentation action refuses to
	 * run while it is null.
	 */
	IProject project;
	
	/**
	 * Node states, ranked by severity in addTestCaseToTree: INIT and EMPTY lowest, then OK,
	 * WARNING, ERROR and FAILURE. A parent is only raised along that order, except that FAILURE
	 * always overwrites.
	 */
	public enum State {
		INIT,
		OK,
		WARNING,
		ERROR,
		FAILURE,
		EMPTY
	};
	
	private FileManager fileManager = new FileManager(this);
	public SimulationAnalyser simulationAnalyser = new SimulationAnalyser(this);
	
	
	@Override
	public void dispose() {
		// Colors and images made in initView are released here, before the part itself is disposed.
		fGreenColor.dispose();
		fRedColor.dispose();
		fGreyColor.dispose();
		ImageManager.eINSTANCE.unloadImages();
		super.dispose();
	}

	
	/**
	 * @see ViewPart#createPartControl
	 * 
	 */
	public void createPartControl(Composite parent) {
		// Runs first because createHeader reads ImageManager images and testDescription counts
		// through the set...Text methods.
		initView(parent);
		// Must be assigned before createHeader, because setRunText and the other counter setters
		// call globalView.isDisposed().
		globalView = parent;
		GridLayout parentLayout = new GridLayout(1, true);
		parentLayout.marginHeight = 0;
		parentLayout.marginWidth = 0;
		parentLayout.verticalSpacing = 10;
		parent.setLayout(parentLayout);
		createHeader(parent);
		createTreeResult(parent);
		// The actions must exist before hookContextMenu and contributeToActionBars add them to
		// menus and the toolbar.
		makeActions();
		hookContextMenu();
		hookDoubleClickAction();
		contributeToActionBars();
	}



	/*
	 * Initialisation
	 */
	private void initView(Composite parent) {
		Display display = parent.getDisplay();

		// Green marks an all-OK run, red any warning, error or failure, grey invalidated results;
		// all three are released in dispose.
		fGreenColor = new Color(display, new RGB(95, 191, 95));
		fRedColor = new Color(display, new RGB(159, 63, 63));
		fGreyColor = new Color(display, new RGB(120, 120, 120));
		ImageManager.eINSTANCE.loadImages();
		testDescription = new TestDescription();
	}

	/*
	 * Resume + Result bar
	 */
	private Label fRunLabel;
	private Label fWarningLabel;
	private Label fErrorLabel;
	private Label fFailureLabel;

	private Color fGreenColor;
	private Color fRedColor;
	private Color fGreyColor;

	/**
	 * A disabled, read-only text field used only as a coloured bar; refreshTree sets its
	 * background from colorBar.
	 */
	private Text fResultBar;


	/**
	 * Toolbar filter flags, read by ViewContentProvider.getChildren each time the viewer asks for
	 * children.
	 */
	private boolean failureOnly = false;
	private boolean warningOnly = false;

	private void createHeader(Composite parent) {
		Composite headerComposite = new Composite(parent, SWT.FILL);
		headerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		GridLayout headerLayout = new GridLayout();
		headerLayout.numColumns = 1;
		headerLayout.horizontalSpacing = 20;
		headerLayout.marginHeight = 0;
		headerLayout.marginWidth = 5;
		headerComposite.setLayout(headerLayout);
		
		createResume(headerComposite);
		
		fResultBar = new Text(headerComposite, SWT.BORDER);
		fResultBar.setEnabled(false);
		fResultBar.setEditable(false);
		fResultBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}


	/*
	 * Tree result
	 */
	private TreeViewer viewer;
	private DrillDownAdapter drillDownAdapter;
	
	private Action openTestInLog; 
	private Action openTestInScenario;
	private Action terminate;
	private Action warning;
	private Action failureAndError;
	private Action generateDocumentation;
	private Action openTestSuite;
	private Action doubleClickAction;
	
	private ViewContentProvider viewContentProvider;
	
	private void createTreeResult(Composite parent) {
		// SWT.SINGLE keeps selection to one node, which is what the context menu and file actions
		// read through the first element.
		viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		drillDownAdapter = new DrillDownAdapter(viewer);
		
		viewContentProvider = new ViewContentProvider();
		viewer.setContentProvider(viewContentProvider);
		viewer.setLabelProvider(new ViewLabelProvider());
		
		viewer.setSorter(new NameSorter());
		// The view site is the input object; getElements recognises it and creates invisibleRoot
		// on first use, so the tree methods work only after this point.
		viewer.setInput(getViewSite());
		viewer.getTree().setLayoutData(new GridData(GridData.FILL_BOTH));
		// Removing the sorter after the input is set means later refreshes show children in the
		// order they were added.
		viewer.setSorter(null);
	}

	/*
	 * Resume and summary
	 */
	private void createResume(Composite parent) {
		Composite resumeComposite = new Composite(parent, SWT.FILL);
		resumeComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		RowLayout resumeLayout= new RowLayout(SWT.HORIZONTAL);
		resumeLayout.justify = true;
		resumeLayout.marginHeight = 3;
		resumeLayout.marginWidth = 3;
		resumeComposite.setLayout(resumeLayout);
		Composite runComposite = new Composite(resumeComposite, SWT.NONE);
		GridLayout layout= new GridLayout();
		layout.makeColumnsEqualWidth= false;
		layout.numColumns= 3;
		layout.horizontalSpacing = 5;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		runComposite.setLayout(layout);
		Label label= new Label(runComposite, SWT.NONE);
		label.setText("Runs:");
		fRunLabel= new Label(runComposite, SWT.NONE);
		fRunLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		setRunText();

		Composite warningComposite = new Composite(resumeComposite, SWT.NONE);
		layout= new GridLayout();
		layout.numColumns= 3;
		layout.horizontalSpacing = 5;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		warningComposite.setLayout(layout);
		label= new Label(warningComposite, SWT.NONE);
		label.setImage(ImageManager.eINSTANCE.getImage("WarningImage"));
		label= new Label(warningComposite, SWT.NONE);
		label.setText("Warnings:");
		fWarningLabel= new Label(warningComposite, SWT.NONE);
		fWarningLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		setWarningText();
		
		Composite errorComposite = new Composite(resumeComposite, SWT.NONE);
		layout= new GridLayout();
		layout.numColumns= 3;
		layout.horizontalSpacing = 5;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		errorComposite.setLayout(layout);
		label= new Label(errorComposite, SWT.NONE);
		label.setImage(ImageManager.eINSTANCE.getImage("ErrorImage"));
		label= new Label(errorComposite, SWT.NONE);
		label.setText("Errors:");
		fErrorLabel= new Label(errorComposite, SWT.NONE);
		fErrorLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		setErrorText();
		
		Composite failureComposite = new Composite(resumeComposite, SWT.NONE);
		layout= new GridLayout();
		layout.numColumns= 3;
		layout.horizontalSpacing = 5;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		failureComposite.setLayout(layout);
		label= new Label(failureComposite, SWT.NONE);
		label.setImage(ImageManager.eINSTANCE.getImage("FailureImage"));
		label= new Label(failureComposite, SWT.NONE);
		label.setText("Failures:");
		fFailureLabel= new Label(failureComposite, SWT.NONE);
		fFailureLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		setFailureText();
	}

	/**
	 * Returns null while the root does not exist yet; addTestCaseToTree ignores a null suite, so
	 * cases for it are dropped.
	 */
	public TreeObject addTestSuiteToTree(TestSuite testSuite) {
		TreeObject suiteNode = null;
		if (viewContentProvider.invisibleRoot != null) {
			suiteNode = new TreeObject(testSuite, State.INIT);
			viewContentProvider.invisibleRoot.addChild(suiteNode);
			return suiteNode;
		} else {
			return null;
		}
	}
	
	/**
	 * Empties the tree, greys the bar and disables the whole view, but unlike eraseAllTestSuite
	 * keeps the counters, scenario list and project. Nothing is shown until refreshTree runs.
	 */
	public void invalidateOldResults() {
		removeAllParents();
		colorBar = fGreyColor;
		setElapsedTime("");
		globalView.setEnabled(false);
	}
	
	/**
	 * Full reset of tree, counters, scenarios and project. A null colorBar gives the bar its
	 * default background at the next refresh.
	 */
	public void eraseAllTestSuite() {
		removeAllParents();
		colorBar = null;
		setElapsedTime("");
		if (scenarioList == null) {
			scenarioList = new ArrayList<String>();
		} else {
			// clear() empties the same list object stored by setScenariosList, so a list handed in
			// by a caller is emptied as well.
			scenarioList.clear();
		}
		testDescription.clear();
		project = null;
	}

	/**
	 * Pending bar colour, applied only in refreshTree; null leaves the default background.
	 */
	private Color colorBar = null;
	private String elapsedTime = "";
	private List<String> scenarioList;
	
	
	/**
	 * Adds one case node and raises the severity of the suite and of each node above it up to the
	 * invisible root. The rank test reads only the direct suite's state, while every node on the
	 * way up is overwritten. Example: suite in WARNING, case ERROR gives suite ERROR; a later OK
	 * case leaves it ERROR because the suite is no longer EMPTY or INIT.
	 */
	public void addTestCaseToTree(TreeObject testSuite, TestCase testCase) {
		if (testSuite == null) {
			return;
		}
		TestState testState = testCase.getTestState();
		TreeObject caseNode = null;
		if (testState == TestState.EMPTY) {
			caseNode = new TreeObject(testCase, State.EMPTY);
		} else if (testState == TestState.OK) {
			caseNode = new TreeObject(testCase, State.OK);
			if (testSuite.getState() == State.EMPTY || testSuite.getState() == State.INIT) {
				TreeObject subParent = testSuite;
				// The walk stops at the invisible root, so the root's own state is never changed
				// here.
				while (!viewContentProvider.invisibleRoot.equals(subParent)) {
					subParent.setState(State.OK);
					subParent = subParent.getParent();
				}
			}
		} else if (testState == TestState.WARNING) {
			caseNode = new TreeObject(testCase, State.WARNING);
			if (testSuite.getState() == State.EMPTY || testSuite.getState() == State.INIT || testSuite.getState() == State.OK) {
				TreeObject subParent = testSuite;
				while (!viewContentProvider.invisibleRoot.equals(subParent)) {
					subParent.setState(State.WARNING);
					subParent = subParent.getParent();
				}
			}
		} else if (testState == TestState.ERROR) {
			caseNode = new TreeObject(testCase, State.ERROR);
			if (testSuite.getState() == State.EMPTY || testSuite.getState() == State.INIT || testSuite.getState() == State.OK || testSuite.getState() == State.WARNING) {
				TreeObject subParent = testSuite;
				while (subParent != null && !viewContentProvider.invisibleRoot.equals(subParent)) {
					subParent.setState(State.ERROR);
					subParent = subParent.getParent();
				}
			}
		} else if (testState == TestState.FAILURE) {
			caseNode = new TreeObject(testCase, State.FAILURE);
			TreeObject subParent = testSuite;
			while (!viewContentProvider.invisibleRoot.equals(subParent)) {
				subParent.setState(State.FAILURE);
				subParent = subParent.getParent();
			}
		}
		testSuite.addChild(caseNode);
		
		// The first added case moves the global result from INIT to EMPTY so that an OK case can
		// then promote it.
		if (testDescription.getGlobalTestResult() == TestState.INIT) {
			testDescription.setGlobalTestResult(TestState.EMPTY);
		}
		// EMPTY cases appear in the tree but are not counted as runs.
		if (testState != TestState.EMPTY) {
			testDescription.incrementNbTest();
		}
		// OK only promotes from EMPTY. Example: cases OK, WARNING, OK give runs 3, warnings 1,
		// global WARNING and a red bar.
		if (testDescription.getGlobalTestResult() == TestState.EMPTY && testState == TestState.OK) {
			colorBar = fGreenColor;
			testDescription.setGlobalTestResult(TestState.OK);
		}
		if (testState == TestState.WARNING) {
			testDescription.incrementNbWarning();
			// A warning never lowers an ERROR or FAILURE global result, but still counts toward
			// the warning total.
			if (testDescription.getGlobalTestResult() != TestState.ERROR && testDescription.getGlobalTestResult() != TestState.FAILURE) {
				testDescription.setGlobalTestResult(TestState.WARNING);
				colorBar = fRedColor;
			}
		}
		if (testState == TestState.ERROR) {
			testDescription.incrementNbError();
			if (testDescription.getGlobalTestResult() != TestState.FAILURE) {
				testDescription.setGlobalTestResult(TestState.ERROR);
				colorBar = fRedColor;
			}
		}
		// FAILURE is the top rank, so it is set with no check of the current global result.
		if (testState == TestState.FAILURE) {
			testDescription.incrementNbFailure();
			testDescription.setGlobalTestResult(TestState.FAILURE);
			colorBar = fRedColor;
		}
	}

	/**
	 * Can be called from any thread: syncExec runs the update on the display thread and blocks the
	 * caller until it finishes. It returns without effect when the display or the view is gone.
	 */
	public void refreshTree() {
		Display display = Activator.getDefault().getWorkbench().getDisplay();
		if (display == null || display.isDisposed()) return;
		display.syncExec(new Runnable() {
			public void run() {
				if (!globalView.isDisposed()) {
					setColorBar(colorBar);
					setRunText();
					setWarningText();
					setErrorText();
					setFailureText();
					setContentDescription(elapsedTime);
					// While an analysis runs, each refresh advances the animated title icon by one
					// frame.
					setTitleImage();
					viewer.refresh();
					globalView.update();
				}
			}
		});	
	}
	
	/**
	 * removeChildren also resets the root's state to INIT.
	 */
	private void removeAllParents() {
		if (viewContentProvider.invisibleRoot != null) {
			viewContentProvider.invisibleRoot.removeChildren();
		}
	}

	/**
	 * A null colour restores the widget's default background.
	 */
	private void setColorBar(Color color) {
		if (!fResultBar.isDisposed()){
			fResultBar.setBackground(color);
		}
	}
	
	/**
	 * Besides setting the text, it re-lays out globalView with all descendants, since a count
	 * label may need more width, for example going from 9 to 10.
	 */
	private void setRunText() {
		if (!fRunLabel.isDisposed()){
			fRunLabel.setText(testDescription.getNbTest().toString());
		}
		if (!globalView.isDisposed()){
			globalView.layout(true,true);
		}
	}
	
	protected void setWarningText() {
		if (!fWarningLabel.isDisposed()){
			fWarningLabel.setText(testDescription.getNbWarning().toString());
		}
		if (!globalView.isDisposed()){
			globalView.layout();
		}
	}

	protected void setErrorText() {
		if (!fErrorLabel.isDisposed()){
			fErrorLabel.setText(testDescription.getNbError().toString());
		}
		if (!globalView.isDisposed()){
			globalView.layout();
		}
	}
	
	protected void setFailureText() {
		if (!fFailureLabel.isDisposed()){
			fFailureLabel.setText(testDescription.getNbFailure().toString());
		}
		if (!globalView.isDisposed()){
			globalView.layout();
		}
	}


	/**
	 * Tree node wrapping one test, either a suite or a case, with a parent link set by addChild
	 * and a state that drives its icon. Nodes with no test are the invisible root and the EMPTY
	 * placeholders.
	 */
	public class TreeObject implements IAdaptable {
		private AbstractTest test;
		private TreeObject parent;
		private ArrayList<TreeObject> children;
		private State state;
		
		/**
		 * Used for the invisible root and for the placeholder returned by getChildren.
		 */
		public TreeObject(State state) {
			this.state = state;
			children = new ArrayList<TreeObject>();
		}
		
		public TreeObject(AbstractTest test, State state) {
			this.test = test;
			this.state = state;
			children = new ArrayList<TreeObject>();
		}
		
		/**
		 * Returns 0 for suites and test-less nodes; only cases carry a log line.
		 */
		public int getLineNumber() {
			if (test instanceof TestSuite.TestCase) {
				return ((TestSuite.TestCase)test).getLog().getLine();
			}
			return 0;
		}
		
		/**
		 * Returns null for anything but a case; fillContextMenu uses that null to hide the
		 * scenario action.
		 */
		public TestCase.Scenario getScenario() {
			if (test instanceof TestSuite.TestCase) {
				return ((TestSuite.TestCase)test).getScenario();
			}
			return null;
		}
		
		/**
		 * INIT and EMPTY share the neutral icon; a node with no test gets no icon.
		 */
		public Image getImage() {
			if (test instanceof TestSuite) {
				switch (state) {
				case INIT :
				case EMPTY : return ImageManager.eINSTANCE.getImage("TSuiteImage");
				case OK : return ImageManager.eINSTANCE.getImage("TSuiteOkImage");
				case WARNING : return ImageManager.eINSTANCE.getImage("TSuiteWarningImage");
				case ERROR : return ImageManager.eINSTANCE.getImage("TSuiteErrorImage");
				case FAILURE : return ImageManager.eINSTANCE.getImage("TSuiteFailureImage");
				}
			} else if (test instanceof TestCase){
				switch (state) {
				case INIT :
				case EMPTY : return ImageManager.eINSTANCE.getImage("TestImage");
				case OK : return ImageManager.eINSTANCE.getImage("TestOkImage");
				case WARNING : return ImageManager.eINSTANCE.getImage("TestWarningImage");
				case ERROR : return ImageManager.eINSTANCE.getImage("TestErrorImage");
				case FAILURE : return ImageManager.eINSTANCE.getImage("TestFailureImage");
				}
			}
			return null;
		}
		
		public void setParent(TreeObject parent) {
			this.parent = parent;
		}
		public TreeObject getParent() {
			return parent;
		}
		/**
		 * A suite with no children yields a new EMPTY placeholder on every call; it is not stored,
		 * has no parent and ignores the filter. Otherwise children whose state is in the list are
		 * kept, so the list [WARNING] on cases OK, WARNING, ERROR returns one node.
		 */
		public TreeObject[] getChildren(List<State> states) {
			if (test instanceof TestSuite && children.isEmpty()) {
				return new TreeObject[] {new TreeObject(State.EMPTY)};
			}
			if (states == null || states.isEmpty()) {
				return children.toArray(new TreeObject[children.size()]);
			} else {
				List<TreeObject> filteredChildren = new ArrayList<TreeObject>();
				for (TreeObject child : children) {
					if (states.contains(child.state)) {
						filteredChildren.add(child);
					}
				}
				return filteredChildren.toArray(new TreeObject[filteredChildren.size()]);
			}
		}
		public void addChild(TreeObject child) {
			children.add(child);
			child.setParent(this);
		}
		/**
		 * Counts only real children and ignores the filter, so an empty suite shows no expander,
		 * and a filtered-out branch still shows one.
		 */
		public boolean hasChildren() {
			if (children.size() > 0)
				return true;
			return false;
		}
		/**
		 * Detaches only direct children; grandchildren keep their links. The node's own state goes
		 * back to INIT.
		 */
		public void removeChildren() {
			for (int i = 0; i < children.size(); i++) {
				TreeObject child = children.get(i);
				child.setParent(null);
			}
			children.clear();
			state = State.INIT;
		}
		public State getState() {
			return state;
		}
		public void setState(State state) {
			this.state = state;
		}
		
		public String toString() {
			return getName();
		}
		
		public String getLogPath(){
			if (test instanceof TestSuite) {
				return ((TestSuite)test).getLogPath();
			} else {
				return null;
			}
		}
		
		/**
		 * Suites show their log name. An OK or ERROR case shows its timestamp and then either its
		 * comment or a composed check line. For example, timestamp 2.0, data speed, current 10,
		 * kind ==, expected 10 gives "2.0 Check speed Current: 10 == Expected: 10".
		 */
		public String getName() {
			if (test instanceof TestSuite) {
				return ((TestSuite)test).getLogName();
			} else if (test instanceof TestCase){			
				TestCase tc = (TestCase)test;
				
				double timeStamp = tc.getTimestamp();
				String data = tc.getDataName();
				String checkKind = tc.getCheckKind();
				String requiredValue = tc.getRequiredValue();
				String controlledValue = tc.getControlledValue();
				String comment = tc.getComment();
				switch (tc.getTestState()) {
				case OK : case ERROR: return (timeStamp + " " + ((comment == null || comment.isEmpty())?("Check " + data + " Current: " + controlledValue + " " + checkKind + " Expected: " + requiredValue):comment));
				case FAILURE : return (timeStamp + " Failure");
				case WARNING : return (timeStamp + " " + comment);
				// Other case states open an error dialog and then fall through to return an empty
				// label.
				default : showError("Error during loading."); 
				}
			}
			// Only test-less nodes, the root and placeholders, reach this.
			if (test == null) return "No test found";
			return "";
		}
		@SuppressWarnings("rawtypes")
		public Object getAdapter(Class adapter) {
			return null;
		}
	}

	/**
	 * Owns invisibleRoot, which the outer class reads directly to add and remove suites.
	 */
	class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {
		
		private TreeObject invisibleRoot;

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
		/**
		 * For the site input it returns the root's children; any other parent is treated like
		 * getChildren.
		 */
		public Object[] getElements(Object parent) {
			if (parent.equals(getViewSite())) {
				if (invisibleRoot == null)
					initialize();
				return getChildren(invisibleRoot);
			}
			return getChildren(parent);
		}
		public Object getParent(Object child) {
			if (child instanceof TreeObject) {
				return ((TreeObject)child).getParent();
			}
			return null;
		}
		/**
		 * With failures only, it keeps ERROR and FAILURE; with warnings only, it keeps WARNING;
		 * with both, all three. The filter applies at every level, so suites in OK state disappear
		 * too.
		 */
		public Object[] getChildren(Object parent) {
			if (parent instanceof TreeObject) {
				if (failureOnly || warningOnly) {
					if (failureOnly && warningOnly) {
						return ((TreeObject)parent).getChildren(Arrays.asList(new State[] {State.ERROR, State.FAILURE, State.WARNING}));
					} else if (!failureOnly && warningOnly) {
						return ((TreeObject)parent).getChildren(Arrays.asList(new State[] {State.WARNING}));
					} else if (failureOnly && !warningOnly) {
						return ((TreeObject)parent).getChildren(Arrays.asList(new State[] {State.ERROR, State.FAILURE}));
					}
				} else {
					return ((TreeObject)parent).getChildren(null);
				}
			}
			return new Object[0];
		}
		public boolean hasChildren(Object parent) {
			if (parent instanceof TreeObject)
				return ((TreeObject)parent).hasChildren();
			return false;
		}
		private void initialize() {
			invisibleRoot = new TreeObject(State.INIT);
		}
	}
	
	class ViewLabelProvider extends LabelProvider {

		/**
		 * Goes through toString, so tree labels come from TreeObject.getName.
		 */
		public String getText(Object obj) {
			return obj.toString();
		}
		public Image getImage(Object obj) {
			if (obj instanceof TreeObject) {
				return ((TreeObject)obj).getImage();
			}
			return ((TreeObject)obj).getImage();
		}
	}
	
	/**
	 * Inherits ViewerSorter's default label comparison; it is installed only while the input is
	 * being set.
	 */
	class NameSorter extends ViewerSorter {
	}
	
	/*
	 * Action
	 */
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each display so fillContextMenu can add the scenario action
		// only when it applies.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		// Registering lets other plug-ins contribute into the "additions" group added at the end
		// of fillContextMenu.
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalPullDown(IMenuManager manager) {
		
	}

	/**
	 * openTestInScenario appears only when the first selected node is a case with a scenario.
	 */
	private void fillContextMenu(IMenuManager manager) {
		manager.add(openTestInLog);
		if (viewer.getSelection() instanceof TreeSelection){
			TreeSelection ts = (TreeSelection)viewer.getSelection();
			if (ts.getFirstElement() instanceof TreeObject && ((TreeObject)ts.getFirstElement()).getScenario() != null){
				manager.add(openTestInScenario);
			}
		}
		manager.add(new Separator());
		drillDownAdapter.addNavigationActions(manager);
		// Other plug-ins can contribute there actions here
		manager.add(new Separator("additions"));
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(terminate);
		manager.add(new Separator());
		manager.add(warning);
		manager.add(failureAndError);
		manager.add(generateDocumentation);
		manager.add(new Separator());
		manager.add(openTestSuite);
		manager.add(new Separator());
		drillDownAdapter.addNavigationActions(manager);
	}

	/**
	 * Creates every action field; the menu, toolbar and double-click hooks read these fields, so
	 * this must run first.
	 */
	private void makeActions() {
		// Action open the selected test in the log file
		openTestInLog = new Action() {
			public void run() {
				fileManager.openLogFile(viewer.getSelection());
			}
		};
		openTestInLog.setText("Find test in log file");
		openTestInLog.setToolTipText("Find test in log file");
		openTestInLog.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FILE));

		openTestInScenario = new Action() {
			public void run() {
				// scenarioList can still be null here if nothing was set, added or erased since
				// the view opened.
				fileManager.openScenarioFile(viewer.getSelection(), scenarioList);
			}
		};
		openTestInScenario.setText("Find test in scenario file");
		openTestInScenario.setToolTipText("Find test in scenario file");
		openTestInScenario.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_FILE));
		
		// Action Launch failure
		failureAndError = new Action("Show Failures Only", Action.AS_CHECK_BOX) {
			public void run() {
				setShowFailuresOnly(isChecked());
			}
		};
		failureAndError.setToolTipText("Show Failures Only");
		failureAndError.setImageDescriptor(Activator.getImageDescriptor("icons/elnonex/Failures.gif")); 

		terminate = new Action("Terminate") {
			public void run() {
				terminate();
			}
		};
		terminate.setToolTipText("Terminate");
		terminate.setImageDescriptor(Activator.getImageDescriptor("icons/elnonex/Terminate.gif"));
		terminate.setDisabledImageDescriptor(Activator.getImageDescriptor("icons/elnonex/TerminateDisable.gif"));
		// Stays disabled until setAnalyseIsRunning(true).
		terminate.setEnabled(false);

		// Action Launch warning
		warning = new Action("Show Warning Only", Action.AS_CHECK_BOX) {
			public void run() {
				setShowWarningOnly(isChecked());
			}
		};
		warning.setToolTipText("Show Warning Only");
		warning.setImageDescriptor(Activator.getImageDescriptor("icons/elnonex/Warning.gif")); 
		
		// Action Launch generate documentation
		generateDocumentation = new Action("Generate documentation") {
			public void run() {
				if (project == null) {
					showError("Can not find ASim Project");
					return;
				}
				ASimDocumentationGenerator adg = new ASimDocumentationGenerator(project, testDescription);
				adg.generate();
			}
		};
		generateDocumentation.setToolTipText("Generate documentation");
		generateDocumentation.setImageDescriptor(Activator.getImageDescriptor("icons/elnonex/generateDocumentation.gif")); 
		
		// Action Open TestSuite
		openTestSuite = new Action() {
			public void run() {
				FileDialog fd = new FileDialog(viewer.getControl().getShell(), SWT.OPEN);
				fd.setText("Select a Simulation File...");
				fd.setFilterExtensions(new String[] { "*.report" });
				
				// open returns null when the dialog is cancelled, so nothing is loaded then.
				String reportPath = fd.open();
				if(reportPath != null){
					simulationAnalyser.analyseReport(new File(reportPath), false);
				}
			}
		};
		openTestSuite.setText("Load Simu File...");
		openTestSuite.setToolTipText("Load a previous generated Simu File");
		openTestSuite.setImageDescriptor(Activator.getImageDescriptor("icons/elnonex/OpenTestSuite.gif")); 
	
		// Same behaviour as openTestInLog, triggered from the viewer's double-click listener.
		doubleClickAction = new Action() {
			public void run() {
				fileManager.openLogFile(viewer.getSelection());
			}
		};
	}

	private boolean simulationIsRunning = false;
	private boolean analyseIsRunning = false;

	/**
	 * A running simulation is force-killed and its flag cleared. A running analysis only has its
	 * flag cleared through setAnalyseIsRunning, which also disables the Terminate button.
	 */
	private void terminate() {
		if (simulationIsRunning) {
			killSimulationProcess();
			simulationIsRunning = false;
		}
		if (analyseIsRunning) {
			setAnalyseIsRunning(false);
		}
	}

	private void killSimulationProcess() {
		Process p;
		try {
			// Uses the Windows taskkill command: /F forces termination and /IM selects processes
			// by image name.
			p = Runtime.getRuntime().exec("taskkill /F /IM " + SimulateTarget.SIMULATOR_NAME);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = null;
			// Reading the output to its end before waitFor keeps the child from blocking on a full
			// output pipe.
			while ((line = br.readLine()) != null) {
				// Drain the process output
			}
			p.waitFor();
			p.destroy();
			br.close();
		} catch (Exception e) {
			// Any failure is only logged; terminate still clears simulationIsRunning afterwards.
			PlatformLogUtil.logAsError(Activator.getDefault(), e);
		}
	}

	/**
	 * The refresh makes the content provider reapply the filter at once.
	 */
	private void setShowWarningOnly(boolean checked) {
		warningOnly = checked;
		viewer.refresh();
	}

	private void setShowFailuresOnly(boolean checked) {
		failureOnly = checked;
		viewer.refresh();
	}

	private void hookDoubleClickAction() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
			}
		});
	}
	
	/*
	 * Utils
	 */
	public void showError(final String message) {
		Display display = Activator.getDefault().getWorkbench().getDisplay();
		if (display == null || display.isDisposed()) return;
		display.syncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(viewer.getControl().getShell(), "ElnoNex", message);
			}
		});	
	}

	
	/**
	 * Opens the dialog directly without syncExec, so it has to be called on the display thread.
	 */
	public void showInformation(final String message) {
		MessageDialog.openInformation(viewer.getControl().getShell(), "ElnoNex", message);
	}
	
	public void setFocus() {
		viewer.getControl().setFocus();
	}
	
	/**
	 * Only stores the text; it becomes the content description at the next refreshTree.
	 */
	public void setElapsedTime(String description) {
		elapsedTime = description;
	}
	
	/**
	 * Frame counter for the progress title icon, held in 0..8 between calls.
	 */
	int imageId = 0;
	
	/**
	 * While analysing, frames 1 to 9 are shown in turn. For example, imageId 8 gives frame 9 and a
	 * reset to 0, so the next call shows frame 1. Otherwise the counter resets and the icon
	 * follows the global result, with ERROR and FAILURE sharing one icon.
	 */
	public void setTitleImage() {
		if (analyseIsRunning) {
			int currentId = ++imageId;
			if (imageId == 9) {
				imageId = 0;
			}
			super.setTitleImage(ImageManager.eINSTANCE.getImage("ASimUnitPrgssImage" + currentId));
		} else {
			if (imageId != 0) {
				imageId = 0;
			}
			if (testDescription.getGlobalTestResult() == TestState.INIT || testDescription.getGlobalTestResult() == TestState.EMPTY) {
				super.setTitleImage(ImageManager.eINSTANCE.getImage("ElnoNexImage"));
			}	
			if ( testDescription.getGlobalTestResult() == TestState.OK) {
				super.setTitleImage(ImageManager.eINSTANCE.getImage("ElnoNexSuccessImage"));
			}
			if ( testDescription.getGlobalTestResult() == TestState.WARNING) {
				super.setTitleImage(ImageManager.eINSTANCE.getImage("ElnoNexWarningImage"));
			}
			if ( testDescription.getGlobalTestResult() == TestState.ERROR || testDescription.getGlobalTestResult() == TestState.FAILURE) {
				super.setTitleImage(ImageManager.eINSTANCE.getImage("ElnoNexErrorImage"));
			}
		}	
	}

	/**
	 * Keeps the caller's list itself; later adds and eraseAllTestSuite change that same list.
	 */
	public void setScenariosList(List<String> scenarioList) {
		this.scenarioList = scenarioList;
	}

	/**
	 * Creates the list on first use.
	 */
	public void addScenariosList(String scenario) {
		if (scenarioList == null) {
			scenarioList = new ArrayList<String>();
		}
		scenarioList.add(scenario);
	}
	
	public TestDescription getTestDescription(){
		return testDescription;
	} 
	
	public void setProject(IProject project){
		this.project = project;
	}
	
	public void setSimulationIsRunning(boolean running) {
		this.simulationIsRunning = running;
	}
	
	public boolean isSimulationRunning() {
		return simulationIsRunning;
	}
	
	/**
	 * Also switches the Terminate button, so it needs makeActions to have run.
	 */
	public void setAnalyseIsRunning(boolean running) {
		this.analyseIsRunning = running;
		terminate.setEnabled(running);
	}
	
	public boolean isAnalyseRunning() {
		return analyseIsRunning;
	}
	
	/**
	 * The parent composite; the UI setters check it for disposal, and invalidateOldResults
	 * disables it.
	 */
	Composite globalView;
}
