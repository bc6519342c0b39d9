/*
 * Shows three project-name fields plus coverage, optional profiling and tool-chain controls, and
 * checks the names against the workspace on every edit. Each time the page becomes visible,
 * setVisible derives default names from the component name on the wizard's starting page and
 * overwrites earlier edits. The getters read the widgets directly, so they work only after
 * createControl has built them.
 */
package garraRex;

import fenvoVio.common.NewFenvoVioPage;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard page summarizing the projects to create and the simulation settings
 */
public class AsimResumePage extends WizardPage
{
	/**
	 * These text fields hold the AUTOSAR, test-case and simulation project names, and their modify
	 * listeners rerun validate on every change.
	 */
	private Text	projectName;
	private Text	projectScenarioName;
	private Text	projectSimulationName;
	private Button	enableCoverageButton;
	/**
	 * This field stays null unless the "Profiling" system property was set when createControl ran.
	 */
	private Button	enableProfilingButton;
	/**
	 * A read-only combo whose item positions line up with NewFenvoVioPage.toolChainsId.
	 */
	private Combo	fCompilerCombo;
	private Label	fCompilerLabel;

	/**
	 * Create the page.
	 */
	protected AsimResumePage(String pageName)
	{
		super(pageName);
	}

	/**
	 * Create the page content.
	 */
	@Override
	public void createControl(Composite parent)
	{
		Composite comp = new Composite(parent, SWT.NONE);
		setControl(comp);
		GridLayout topLayout = new GridLayout();
		comp.setLayout(topLayout);

		// Autosar Project Panel
		Group group = new Group(comp, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		group.setLayoutData(gd);
		group.setText("AUTOSAR Project");

		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		group.setLayout(layout);

		Label desc = new Label(group, SWT.NONE);
		desc.setText("Following AUTOSAR project will be created with AUTOSAR selected files.");

		// A span of 2 lets the description fill a whole row above the label and text pair in the
		// two-column group.
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		desc.setLayoutData(gd);

		/* Project Name */
		new Label(group, SWT.NONE).setText("Project Name : ");
		projectName = new Text(group, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		projectName.setLayoutData(gd);
		projectName.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(final ModifyEvent evt)
			{
				validate();
			}
		});

		// TestCase Project Panel
		group = new Group(comp, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		group.setLayoutData(gd);
		group.setText("Test case Project");

		layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		group.setLayout(layout);

		desc = new Label(group, SWT.NONE);
		desc.setText("Following Test Case Project including all selected scenarios will be created.");

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		desc.setLayoutData(gd);

		/* Project Name */
		new Label(group, SWT.NONE).setText("Test Case Project Name : ");
		projectScenarioName = new Text(group, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		projectScenarioName.setLayoutData(gd);
		projectScenarioName.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(final ModifyEvent evt)
			{
				validate();
			}
		});

		// Simulation Project Panel
		group = new Group(comp, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		group.setLayoutData(gd);
		group.setText("Simulation Project");

		layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		group.setLayout(layout);

		desc = new Label(group, SWT.NONE);
		desc.setText("Following Simulation Project including all source files will be created.");

		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		desc.setLayoutData(gd);

		/* Project Name */
		new Label(group, SWT.NONE).setText("Simulation Project Name : ");
		projectSimulationName = new Text(group, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		projectSimulationName.setLayoutData(gd);
		projectSimulationName.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(final ModifyEvent evt)
			{
				validate();
			}
		});

		// Simulation settings
		group = new Group(comp, SWT.NONE);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		group.setLayoutData(gd);
		group.setText("Simulation settings");

		layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		group.setLayout(layout);

		/* Coverage enable */
		enableCoverageButton = new Button(group, SWT.CHECK);
		enableCoverageButton.setText("Enable Coverage");
		// Coverage starts selected, while profiling starts cleared when it is shown.
		enableCoverageButton.setSelection(true);

		/* Profiling enable */
		if (System.getProperty("Profiling") != null)
		{
			// The checkbox exists whenever the JVM has a "Profiling" system property, whatever its
			// value, and getEnableProfiling repeats the same test.
			enableProfilingButton = new Button(group, SWT.CHECK);
			enableProfilingButton.setText("Enable Profiling");
			enableProfilingButton.setSelection(false);
		}

		/* Label Tool chain */
		fCompilerLabel = new Label(group, SWT.NONE);
		fCompilerLabel.setText("Tool chain:");

		/* Tool chain Combo */
		fCompilerCombo = new Combo(group, SWT.READ_ONLY);
		// Setting the text of a read-only combo selects the matching item, so getSelectionIndex
		// returns defaultToolChainIndex unless the user picks another tool chain.
		fCompilerCombo.setItems(NewFenvoVioPage.toolChainsName);
		/* Preselect the default tool chain */
		fCompilerCombo
				.setText(NewFenvoVioPage.toolChainsName[NewFenvoVioPage.defaultToolChainIndex]);
		fCompilerCombo.setLayoutData(new GridData(SWT.LEFT,
				SWT.FILL, false, false, 2, 1));

		// The fields are still empty at this point, so the page starts incomplete until setVisible
		// fills them.
		validate();
	}

