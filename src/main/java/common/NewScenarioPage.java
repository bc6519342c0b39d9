/*
 * Collects a workspace folder and a scenario file name for a new scenario, checks them on every
 * keystroke and marks the page complete only when every check passes. createControl builds the
 * fields, fills them from values stored earlier by the two initial-value setters (so those setters
 * only take effect when called before createControl), then validates once. The constructor picks
 * one of three modes: no lock, a locked project, or a locked source project plus target component.
 * The Browse dialog's filter and validatePage both apply that mode's rules. Callers read the
 * results through getFolderName and getScenarioName.
 */
package common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

import util.common.FileManagement;
import util.common.ProjectManagement;

/**
 * Wizard page for choosing the folder and file name of a new scenario.
 * 
 * 
 */
public class NewScenarioPage extends WizardPage {
	private Label fFolderLabel;
	private Text fFolderText;
	private Button fFolderButton;
	private Label fScenarioLabel;
	private Text fScenarioText;
	/**
	 * Set only when the Browse dialog closes with OK, and used as that dialog's initial selection,
	 * so it is null until the first successful browse.
	 */
	private IContainer fCurrentSelectedFolder;
	private String initialFolderField;
	private String initialScenarioName;

	/**
	 * Suffix the scenario name must end with; compared with endsWith, so with an empty value any
	 * name containing a dot passes that check.
	 */
	private String extension = "";
	/**
	 * Set together with lockedProject by the three-argument constructor; when true, only that
	 * project is offered and accepted.
	 */
	private boolean lockOnProject = false;
	private IProject lockedProject = null;

	/**
	 * Set by the four-argument constructor; restricts the choice to scenario projects whose first
	 * referenced project and SIMULATED_COMPONENT property match the two fields below.
	 */
	private boolean lockOnComponent = false;
	private IProject lockedSourceProject = null;
	private String lockedTargetComponent = "";

	public static String EMPTY_STRING = "";

	/**
	 * Unlocked mode: any open project with the scenario nature may be chosen.
	 */
	public NewScenarioPage(String pageName, String extension) {
		super(pageName);
		this.extension = extension;
	}

	public NewScenarioPage(String pageName, String extension, IProject lockedProject) {
		super(pageName);
		this.extension = extension;
		this.lockOnProject = true;
		this.lockedProject = lockedProject;
	}

	public NewScenarioPage(String pageName, String extension, IProject lockedSourceProject, String lockedTargetComponent) {
		super(pageName);
		this.extension = extension;
		this.lockOnComponent = true;
		this.lockedSourceProject = lockedSourceProject;
		this.lockedTargetComponent = lockedTargetComponent;
	}

