/*
 * Shows a project properties page with a short summary and several checkboxes, each bound to a
 * project property stored as the string "true" or "false". `createContents` finds the project,
 * then builds the summary, a separator and three groups of settings in that order. `performOk`
 * writes the settings back. The coverage and profiling settings are applied by jobs that are
 * scheduled and then waited for. The profiling checkbox is created only when the JVM system
 * property "Profiling" is set, and `performOk` checks the same property before reading it.
 */
package properties.common;

import core.common.projectConfiguration.ConfigurationForCoverageManager;
import core.common.projectConfiguration.ConfigurationForProfilingManager;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.dialogs.PropertyPage;

import util.common.FileManagement;
import util.common.ProjectManagement;

public class ASimPropertyPage extends PropertyPage {

    private IProject project;
    private Button fEnableCoverage;
    private Button fEnableProfiling;
    private Button fGceAutoReconfiguration;
    private Button fPromptBeforeOverwrite;
    private Button fDisableRegeneration;
    /**
     * Constructor for ASimPropertyPage.
     */
    public ASimPropertyPage() {
        super();
    }

    /**
     * Takes the project that owns the given resource, so the page works whether it was opened on a
     * project or on a file inside it.
     */
    public ASimPropertyPage(IResource element) {
        this.project = element.getProject();
    }

    @Override
    protected Control createContents(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        composite.setLayout(layout);
        GridData data = new GridData(GridData.FILL);
        data.grabExcessHorizontalSpace = true;
        composite.setLayoutData(data);
        // With the no-argument constructor, the project comes from the page element, and that
        // element is cast to `IResource`.
        if (project == null) {
            IResource resource = (IResource) getElement();
            project = resource.getProject();
        }
        createSummaryGroup(composite);
        createSeparator(composite);
        createProjectConfiguration(composite);
        createBuilderConfiguration(composite);
        createAdvancedUserConfiguration(composite);
        return composite;
    }

    private void createSummaryGroup(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);
        GridData data = new GridData(GridData.FILL);
        data.grabExcessHorizontalSpace = true;
        composite.setLayoutData(data);

        // Only the first referenced project is shown. With no references, the source-project row
        // is left out.
        IProject[] referencedProjects = ProjectManagement.eINSTANCE.getReferencedProjects(project);
        if(referencedProjects.length != 0){
            Label sourceProjectTitle = new Label(composite, SWT.NONE);
            sourceProjectTitle.setText("Autosar Source Project: ");
            Label sourceProjectDescription = new Label(composite, SWT.NONE);
            sourceProjectDescription.setText(referencedProjects[0].getName());
        }

