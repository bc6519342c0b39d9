/*
 * Collects AUTOSAR source files and a software component name in a wizard page, then turns the
 * chosen sources into a workspace project on finish. The Browse button builds a temporary project
 * that links the selected files, adds the AUTOSAR nature and release, loads the model and offers
 * the found component types in a dialog. The project is then deleted again. performFinish repeats
 * the same linking, nature and load steps on a lasting project named by setProjectName, so that
 * name must be set before finish. Images are loaded in createControl and released in dispose.
 */
package garraRex;

import fenvoVio.common.ImageFenvoVioManager;
import fenvoVio.simulationProject.common.SourceSelectionPage;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.components.CalprmComponentType;
import autosar3x.swcomponent.components.ComponentType;
import autosar3x.swcomponent.components.SensorActuatorSoftwareComponentType;
import autosar3x.swcomponent.composition.CompositionType;
import autosar3x.util.Autosar3xReleaseDescriptor;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.common.PlatformLogUtil;

import common.SourceSelectionComposite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import launchConfigurations.tabGroup.Messages;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.common.util.IdentifiableUtil;
import org.artop.aal.workspace.natures.AutosarNature;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.workspace.loading.ModelLoadManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

import util.autosar30.ModelAnalysis;
import util.common.SystemUtil;

/**
 * The AUTOSAR files wizard page. 
 * Lets the user select the AUTOSAR files and the component to simulate.
 */
public class ASimArxmlPage extends SourceSelectionPage implements ASimWizardPage
{

	/**
	 * Release descriptor given to the temporary project; performFinish sets
	 * Autosar3xReleaseDescriptor.INSTANCE directly, which is the same value.
	 */
	private static final AutosarReleaseDescriptor AUTOSAR_RELEASE = Autosar3xReleaseDescriptor.INSTANCE;
	
	/**
	 * Holds the component name, either typed or filled in from the Browse dialog as a fully
	 * qualified name; validate and getComponentName read it, so it must exist before either runs.
	 */
	private Text fComponentText;
	private Button fComponentButton;
    /**
     * Name of the project performFinish creates; it stays null until setProjectName is called.
     */
    private String projectName;
    
    protected ASimArxmlPage(String pageName)
	{
		super(pageName);
	}