	/**
	 * Unlocked mode, with a page title and image passed to WizardPage.
	 */
	public NewScenarioPage(String pageName, String title, ImageDescriptor titleImage, String extension) {
		super(pageName, title, titleImage);
		this.extension = extension;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.wizard.WizardPage#dispose()
	 */
	@Override
	public void dispose() {
		super.dispose();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.wizard.WizardPage#createControl(org.eclipse.swt.widgets
	 * .Composite)
	 */
	public void createControl(Composite parent) {
		Composite wizardComp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		wizardComp.setLayout(layout);

		// Lets the page content fill the wizard area both horizontally and vertically.
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = GridData.FILL;
		data.grabExcessVerticalSpace = true;
		data.horizontalAlignment = GridData.FILL;
		wizardComp.setLayoutData(data);

		// Scenario group
		createScenarioGroup(wizardComp);

		// set initial values
		setInitialValues();

		// Sets the initial Finish state; with empty fields this shows "Source folder is empty."
		// straight away.
		setPageComplete(validatePage());

		setControl(wizardComp);

	}

	/**
	 * Three-column grid: label, text and Browse button on the first row; label and a text spanning
	 * two columns on the second.
	 */
	private void createScenarioGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Scenario:");
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		group.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		group.setLayoutData(gd);

		fFolderLabel = new Label(group, SWT.NONE);
		fFolderLabel.setText("Source Folder:");

		fFolderText = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fFolderText.setLayoutData(gd);

		// validatePage sets the error message and completion state itself, so its return value is
		// not needed here.
		fFolderText.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent evt) {
				validatePage();
			}
		});

		fFolderButton = new Button(group, SWT.PUSH);
		fFolderButton.setText("Browse...");
		fFolderButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent evt) {
				handleFolderButtonSelected();
			}
		});

		fScenarioLabel = new Label(group, SWT.NONE);
		fScenarioLabel.setText("Scenario File: ");

		fScenarioText = new Text(group, SWT.SINGLE | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fScenarioText.setLayoutData(gd);

		// Replaces the layout data set just above; the span of 2 lets the scenario field take the
		// column the Browse button uses on the row above.
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		fScenarioText.setLayoutData(gd);

		fScenarioText.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent evt) {
				validatePage();
			}
		});
	}

	private void setInitialValues() {
		if ((initialFolderField != null) && !initialFolderField.isEmpty()) {
			fFolderText.setText(initialFolderField);
		}

		if ((initialScenarioName != null) && !initialScenarioName.isEmpty()) {
			fScenarioText.setText(initialScenarioName);
		}
	}

	protected void handleFolderButtonSelected() {
		chooseSourceFolder();
	}

	/**
	 * Returns the previous selection when the dialog is cancelled.
	 */
	private IContainer chooseSourceFolder() {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

		// 1. Create dialog
		ElementTreeSelectionDialog resourceSelectionDialog = new ElementTreeSelectionDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), WorkbenchLabelProvider
				.getDecoratingWorkbenchLabelProvider(), new WorkbenchContentProvider());
		resourceSelectionDialog.setAllowMultiple(false);
		resourceSelectionDialog.setTitle("Folder_selection");
		resourceSelectionDialog.setInput(root);
		resourceSelectionDialog.setInitialSelections(new Object[] { this.fCurrentSelectedFolder });

		// 2. Add filter
		ViewerFilter filter = new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof IProject) {
					try {
						if (lockOnProject) {
							// Locked-project mode: of all projects, only the locked one is listed,
							// and only while it is open and has the scenario nature.
							if (((IProject) element).isOpen() && ((IProject) element).hasNature("com.calveria.ab.asim.asimScenarioNature") && lockedProject.equals(element)) {
								return true;
							} else {
								return false;
							}
						} else if (lockOnComponent) {
							if (((IProject) element).isOpen() && ((IProject) element).hasNature("com.calveria.ab.asim.asimScenarioNature")) {
								// Mirrors the component check in validatePage, so a project
								// offered here also passes it there. One that references no
								// project is not offered.
								IProject[] referencedProjects = ProjectManagement.eINSTANCE.getReferencedProjects((IProject) element);
								if (referencedProjects.length > 0 && lockedSourceProject.equals(referencedProjects[0])) {
									String component = FileManagement.getProperty((IProject) element, "SIMULATED_COMPONENT");
									if (lockedTargetComponent.equals(component)) {
										return true;
									}
								}
							}
							return false;
						} else {
							// Unlocked mode: every open project with the scenario nature is
							// listed.
							if (((IProject) element).isOpen() && ((IProject) element).hasNature("com.calveria.ab.asim.asimScenarioNature")) {
								return true;
							} else {
								return false;
							}
						}

					} catch (CoreException e) {
						// A project whose nature cannot be read is hidden rather than aborting the
						// dialog.
						e.printStackTrace();
						return false;
					}

				}

				return element instanceof IContainer;
			}

		};
		resourceSelectionDialog.addFilter(filter);

		// 3. Show dialog
		resourceSelectionDialog.open();
		if (resourceSelectionDialog.getReturnCode() == IDialogConstants.OK_ID) {
			Object[] selections = resourceSelectionDialog.getResult();
			if (selections[0] instanceof IContainer) {
				IContainer container = (IContainer) selections[0];
				// The full path starts with a slash, for example "/Proj/scenarios"; validatePage
				// and getFolderName both accept that form.
				String folderPath = container.getFullPath().toPortableString();
				this.fFolderText.setText(folderPath);
				fCurrentSelectedFolder = container;
			}
		}
		return fCurrentSelectedFolder;
	}

	/**
	 * Clears the error and marks the page incomplete, then runs the checks in order and returns at
	 * the first failure: folder empty, folder missing, scenario nature, lock mode, name empty,
	 * illegal characters, suffix, file already present. Only the final branch marks the page
	 * complete.
	 */
	private boolean validatePage() {
		setErrorMessage(null);
		setPageComplete(false);

		IWorkspace workspace = ResourcesPlugin.getWorkspace();

		// Validate folder at first
		String foldername = fFolderText.getText();
		if (foldername.isEmpty()) {
			setErrorMessage("Source folder is empty.");
			return false;
		}

		// Check if folder exists or not.
		if (!workspace.getRoot().exists(new Path(foldername))) {
			setErrorMessage("Source folder '/" + foldername + "' does not exist.");
			return false;
		}

		// Check if folder is a Scenario project.
		IProject project = getProject(foldername);
		try {
			if (!project.isNatureEnabled("com.calveria.ab.asim.asimScenarioNature")) {
				setErrorMessage("Source folder '/" + foldername + "' is not a Scenario project.");
				return false;
			}
		} catch (CoreException e) {
			e.printStackTrace();
			// Shows the exception text, for example when the project's nature cannot be read.
			setErrorMessage(e.getMessage());
			return false;
		}

		// Check if folder is matched to Scenario project of selected component
		// or not.
		if (lockOnProject) {
			if (!lockedProject.equals(project)) {
				setErrorMessage("Source folder '/" + foldername + "' does not match to the selected Scenario project.");
				return false;
			}
		} else {
			if (lockOnComponent) {
				// Only the first referenced project is compared. With no reference or a different
				// first reference, the component check is skipped.
				IProject[] referencedProjects = ProjectManagement.eINSTANCE.getReferencedProjects(project);
				if (referencedProjects.length > 0 && lockedSourceProject.equals(referencedProjects[0])) {
					String component = FileManagement.getProperty(project, "SIMULATED_COMPONENT");
					if (!lockedTargetComponent.equals(component)) {
						setErrorMessage("Source folder '/" + foldername + "' does not match to the Scenario project creating from this component.");
						return false;
					}
				}
			}
		}

		// Validate scenario file
		String scenario = fScenarioText.getText();
		if (scenario.isEmpty()) {
			setErrorMessage("Scenario file is empty.");
			return false;
		}

		// Takes the part before the last dot: "a.b.scn" gives "a.b", and a name without a dot is
		// used whole.
		String prefix = EMPTY_STRING;
		if (scenario.lastIndexOf(".") >= 0) {
			prefix = scenario.substring(0, scenario.lastIndexOf('.'));
		} else {
			prefix = scenario;
		}

		// Matches whenever the prefix holds any non-word character (anything except ASCII letters,
		// digits and underscore). Group 1 is the first run of such characters: "my test.scn"
		// reports " ", and "a.b.scn" reports ".", so the prefix may not contain a dot. An empty
		// prefix does not match.
		Pattern pattern = Pattern.compile("^[\\w_]*([\\W\\.]+)[\\w_\\W]*$");
		Matcher matcher = pattern.matcher(prefix);
		if (matcher.matches()) {
			setErrorMessage("A scenario can not contain '" + matcher.group(1) + "'.");
			return false;
		}

		if (scenario.indexOf(".") >= 0) {
			// Given the check above, the only dot left is the last one, so this compares the text
			// after it together with the suffix. For example, "run.txt" fails when the suffix is
			// "scn".
			if (!scenario.endsWith(extension)) {
				setErrorMessage("Scenario file must end with the suffix '" + extension + "'.");
				return false;
			}

			// The file path is built from the typed folder and name, so a duplicate is found
			// whether or not the name was just typed.
			IFile file = workspace.getRoot().getFile(new Path("/" + foldername + "/" + scenario));
			if (file.exists()) {
				setErrorMessage("'" + scenario + "' already exists");
				return false;
			}

			setPageComplete(true);
			return true;

		} else {
			// A name without a dot is rejected, so the suffix has to be typed out; it is never
			// added automatically.
			setErrorMessage("Scenario file must end with the suffix '" + extension + "'.");
			return false;
		}
	}

	private IProject getProject(String foldername) {
		// Leading slashes give empty segments, which are skipped: "/Proj/a" yields "Proj".
		String[] segments = foldername.split("/");
		String projectName = "";
		for (String segment : segments) {
			if (!segment.isEmpty()) {
				projectName = segment;
				break;
			}
		}

		IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
		return workspaceRoot.getProject(projectName);
	}

	/**
	 * Adds an empty label spanning colSpan grid columns, using the parent's font, to create
	 * vertical space.
	 */
	protected void createVerticalSpacer(Composite comp, int colSpan) {
		Label label = new Label(comp, SWT.NONE);
		GridData gd = new GridData();
		gd.horizontalSpan = colSpan;
		label.setLayoutData(gd);
		label.setFont(comp.getFont());
	}

	public String getFolderName() {
		// Reads the widget, so it needs the control to exist and not be disposed.
		String folderPath = this.fFolderText.getText();
		folderPath = FileManagement.eINSTANCE.convertToPortablePath(folderPath);
		// Strips every leading slash: "//Proj/scenarios" becomes "Proj/scenarios".
		while (folderPath.startsWith("/")) {
			folderPath = folderPath.substring(1);
		}
		return folderPath;
	}

	public String getScenarioName() {
		// Returned as typed, including the suffix, since validatePage requires the suffix to be
		// present.
		return this.fScenarioText.getText();
	}

	public void setInitialFolderName(String folderName) {
		// Read only by setInitialValues during createControl; a call after that has no visible
		// effect.
		this.initialFolderField = folderName;
	}

	public void setInitialScenarioName(String scenarioName) {
		this.initialScenarioName = scenarioName;
	}

}