        String simulatedComponent = FileManagement.getProperty(project, "SIMULATED_COMPONENT");
        Label simulatedComponentTitle = new Label(composite, SWT.NONE);
        simulatedComponentTitle.setText("Target Component:");
        Label simulatedComponentDescription = new Label(composite, SWT.NONE);
        simulatedComponentDescription.setText(simulatedComponent);
    }

    private void createSeparator(Composite composite) {
        Label separator = new Label(composite, SWT.HORIZONTAL | SWT.SEPARATOR);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        separator.setLayoutData(data);
    }

    private void createProjectConfiguration(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("Project Configuration:");
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        group.setLayout(layout);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.grabExcessHorizontalSpace = true;
        group.setLayoutData(data);

        // `"true".equals` treats a missing property, or any other text, as unchecked.
        boolean enableCoverage = "true".equals(FileManagement.getProperty(project, "ENABLE_COVERAGE"));
        fEnableCoverage = new Button(group, SWT.CHECK);
        fEnableCoverage.setText("Enable Coverage");
        fEnableCoverage.setSelection(enableCoverage);

        // Only checks whether the system property exists, not its value.
        if(System.getProperty("Profiling") != null){
            boolean enableProfiling = "true".equals(FileManagement.getProperty(project, "ENABLE_PROFILING"));
            fEnableProfiling = new Button(group, SWT.CHECK);
            fEnableProfiling.setText("Enable Profiling");
            fEnableProfiling.setSelection(enableProfiling);
        }
    }

    private void createBuilderConfiguration(Composite parent) {
        Group group = new Group(parent, SWT.NONE);
        group.setText("GCE Configuration:");
        GridLayout layout = new GridLayout();
        layout.numColumns = 1;
        group.setLayout(layout);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.grabExcessHorizontalSpace = true;
        group.setLayoutData(data);
       
        String gceAutoReconfiguration = FileManagement.getProperty(project, "GCE_AUTO_RECONFIGURATION");
        fGceAutoReconfiguration = new Button(group, SWT.CHECK);
        fGceAutoReconfiguration.setText("GCE Auto Reconfiguration");
        fGceAutoReconfiguration.setSelection("true".equals(gceAutoReconfiguration));
       
        Label gceConfigDescription = new Label(group, SWT.NONE);
        gceConfigDescription.setText("If selected, regenerate GCE Configuration even if the user " +
        		"\nchanges manually the GCE Configuration in ASim project.");
        data = new GridData(GridData.FILL);
        // Indents the description so it sits under the checkbox text.
        data.horizontalIndent = 40;
        gceConfigDescription.setLayoutData(data);
		// Keeps the overwrite-prompt checkbox enabled only while auto reconfiguration is selected.
		fGceAutoReconfiguration.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			@Override
			public void widgetSelected(SelectionEvent e) {
				handleGceAutoReconfigurationSelection();
			}
		});
		
		String promptBeforeOverwrite = FileManagement.getProperty(project, "PROMPT_BEFORE_OVERWRITE");
		fPromptBeforeOverwrite = new Button(group, SWT.CHECK);
		data = new GridData(GridData.FILL);
		data.horizontalIndent = 10;
		fPromptBeforeOverwrite.setLayoutData(data);
		fPromptBeforeOverwrite.setText("Ask before overwrite the GCE configuration");
		// Must run after the auto-reconfiguration checkbox has its loaded selection, so the prompt
		// starts enabled only when that value was "true".
		fPromptBeforeOverwrite.setEnabled(fGceAutoReconfiguration.getSelection());
		fPromptBeforeOverwrite.setSelection("true".equals(promptBeforeOverwrite));
    }
    
    private void createAdvancedUserConfiguration(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText("Advanced User Configuration:");
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		group.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;
		group.setLayoutData(data);
		// disableRegeneration
		boolean disableRegeneration = "true".equals(FileManagement.getProperty(project, "DISABLE_REGENERATION"));
		fDisableRegeneration = new Button(group, SWT.CHECK);
		fDisableRegeneration.setText("Disable Regeneration");
		fDisableRegeneration.setToolTipText("Disable all the generation process and only launch the simulation.\nMust only be used by advanced user.");
		fDisableRegeneration.setSelection(disableRegeneration);
	}

	/**
	 * Called from the selection listener, so the enabled state follows each click.
	 */
	protected void handleGceAutoReconfigurationSelection() {
		fPromptBeforeOverwrite.setEnabled(fGceAutoReconfiguration.getSelection());
	}
    
    @Override
    protected void performDefaults() {}

    @Override
    public boolean performOk() {
    	boolean selection;
        selection = fGceAutoReconfiguration.getSelection();
        FileManagement.setProperty(project, "GCE_AUTO_RECONFIGURATION", (selection ? "true" : "false"));
        
        // Saved even while the checkbox is disabled, which keeps its last state for when auto
        // reconfiguration is turned on again.
        selection = fPromptBeforeOverwrite.getSelection();
        FileManagement.setProperty(project, "PROMPT_BEFORE_OVERWRITE", (selection ? "true" : "false"));

        selection = fEnableCoverage.getSelection();
        ConfigurationForCoverageManager job = new ConfigurationForCoverageManager(project, selection);
        // With the workspace root as its scheduling rule, the job cannot run at the same time as
        // other jobs that hold a rule on any workspace resource. `setUser(true)` shows its
        // progress to the user.
        job.setRule(ResourcesPlugin.getWorkspace().getRoot());
        job.setUser(true);
        job.schedule();
        try {
            // Waits for the coverage job to finish before going on. If the wait is interrupted,
            // the exception is printed and the remaining settings are still saved.
            job.join();
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        // Uses the same condition as `createProjectConfiguration`, so `fEnableProfiling` always
        // exists when it is read here.
        if(System.getProperty("Profiling") != null){
            selection = fEnableProfiling.getSelection();
            ConfigurationForProfilingManager profilingCfgJob = new ConfigurationForProfilingManager(project, selection);
            profilingCfgJob.setRule(ResourcesPlugin.getWorkspace().getRoot());
            profilingCfgJob.setUser(true);
            profilingCfgJob.schedule();
            try {
            	profilingCfgJob.join();
            }
            catch (InterruptedException e) {
            	e.printStackTrace();
            }
        }
        
        selection = fDisableRegeneration.getSelection();
		FileManagement.setProperty(project, "DISABLE_REGENERATION", (selection ? "true" : "false"));
        
        // Always returns true, so the dialog closes even when a job wait was interrupted.
        return true;
    }
}