	/**
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	public void createControl(Composite parent)
	{

		setDescription("Select the AUTOSAR files and select the component to simulate.");

		//Refresh image for ASim model 
		ImageFenvoVioManager.eINSTANCE.loadImages();
		// creating the UI
		Composite comp = new Composite(parent, SWT.NONE);
		super.setControl(comp);
		// Creating the Grid
		GridLayout topLayout = new GridLayout();
		comp.setLayout(topLayout);
        // The composite holds a single table, so every getTableDesc(0) below addresses it.
        sourceSelectionComposite = new SourceSelectionComposite(this, null, true, false, 1);
		// Creating the UI
		sourceSelectionComposite.setGroupText("AUTOSAR files");
		sourceSelectionComposite.setHowToSelectInformation("To select AUTOSAR File, drag a folder or an AUTOSAR file from left to right to a AUTOSAR path.");
		sourceSelectionComposite.getTableDesc(0).setTitle("Autosar paths");
		sourceSelectionComposite.getTableDesc(0).setFileImagePath(Messages.ASimWizard_AutosarFileImagePath);
		sourceSelectionComposite.getTableDesc(0).setFolderImagePath(Messages.ASimWizard_AutosarFolderImagePath);
        // Only .arxml and .xml files are accepted as AUTOSAR sources.
        List<String> validExtensions = new ArrayList<String>();
        validExtensions.add("arxml");
        validExtensions.add("xml");
        sourceSelectionComposite.getTableDesc(0).setValidExtensions(validExtensions);
		// need to take everything on first line
 		sourceSelectionComposite.createSourceGroup(comp, 1);
		// If this is not the first time it is called find the last settings
		SourceSelectionPage.MementoFileViewer mementoFileViewer = getClassData();
		// The saved viewer state is null when the page has no earlier settings, and then the tree
		// keeps its default expansion and selection.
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
        
        // Retrieve sources list and modify it for display
        if(ASimArxmlPage.this.sourceList != null) {
            sourceSelectionComposite.getTableDesc(0).setSourceList(ASimArxmlPage.this.sourceList);
        }
		
		Group group = new Group(comp, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		group.setLayoutData(gd);
		group.setText("Component");
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		group.setLayout(layout);
		Label componentLabel = new Label(group, SWT.NONE);
		componentLabel.setText("Component Name : ");
		fComponentText = new Text(group, SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		fComponentText.setLayoutData(gd);
		// Each edit of the name re-runs validate, so the page's completion follows the text as it
		// is typed.
		fComponentText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent evt)
			{
				validate();
			}
		});
		fComponentButton = new Button(group, SWT.PUSH);
		fComponentButton.setText("Browse...");
		fComponentButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent evt)
			{
				handleTargetComponentButtonSelected();
			}
		});

		// Runs last, after fComponentText exists, because validate reads the component name and
		// would fail on a null field.
		validate();
	}
	
    /**
     * Opens the component chooser only when at least one source is listed; a null or cancelled
     * choice leaves the text field unchanged.
     */
    protected void handleTargetComponentButtonSelected()
    {
        List<String> sourcesAsList = sourceSelectionComposite.getTableDesc(0).getSourceList();
        if(sourcesAsList == null || sourcesAsList.isEmpty())
        {
            SystemUtil.eINSTANCE.openWarningDialog("AUTOSAR Files", "No AUTOSAR file is selected, you need to select AUTOSAR files before selecting your component.");
        }
        else
        {
            String componentTypeName = selectComponentType(sourcesAsList);
            if(componentTypeName != null)
            {
                fComponentText.setText(componentTypeName);
            }
        }
		
	}