	/**
	 * Reads the component name from the starting page, which must be an ASimArxmlPage, and updates
	 * the description when that name is non-empty. It then strips everything up to the last slash:
	 * "pkg/sub/Comp" becomes "Comp", and a name without a slash is returned unchanged.
	 */
	private String computeProjectName()
	{
		String componentName = ((ASimArxmlPage) this.getWizard().getStartingPage()).getComponentName();
		if ((componentName != null) && (!componentName.isEmpty()))
		{
			setDescription("Configuration of environment for validation of component \"" + componentName + "\"");
		}
		return componentName.replaceFirst(".*/", "");
	}

	/**
	 * Validate Wizard page content
	 */
	protected void validate()
	{
		// Starts from incomplete with no error, so each early return below leaves the page
		// incomplete with only its own message. The checks run in the order AUTOSAR, test case,
		// simulation, and only the first problem is reported.
		setErrorMessage(null);
		setPageComplete(false);

		// An empty AUTOSAR name leaves the page incomplete without any error message.
		if ((getProjectName() == null) || (getProjectName().isEmpty()))
		{
			setPageComplete(false);
		}
		else
		{
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IProject prj;

			/* Check AUTOSAR project existence */
			String autosarPrj = getProjectName();
			if ((autosarPrj == null) || (autosarPrj.isEmpty()))
			{
				setErrorMessage("AUTOSAR project is empty.");
				return;
			}
			else
			{
				// The existence test works on a workspace handle, so a name matching any existing
				// project, open or closed, is rejected.
				prj = root.getProject(autosarPrj);
				if (prj.exists())
				{
					setErrorMessage("The project " + prj.getName() + " already exist.");
					return;
				}
			}

			/* Check Test Case project existence */
			String scenPrj = getProjectScenarioName();
			if ((scenPrj == null) || (scenPrj.isEmpty()))
			{
				setErrorMessage("Test Case project is empty.");
				return;
			}
			else
			{
				prj = root.getProject(scenPrj);
				if (prj.exists())
				{
					setErrorMessage("The project " + prj.getName() + " already exist.");
					return;
				}
			}

			/* Check Simulation project existence */
			String simuPrj = getProjectSimulationName();
			if ((simuPrj == null) || (simuPrj.isEmpty()))
			{
				setErrorMessage("Simulation project is empty.");
				return;
			}
			else
			{
				prj = root.getProject(simuPrj);
				if (prj.exists())
				{
					setErrorMessage("The project " + prj.getName() + " already exist.");
					return;
				}
			}

			/* Nothing to notify */
			setPageComplete(true);
		}
	}

	public String getProjectName()
	{
		return projectName.getText();
	}

	public String getProjectScenarioName()
	{
		return projectScenarioName.getText();
	}

	public String getProjectSimulationName()
	{
		return projectSimulationName.getText();
	}

	public boolean getEnableCoverage()
	{
		return enableCoverageButton.getSelection();
	}

	/**
	 * The property is tested first because the checkbox was never created when the property is
	 * absent.
	 */
	public boolean getEnableProfiling()
	{
		if (System.getProperty("Profiling") == null)
		{
			return false;
		}
		else
		{
			return enableProfilingButton.getSelection();
		}
	}

	/**
	 * toolChainsName and toolChainsId must be parallel arrays, since the combo index of a name
	 * selects the id at the same position.
	 */
	public String getToolChainId()
	{
		int selectionIndex = fCompilerCombo.getSelectionIndex();
		return NewFenvoVioPage.toolChainsId[selectionIndex];
	}

	/**
	 * The defaults are recomputed on every show, replacing names the user typed. Each setText
	 * fires the modify listener, so validate runs three times and its last run sees all three new
	 * names. For example, component "pkg/Comp" gives "Comp", "Comp_TestCases" and
	 * "Comp_Simulation".
	 */
	@Override
	public void setVisible(boolean visible)
	{
		super.setVisible(visible);

		if (visible)
		{
			String autosarProjectName = computeProjectName();
			projectName.setText(autosarProjectName);
			projectScenarioName.setText(autosarProjectName+"_TestCases");
			projectSimulationName.setText(autosarProjectName+"_Simulation");
		}
	}
}
