/*
 * Gathers C scenario files in a wizard page, then on finish creates a scenario project and links
 * those files into it. performFinish first runs ScenarioProjectCreationManager with the component
 * name, the wizard's project name and the toolchain. It then refreshes the new project and copies
 * each chosen folder tree into it as workspace folders holding links to the .c files. Each linked
 * file's location is appended to scenarioList, which callers read via getScenarioList. The
 * component name, scenario project name and toolchain come from setters, which must be called
 * before performFinish.
 */
package garraRex;

import fenvoVio.simulationProject.common.SourceSelectionPage;

import common.SourceSelectionComposite;

import core.autosar30.projectCreation.ScenarioProjectCreationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import launchConfigurations.tabGroup.Messages;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ASimScenarioCPage extends SourceSelectionPage implements ASimWizardPage {
    
    /**
     * Passed to the project creation job; null unless setComponentName was called.
     */
    protected String componentName;
    protected String projectScenarioName;
    protected String toolChain;
    /**
     * Grows by one entry per imported .c file and is not cleared in this class, so repeated
     * finishes append to it.
     */
    private List<String> scenarioList = new ArrayList<String>();

    
    protected ASimScenarioCPage(String pageName)
    {
        super(pageName);
    }

    /**
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    @Override
    public void createControl(Composite parent)
    {
        // Set the description
        setDescription("Select the C scenarios used to validate your component.");

        // Creating the UI
        Composite comp = new Composite(parent, SWT.NONE);
        super.setControl(comp);
        // Creating the Grid
        GridLayout topLayout = new GridLayout();
        comp.setLayout(topLayout);
        // One source table only; getTableDesc(0) below always refers to it.
        sourceSelectionComposite = new SourceSelectionComposite(this, null, true, false, 1);
        // Creating the UI
        sourceSelectionComposite.setGroupText("Scenario C");
        sourceSelectionComposite.setHowToSelectInformation("To select \"C\" Senario, drag a folder or a \"C\" file from left to right to a Scenario C path.");
        sourceSelectionComposite.getTableDesc(0).setTitle("Scenario C path");
        List<String> validExtensions = new ArrayList<String>();
        validExtensions.add("c");
        sourceSelectionComposite.getTableDesc(0).setValidExtensions(validExtensions);
        sourceSelectionComposite.getTableDesc(0).setFileImagePath(Messages.ASimWizard_CFileImagePath);
        sourceSelectionComposite.getTableDesc(0).setFolderImagePath(Messages.ASimWizard_CFolderImagePath);
        sourceSelectionComposite.createSourceGroup(comp, 1);
        // If this is not the first time it is called find the last settings
        SourceSelectionPage.MementoFileViewer mementoFileViewer = getClassData();
        if(mementoFileViewer != null)
        {
            Object[] expandedElements = mementoFileViewer.getExpandedElements();
            if(expandedElements != null && expandedElements.length != 0)
            {
                sourceSelectionComposite.fileViewer.setExpandedElements(expandedElements);
            }
            // Restore selection
            ISelection sel = mementoFileViewer.getSelection();
            if(sel != null)
            {
                sourceSelectionComposite.fileViewer.setSelection(sel);
            }
        } 
        validate();
    }

    @Override
    protected void validate()
    {
        
        // Completion needs only at least one C source; no component or project name is checked
        // here.
        setPageComplete(sourceSelectionComposite.getTableDesc(0).getSourceList() != null && !sourceSelectionComposite.getTableDesc(0).getSourceList().isEmpty());
    }

    @Override
    public void performFinish(final NewGarraRexWizard newGarraRexWizard, IProgressMonitor monitor) throws Exception
    {
        List<String> sourceList =  sourceSelectionComposite.getTableDesc(0).getSourceList();
        monitor.subTask("Create ASim Test Case Project \"" + projectScenarioName + "\"");
        // Ticks: one for the creation job, one for the refresh, and one per source entry.
        monitor.beginTask("Create ASim Test Case Project \"" + projectScenarioName + "\"", 2 + sourceList.size());
        
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        // The new project goes to the workspace root location and refers to the wizard's AUTOSAR
        // project by its name.
        ScenarioProjectCreationManager projectConfigurationGeneratorJob = new ScenarioProjectCreationManager(projectScenarioName, root.getLocation(),
            componentName, new String[] {newGarraRexWizard.projectName}, toolChain);
        projectConfigurationGeneratorJob.runInWorkspace(new SubProgressMonitor(monitor, 1));

        IProject prj = root.getProject(projectScenarioName);
        if(prj == null)
        {
            throw new NullPointerException("Scenario Project Not Found");
        }
        // The refresh makes files written by the creation job visible, so the exists checks in
        // getTCFiles see them.
        prj.refreshLocal(IResource.DEPTH_INFINITE, new SubProgressMonitor(monitor, 1));
        
        for(String f : sourceList)
        {
            File file = new File(f);
            // A cancel stops the import; the job sees it on its monitor.
            if(!getTCFiles(prj, file, new SubProgressMonitor(monitor, 1)).isOK())
            {
                break;
            }
        }
        monitor.done();
    }

    /**
     * Sets the componentName.
     * @param componentName The componentName to set.
     */
    public void setComponentName(String componentName)
    {
        this.componentName = componentName;
    }

    /**
     * Sets the projectScenarioName.
     * @param projectScenarioName The projectScenarioName to set.
     */
    public void setProjectScenarioName(String projectScenarioName)
    {
        this.projectScenarioName = projectScenarioName;
    }

    /**
     * Sets the toolChain.
     * @param toolChain The toolChain to set.
     */
    public void setToolChain(String toolChain)
    {
        this.toolChain = toolChain;
    }

    public List<String> getScenarioList()
    {
        return scenarioList;
    }
    
    /**
     * Mirrors a directory as a workspace folder under folder and recurses depth first into
     * subdirectories and .c files in listing order, stopping at the first non-OK status. A file
     * becomes a link in folder. Child calls use zero-tick sub-monitors, so only the caller's tick
     * is counted.
     */
    private IStatus getTCFiles(IContainer folder, File file, IProgressMonitor monitor) throws Exception
    {
        if(file.isDirectory())
        {
            IFolder workspaceFolder = folder.getFolder(new Path(file.getName()));
            if(!workspaceFolder.exists())
            {
                workspaceFolder.create(true, true, new SubProgressMonitor(monitor, 0));
            }
            for(File child : file.listFiles())
            {
                // A directory is skipped if its absolute path contains ".svn"; other children are
                // taken only if they are .c files.
                boolean directory = child.isDirectory() && !child.getAbsolutePath().contains(".svn");
                if(directory || (child.isFile() && child.getName().endsWith(".c")))//$NON-NLS-1$ //Depth First
                {
                    IStatus status = getTCFiles(workspaceFolder, child, monitor);
                    if(!status.isOK())
                    {
                        return status;
                    }
                }
            }
        }
        else if(file.isFile())
        {
            String fileName = file.getName();
            IFile testCase = folder.getFile(new Path(fileName));
            String testCasePath = new File(testCase.getLocation().toPortableString()).getAbsolutePath();
            String absolutePath = file.getAbsolutePath();
            // No link is made when the workspace location already matches the source path,
            // ignoring case, because the file already lives there; otherwise REPLACE overwrites an
            // existing link of the same name.
            if(!testCasePath.equalsIgnoreCase(absolutePath))
            {
                testCase.createLink(file.toURI(), IResource.REPLACE, new SubProgressMonitor(monitor, 0));
            }
            // Records the workspace location, not the source path, so a linked file appears under
            // the project.
            scenarioList.add(testCase.getLocation().toPortableString());
        }
        // Checked after every item, so a cancel ends recursion at the next return and
        // performFinish's loop then stops.
        if(monitor.isCanceled())
        {
            return Status.CANCEL_STATUS;
        }
        else
        {
            return Status.OK_STATUS;
        }
    }
}