	/**
	 * Returns the fully qualified name of the chosen component type, or null when no component is
	 * found, the dialog is not confirmed, or a CoreException is logged. The model is read from a
	 * throwaway project that is always deleted in the finally block.
	 */
	protected String selectComponentType(final List<String> filenames)
    {
        // One-element holder, because the anonymous runnable cannot assign a local variable of the
        // enclosing method.
        final String[] selectedName = new String[1];
        try
        {
            // Workspace.run batches the create, link, load and delete steps into one workspace
            // operation.
            ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable()
            {
                public void run(IProgressMonitor monitor) throws CoreException
                {
                    IProject project = null;
                    try 
                    {
                        // If ".ASimTmpPrj" is taken, createProject moves on to ".ASimTmpPrj_2",
                        // then "_3", until a free name is found.
                        project = createProject(".ASimTmpPrj", monitor);
                        populateProject(project, filenames.toArray(new String[0]), monitor);
                        // The nature and release are set before loading so that the load treats
                        // the linked files as AUTOSAR 3.x models.
                        AutosarNature.addAutosarNature(project, monitor);
                        AutosarPreferenceUtil.setAutosarRelease(project, AUTOSAR_RELEASE);
                        loadAutosarProject(project, monitor);
                        List<ComponentType> componentTypes = ModelAnalysis.eINSTANCE.findComponentTypes(project);
                        // Returning here leaves selectedName null; the finally block still removes
                        // the temporary project.
                        if(componentTypes == null || componentTypes.isEmpty())
                        {
                            SystemUtil.eINSTANCE.openWarningDialog("No AUTOSAR Software Component", "No software component is found in selected AUTOSAR files.");
                            return;
                        }
                        // Identifiable elements are listed by short name and others by the default
                        // LabelProvider text; icons depend on the component kind.
                        ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider()
                        {
                            @Override
                            public String getText(Object element)
                            {
                                if(element instanceof Identifiable)
                                {
                                    return IdentifiableUtil.getShortName(element);
                                }
                                else
                                {
                                    return super.getText(element);
                                }
                            }
                            public Image getImage(Object element)
                            {
                                // Branches are tried in order, so an element that matches more
                                // than one type gets the first matching image; other kinds get no
                                // icon.
                                if(element instanceof CompositionType)
                                {
                                    return ImageFenvoVioManager.eINSTANCE.getImage("CompositionTypeImage");
                                }
                                else if(element instanceof SensorActuatorSoftwareComponentType)
                                {
                                    return ImageFenvoVioManager.eINSTANCE.getImage("SensorActuatorComponentTypeImage");
                                }
                                else if(element instanceof AtomicSoftwareComponentType)
                                {
                                    return ImageFenvoVioManager.eINSTANCE.getImage("AtomicComponentTypeImage");
                                }
                                else if(element instanceof CalprmComponentType)
                                {
                                    return ImageFenvoVioManager.eINSTANCE.getImage("CalibrationParameterComponentTypeImage");
                                }
                                else
                                {
                                    return null;
                                }
                             }
                        });
                        dialog.setTitle("Component selection");
                        dialog.setMessage("Choose a software component");
                        dialog.setElements(componentTypes.toArray());
                        int result = dialog.open();
                        // Any result other than OK leaves the selection null.
                        if(result == Window.OK)
                        {
                            // Stores the fully qualified name, not the short name shown in the
                            // list, so the text field gets a path-like identifier.
                            selectedName[0] = ModelAnalysis.eINSTANCE.getFullyQualifiedName((ComponentType)dialog.getFirstResult()); 
                        }
                    }
                    finally
                    {
                        // project stays null if createProject threw, so there is nothing to
                        // remove.
                        if(project != null)
                        {
                            try
                            {
                                if(project.isOpen())
                                {
                                    project.close(new NullProgressMonitor());
                                }
                                // Deletion is forced and includes content; a failure here is only
                                // logged and does not hide the selected name.
                                project.delete(true, true, new NullProgressMonitor());
                            }
                            catch (CoreException e)
                            {
                                PlatformLogUtil.logAsError(Activator.getDefault(), e);
                            }
                        }
                    }
                }
            }, new NullProgressMonitor());
        }
        catch(CoreException ex)
        {
            // Workspace failures are logged and the method falls through to return whatever was
            // selected, which may be null.
            PlatformLogUtil.logAsError(Activator.getDefault(), ex);
        }      
        return selectedName[0];
    }

    public String getComponentName()
	{
		return fComponentText.getText();
	}

	@Override
	protected void validate()
	{
	    // The page is complete only with a non-null, non-empty source list and a non-empty
	    // component name.
	    setPageComplete((sourceSelectionComposite.getTableDesc(0).getSourceList() != null) && 
	                !sourceSelectionComposite.getTableDesc(0).getSourceList().isEmpty() && 
	                !getComponentName().isEmpty());
	}

	@Override
    public void performFinish(final NewGarraRexWizard newGarraRexWizard, IProgressMonitor monitor) throws Exception
    {
        // The 5 fixed ticks are create, open, setDerived, the nature, and the final worked(1)
        // after loading.
        List<String> sourcesAsList = sourceSelectionComposite.getTableDesc(0).getSourceList();
        // 5 tasks plus the task for each literal link.
        monitor.beginTask("Create AUTOSAR Project \"" + projectName + "\"", 5 + sourcesAsList.size()); //$NON-NLS-1$//$NON-NLS-2$
        monitor.subTask("Create AUTOSAR Project \"" + projectName + "\""); //$NON-NLS-1$//$NON-NLS-2$
        // Uses projectName as given; unlike createProject, there is no suffix search, so an
        // existing project of that name makes create fail.
        IProject prj = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
        prj.create(new SubProgressMonitor(monitor, 1));
        prj.open(new SubProgressMonitor(monitor, 1));
        prj.setDerived(true, new SubProgressMonitor(monitor, 1));
        for(String f : sourcesAsList)
        {
            File file = new File(f);
            if(file.isDirectory())
            {
                IPath path = Path.fromOSString(file.getAbsolutePath());
                IFolder link = prj.getFolder(path.lastSegment());
                // Duplicate last segments get numbered suffixes: a second folder named "model" is
                // linked as "model_2", a third as "model_3".
                int cpt = 2;
                while(link.exists())
                {
                    link = prj.getFolder(path.lastSegment() + "_" + cpt);
                    cpt++;
                }
                // Each link uses one tick; a source that is neither a file nor a directory is
                // skipped and its tick is never reported.
                link.createLink(path, IResource.NONE, new SubProgressMonitor(monitor, 1));
            }
            else if(file.isFile())
            {
                IPath path = Path.fromOSString(file.getAbsolutePath());
                IFile link = prj.getFile(path.lastSegment());
                int cpt = 2;
                while(link.exists())
                {
                    link = prj.getFile(path.lastSegment() + "_" + cpt);
                    cpt++;
                }
                link.createLink(path, IResource.NONE, new SubProgressMonitor(monitor, 1));
            }
        }
        AutosarNature.addAutosarNature(prj, new SubProgressMonitor(monitor, 1));
        AutosarPreferenceUtil.setAutosarRelease(prj, Autosar3xReleaseDescriptor.INSTANCE);
        // Loads the new project's model with flags that differ from loadAutosarProject, which the
        // Browse path uses.
        ModelLoadManager.INSTANCE.loadProject(prj, true, false, new NullProgressMonitor());
        monitor.worked(1);
        monitor.done();
    }

    /**
     * Sets the projectName.
     * @param projectName The projectName to set.
     */
    public void setProjectName(String projectName)
    {
        this.projectName = projectName;
    }

    /**
     * Creates, opens and marks derived the first free project named defaultName, defaultName_2,
     * defaultName_3 and so on, and passes the same monitor to each step.
     */
    protected static IProject createProject(String defaultName, IProgressMonitor monitor) throws CoreException
    {
        IProject prj = ResourcesPlugin.getWorkspace().getRoot().getProject(defaultName);
        int cpt = 2;
        while(prj.exists())
        {
            prj = ResourcesPlugin.getWorkspace().getRoot().getProject(defaultName + "_" + cpt);
            cpt++;
        }
        prj.create(monitor);
        prj.open(monitor);
        prj.setDerived(true, monitor);
        // Marking it team-private as well as derived keeps the temporary project apart from the
        // user's normal resources.
        prj.setTeamPrivateMember(true);
        return prj;
    }
    
    /**
     * Links each existing file or directory into the project root by its last path segment and
     * adds numbered suffixes on name clashes; paths that exist as neither are skipped.
     */
    protected static void populateProject(IProject prj, String[] filesAndDirs, IProgressMonitor monitor) throws CoreException
    {
        for(String f : filesAndDirs)
        {
            File file = new File(f);
            if(file.isDirectory())
            {
                IPath path = Path.fromOSString(file.getAbsolutePath());
                IFolder link = prj.getFolder(path.lastSegment());
                int cpt = 2;
                while(link.exists())
                {
                    link = prj.getFolder(path.lastSegment() + "_" + cpt);
                    cpt++;
                }
                link.createLink(path, IResource.NONE, monitor);
            }
            else if(file.isFile())
            {
                IPath path = Path.fromOSString(file.getAbsolutePath());
                IFile link = prj.getFile(path.lastSegment());
                int cpt = 2;
                while(link.exists())
                {
                    link = prj.getFile(path.lastSegment() + "_" + cpt);
                    cpt++;
                }
                link.createLink(path, IResource.NONE, monitor);
            }
        }
    }
    
    /**
     * Reports a subtask and loads the project's model, blocking until ModelLoadManager returns.
     */
    public static void loadAutosarProject(IProject aatPrj, IProgressMonitor monitor) throws CoreException
    {
        monitor.subTask("Loading project " + aatPrj.getName());
        ModelLoadManager.INSTANCE.loadProject(aatPrj, false, false, monitor);
    }

    @Override
    public void dispose() {
        // Releases the images loaded in createControl before the base page disposes its controls.
        ImageFenvoVioManager.eINSTANCE.unloadImages();
        super.dispose();
    }
}
