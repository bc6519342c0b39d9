/*
 * Builds a new-project wizard page that links the new project to an existing Autosar project in
 * the workspace, a target component inside it, and a tool chain; simulation projects also get
 * coverage, optional profiling and three simulation-mode radios. Editing or browsing the source
 * project resolves it, reads its Autosar release (2.1 or 3.x), and loads that model's
 * compositions, atomic component types and component-to-ECU mappings into one of two holders. The
 * component Browse dialog lists that holder, and validatePage matches the typed name against it
 * and enables the simulation modes that fit the matched element. The initial-value setters must be
 * called before createControl, and the getters read widgets, so they only work after it.
 */
package fenvoVio.common;

import autosar21.genericstructure.infrastructure.identifiable.Identifiable;
import autosar21.swcomponent.components.AtomicSoftwareComponentType;
import autosar21.swcomponent.components.CalprmComponentType;
import autosar21.swcomponent.components.SensorActuatorSoftwareComponentType;
import autosar21.swcomponent.composition.CompositionType;
import autosar21.system.swmapping.SwCompToEcuMapping;
import autosar21.util.Autosar21ReleaseDescriptor;

import autosar3x.system.swmapping.SwcToEcuMapping;
import autosar3x.util.Autosar3xReleaseDescriptor;

import java.util.ArrayList;
import java.util.List;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.common.util.IdentifiableUtil;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

import util.autosar21.ModelAnalysis;

/**
 * The inherited page supplies the new project's name and location fields; this class adds its own
 * groups below them in the same composite.
 */
public class NewFenvoVioPage extends WizardNewProjectCreationPage {

  private Text fProjectText;
  private Label fSourceProjectLabel;
  private Text fSourceProjectText;
  private Button fSourceProjectButton;
  private Label fComponentLabel;
  private Text fComponentText;
  private Button fComponentButton;
  private Combo fToolChainCombo;
  private Label fToolChainLabel;

  private Button fEnableCoverageButton;
  private Button fEnableProfilingButton;

  private Button fVFBSimulationButton;
  private Button fSASimulationButton;
  private Button fECUSimulationButton;
  
  /**
   * toolChainsName and toolChainsId are parallel arrays, because getToolChainId returns the id at
   * the combo's selection index, so both must keep the same order and length; with
   * defaultToolChainIndex 1 the page starts on "CDT - MinGW toolchain", which maps to
   * "MinGWToolchain".
   */
  public static String[] toolChainsName = {"CDT - Cygwin toolchain", "CDT - MinGW toolchain"};
  public static String[] toolChainsId = {"CygwinToolchain", "MinGWToolchain"};
  public static int defaultToolChainIndex = 1;

  /**
   * Project last resolved from the source field or the Browse dialog; component browsing and
   * validatePage read the release from it, and an emptied source field leaves the previous value
   * in place.
   */
  private IProject aatProject;

  /**
   * Holds the 2.1 elements loaded for the current source project; getComponents concatenates
   * compositions, then atomic types, then mappings into one array that feeds both the selection
   * dialog and the name check in validatePage, and is empty until a project is loaded.
   */
  private class ComponentsForAutosar21 {
    private List<CompositionType> compositionTypes = new ArrayList<>();
    private List<AtomicSoftwareComponentType> atomicSoftwareComponentTypes = new ArrayList<>();
    private List<SwCompToEcuMapping> swCompToEcuMappings = new ArrayList<>();

    private Identifiable[] getComponents() {
      List<Identifiable> list = new ArrayList<>(this.compositionTypes);
      list.addAll(this.atomicSoftwareComponentTypes);
      list.addAll(this.swCompToEcuMappings);
      return list.toArray(new Identifiable[list.size()]);
    }

    /**
     * Setters swap in the given lists wholesale, so each load replaces what an earlier project
     * left rather than adding to it.
     */
    public void setCompositionTypes(final List<CompositionType> compositionTypes) {
      this.compositionTypes = compositionTypes;
    }

    public void setAtomicSoftwareComponentTypes(final List<AtomicSoftwareComponentType> atomicSoftwareComponentTypes) {
      this.atomicSoftwareComponentTypes = atomicSoftwareComponentTypes;
    }

    public void setSwCompToEcuMappings(final List<SwCompToEcuMapping> swCompToEcuMappings) {
      this.swCompToEcuMappings = swCompToEcuMappings;
    }

  }

  /**
   * Same holder for 3.x models, with the 3.x types and the same concatenation order in
   * getComponents.
   */
  private class ComponentsForAutosar3x {
    private List<autosar3x.swcomponent.composition.CompositionType> compositionTypes = new ArrayList<>();
    private List<autosar3x.swcomponent.components.AtomicSoftwareComponentType> atomicSoftwareComponentTypes = new ArrayList<>();
    private List<SwcToEcuMapping> swcToEcuMappings = new ArrayList<>();

    private autosar3x.genericstructure.infrastructure.identifiable.Identifiable[] getComponents() {
      List<autosar3x.genericstructure.infrastructure.identifiable.Identifiable> list = new ArrayList<>(this.compositionTypes);
      list.addAll(this.atomicSoftwareComponentTypes);
      list.addAll(this.swcToEcuMappings);
      return list.toArray(new autosar3x.genericstructure.infrastructure.identifiable.Identifiable[list.size()]);
    }

    public void setCompositionTypes(final List<autosar3x.swcomponent.composition.CompositionType> compositionTypes) {
      this.compositionTypes = compositionTypes;
    }

    public void setAtomicSoftwareComponentTypes(final List<autosar3x.swcomponent.components.AtomicSoftwareComponentType> atomicSoftwareComponentTypes) {
      this.atomicSoftwareComponentTypes = atomicSoftwareComponentTypes;
    }

    public void setSwCompToEcuMappings(final List<SwcToEcuMapping> swcToEcuMappings) {
      this.swcToEcuMappings = swcToEcuMappings;
    }

  }

  /**
   * Both holders live as long as the page, and loading a project of one release leaves the other
   * holder's lists as they were.
   */
  private ComponentsForAutosar21 componentsForAutosar21 = new ComponentsForAutosar21();
  private ComponentsForAutosar3x componentsForAutosar3x = new ComponentsForAutosar3x();

  /**
   * Decides whether the simulation group is built at all; when false the coverage, profiling and
   * radio widgets are never created and stay null.
   */
  private boolean isSimulationProject = false;
  public static String EMPTY_STRING = "";
  
  /**
   * Values handed in before the page is built; setInitialValues copies them into the text fields
   * once createControl has created them.
   */
  private String initialSourceProjectField;
  private String initialComponentField;

  public NewFenvoVioPage(final String pageName, final boolean isSimulationProject) {
    super(pageName);
    this.isSimulationProject = isSimulationProject;
  }

  @Override
  public void dispose() {
    // Releases the images loaded in createControl before the inherited dispose runs.
    ImageFenvoVioManager.eINSTANCE.unloadImages();
    super.dispose();
  }

  @Override
  public void createControl(final Composite parent) {
    // Images are loaded first because the selection dialogs' label providers fetch them by key.
    ImageFenvoVioManager.eINSTANCE.loadImages();
    
    super.createControl(parent);

    // The inherited createControl has set the page control to a composite holding its name fields;
    // the extra groups are appended to that composite.
    final Composite control = (Composite) this.getControl();
    final GridLayout layout = new GridLayout();
    control.setLayout(layout);

    this.createVerticalSpacer(control, 1);
    this.createProjectSettingsGroup(control);

    if (isSimulationProject) {
      createVerticalSpacer(control, 1);
      createSimulationSettingsGroup(control);
    }

    // Putting text into the fields fires their modify listeners, so an initial source project is
    // resolved and its components loaded before validatePage decides whether the page starts
    // complete.
    setInitialValues();
    setPageComplete(validatePage());
    this.setControl(control);
    this.setMessage("Create ASim Project", IMessageProvider.INFORMATION);
  }

  private void createProjectSettingsGroup(final Composite parent) {
    Group group = new Group(parent, SWT.NONE);
    group.setText("Project settings");
    GridLayout layout = new GridLayout();
    layout.numColumns = 3;
    layout.marginHeight = 5;
    layout.marginWidth = 5;
    group.setLayout(layout);

    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 1;
    group.setLayoutData(gd);

    // Source Autosar project

    fSourceProjectLabel = new Label(group, SWT.NONE);
    fSourceProjectLabel.setText("Autosar Source Project:");

    fSourceProjectText = new Text(group, SWT.BORDER | SWT.SINGLE);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    fSourceProjectText.setLayoutData(gd);
    fSourceProjectText.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(final ModifyEvent evt) {
        // Loading must come before validation so that the target component is checked against the
        // components of the project just typed, not the previous one.
        handleSourceProjectModify();
        validatePage();
      }
    });

    fSourceProjectButton = new Button(group, SWT.PUSH);
    fSourceProjectButton.setText("Browse...");
    fSourceProjectButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent evt) {
        // Setting the field's text in the handler also fires the modify listener above, which does
        // the component loading; validation runs once more here.
        handleSourceProjectButtonSelected();
        validatePage();
      }

    });

    // Component name

    fComponentLabel = new Label(group, SWT.NONE);
    fComponentLabel.setText("Target Component:");

    fComponentText = new Text(group, SWT.BORDER | SWT.SINGLE);
    gd = new GridData(GridData.FILL_HORIZONTAL);
    fComponentText.setLayoutData(gd);
    fComponentText.addModifyListener(new ModifyListener() {

      @Override
      public void modifyText(final ModifyEvent evt) {
        validatePage();
      }
    });

    fComponentButton = new Button(group, SWT.PUSH);
    fComponentButton.setText("Browse...");
    fComponentButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(final SelectionEvent evt) {
        // No explicit validation is needed: writing the chosen name into the component field fires
        // that field's modify listener, which validates.
        handleTargetComponentButtonSelected();
      }
    });

    // Tool chain choice

    fToolChainLabel = new Label(group, SWT.NONE);
    fToolChainLabel.setText("Tool chain:");

    // Read-only, so only listed names can appear; setting the text to an item selects it, which
    // keeps getSelectionIndex pointing at defaultToolChainIndex until the user changes it.
    fToolChainCombo = new Combo(group, SWT.READ_ONLY);
    fToolChainCombo.setItems( toolChainsName );
    fToolChainCombo.setText( toolChainsName[defaultToolChainIndex] );
    // Spans the two remaining columns of the three-column grid, after the label.
    fToolChainCombo.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false, 2, 1));
  }

  private void createSimulationSettingsGroup(final Composite parent) {
    Group group = new Group(parent, SWT.NONE);
    group.setText("Simulation settings");
    GridLayout layout = new GridLayout();
    layout.numColumns = 3;
    layout.marginHeight = 5;
    layout.marginWidth = 5;
    group.setLayout(layout);

    GridData gd = new GridData(GridData.FILL_HORIZONTAL);
    gd.horizontalSpan = 1;
    group.setLayoutData(gd);
    
    // Spans all three columns so each checkbox sits on its own row.
    fEnableCoverageButton = new Button(group, SWT.CHECK);
    fEnableCoverageButton.setText("Enable Coverage");
    gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
    fEnableCoverageButton.setLayoutData(gd);

    // enable profiling
    if( System.getProperty("Profiling") != null ) {
      fEnableProfilingButton = new Button(group, SWT.CHECK);
      fEnableProfilingButton.setText("Enable Profiling");
      gd = new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1);
      fEnableProfilingButton.setLayoutData(gd);
    }

    // The three radios share one parent group, so SWT lets only one of them be selected at a time.
    fVFBSimulationButton = new Button(group, SWT.RADIO);
    fVFBSimulationButton.setText("VFB Simulation");
    fVFBSimulationButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));

    fSASimulationButton = new Button(group, SWT.RADIO);
    fSASimulationButton.setText("SA Simulation");

    fECUSimulationButton = new Button(group, SWT.RADIO);
    fECUSimulationButton.setText("ECU Simulation");
  }

  private void setInitialValues() {
    if (this.initialSourceProjectField != null && !this.initialSourceProjectField.isEmpty()) {
      this.fSourceProjectText.setText(this.initialSourceProjectField);
    }

    if (this.initialComponentField != null && !this.initialComponentField.isEmpty()) {
      this.fComponentText.setText(this.initialComponentField);
    }

    // All simulation controls start disabled; validatePage enables them through
    // setSimulationSettings once the target component matches a loaded element.
    if (this.isSimulationProject) {
      fEnableCoverageButton.setEnabled(false);
      if( System.getProperty("Profiling") != null ){
        fEnableProfilingButton.setEnabled(false);
      }
      fVFBSimulationButton.setEnabled(false);
      fSASimulationButton.setEnabled(false);
      fECUSimulationButton.setEnabled(false);
    }
  }

  /**
   * Resolves the typed name to a workspace project handle; getProject returns a handle even for a
   * name that does not exist, hence the exists check below.
   */
  protected void handleSourceProjectModify() {
    if (!this.fSourceProjectText.getText().isEmpty()) {
      this.aatProject = ResourcesPlugin.getWorkspace().getRoot().getProject(this.fSourceProjectText.getText());
    }

    // Returns before touching the component field or the holders, so an unknown name keeps
    // whatever was loaded for the last valid project.
    if ((this.aatProject == null) || !this.aatProject.exists()) {
      return; // project name isn't valid
    }

    // reset target component
    this.fComponentText.setText(EMPTY_STRING);

    // get Autosar's version
    AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil.getAutosarRelease(this.aatProject);
    if (autosarRelease != null) {
      if (autosarRelease.equals(Autosar21ReleaseDescriptor.INSTANCE)) {
        loadAutosar21Project(this.aatProject);
      } else if (autosarRelease.equals(Autosar3xReleaseDescriptor.INSTANCE)) {
        loadAutosar3xProject(this.aatProject);
      }
    }
  }

  protected void handleSourceProjectButtonSelected() {
    // A cancelled dialog returns null, which is stored in aatProject before the early return,
    // while the source field keeps its text.
    this.aatProject = chooseAATProject();
    if (this.aatProject == null) {
      return;
    }

    final String projectName = this.aatProject.getName();

    // This setText triggers handleSourceProjectModify through the listener, which loads the
    // project's components and clears the component field too.
    this.fSourceProjectText.setText(projectName);
    this.fComponentText.setText(EMPTY_STRING);
  }

  /**
   * The dialog shows short names, but the field gets the fully qualified name, the same form
   * validatePage compares against; nothing happens when no project is resolved or the release is
   * neither 2.1 nor 3.x.
   */
  protected void handleTargetComponentButtonSelected() {
    if (this.aatProject != null) {
      AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil.getAutosarRelease(this.aatProject);
      if (autosarRelease != null) {
        if (autosarRelease.equals(Autosar21ReleaseDescriptor.INSTANCE)) {
          final Identifiable arelement = chooseTargetComponentForAutosar21();
          if (arelement == null) {
            return;
          }
          final String componentName = ModelAnalysis.eINSTANCE.getFullyQualifiedName(arelement);
          this.fComponentText.setText(componentName);
        } else if (autosarRelease.equals(Autosar3xReleaseDescriptor.INSTANCE)) {
          final autosar3x.genericstructure.infrastructure.identifiable.Identifiable arelement = chooseTargetComponentForAutosar3x();

          if (arelement == null) {
            return;
          }
          final String componentName = util.autosar30.ModelAnalysis.eINSTANCE.getFullyQualifiedName(arelement);
          this.fComponentText.setText(componentName);
        }
      }
    }
  }

  /**
   * Builds the handle from the current field text, so it reflects what the user typed, not
   * necessarily aatProject.
   */
  public IProject getSourceProject() {
    return ResourcesPlugin.getWorkspace().getRoot().getProject(getSourceAutosarProjectName());
  }

  /**
   * Offers only the projects from getAATProjects and returns the first selected one, or null when
   * the dialog is cancelled.
   */
  protected IProject chooseAATProject() {
    IProject[] projects = getAATProjects();

    ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider() {

      /*
       * (non-Javadoc)
       * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
       */
      @Override
      public String getText(final Object element) {
        if (element instanceof IProject) {
          return ((IProject) element).getName();
        }
        return super.getText(element);
      }

      /*
       * (non-Javadoc)
       * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
       */
      @Override
      public Image getImage(final Object element) {
        // Every project gets the same image regardless of element.
        return ImageFenvoVioManager.eINSTANCE.getImage("ProjectImage");
      }
    });
    dialog.setTitle("Select an Autosar project");
    dialog.setMessage("Select an Autosar project");
    dialog.setElements(projects);
    if (dialog.open() == Window.OK) {
      return (IProject) dialog.getFirstResult();
    }
    return null;
  }

  /**
   * Enables coverage, profiling if present, and each radio according to its flag, then adjusts the
   * radio selection.
   */
  protected void setSimulationSettings(final boolean enableVFBSimu, final boolean enableSASimu, final boolean enableECUSimu) {

    fEnableCoverageButton.setEnabled(true);
    if( System.getProperty("Profiling") != null ){
      fEnableProfilingButton.setEnabled(true);
    }
    fVFBSimulationButton.setEnabled(enableVFBSimu);
    fSASimulationButton.setEnabled(enableSASimu);
    fECUSimulationButton.setEnabled(enableECUSimu);

    // Each of these three lines yields false for a radio that is now disabled but was selected,
    // and keeps the current selection otherwise, so a disabled radio ends deselected.
    fVFBSimulationButton.setSelection(!enableVFBSimu && fVFBSimulationButton.getSelection() ? false : fVFBSimulationButton.getSelection());
    fSASimulationButton.setSelection(!enableSASimu && fSASimulationButton.getSelection() ? false : fSASimulationButton.getSelection());
    fECUSimulationButton.setSelection(!enableECUSimu && fECUSimulationButton.getSelection() ? false : fECUSimulationButton.getSelection());
    fVFBSimulationButton
        .setSelection(enableVFBSimu && !fSASimulationButton.getSelection() && !fECUSimulationButton.getSelection());
    fSASimulationButton
        .setSelection(enableVFBSimu && !fVFBSimulationButton.getSelection() && !fECUSimulationButton.getSelection());
    fECUSimulationButton
        .setSelection(enableVFBSimu && !fVFBSimulationButton.getSelection() && !fSASimulationButton.getSelection());
  }

  /**
   * True when any of the three radios is selected; validatePage rejects simulation projects where
   * this is false.
   */
  protected boolean isSimulationSettings() {
    boolean selection = fVFBSimulationButton.getSelection();
    selection |= fSASimulationButton.getSelection();
    selection |= fECUSimulationButton.getSelection();
    return selection;
  }

  /**
   * Returns null both when no source project is resolved (after an information dialog) and when
   * the dialog is cancelled; the caller treats both as no change.
   */
  protected Identifiable chooseTargetComponentForAutosar21() {
    // Autosar 2.1
    final Identifiable[] objects = getComponentsForAutosar21();
    if (objects == null) {
      return null;
    }
    ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider() {

      /*
       * (non-Javadoc)
       * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
       */
      @Override
      public String getText(final Object element) {
        if (element instanceof Identifiable) {
          // Only the short name is shown, so two elements with the same short name in different
          // packages look alike in the list.
          return IdentifiableUtil.getShortName(element);
        }
        return super.getText(element);
      }

      /*
       * (non-Javadoc)
       * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
       */
      @Override
      public Image getImage(final Object element) {
        // Tests run in order and the first match wins; elements of none of the four types, such as
        // the mapping entries, get no image.
        if (element instanceof CompositionType) {
          return ImageFenvoVioManager.eINSTANCE.getImage("CompositionTypeImage");
        } else if (element instanceof SensorActuatorSoftwareComponentType) {
          return ImageFenvoVioManager.eINSTANCE.getImage("SensorActuatorComponentTypeImage");
        } else if (element instanceof AtomicSoftwareComponentType) {
          return ImageFenvoVioManager.eINSTANCE.getImage("AtomicComponentTypeImage");
        } else if (element instanceof CalprmComponentType) {
          return ImageFenvoVioManager.eINSTANCE.getImage("CalibrationParameterComponentTypeImage");
        }
        return null;
      }
    });
    dialog.setTitle("Component selection");
    dialog.setMessage("Choose a software component or a compostion to simulate");
    dialog.setElements(objects);

    int result = dialog.open();
    if (result == Window.OK) {
      return (Identifiable) dialog.getFirstResult();
    }
    return null;
  }

  /**
   * Mirror of the 2.1 chooser using the 3.x element types; same null returns for no project and
   * cancel.
   */
  protected autosar3x.genericstructure.infrastructure.identifiable.Identifiable chooseTargetComponentForAutosar3x() {
    // Autosar 3.x
    final autosar3x.genericstructure.infrastructure.identifiable.Identifiable[] objects = getComponentsForAutosar3x();
    if (objects == null) {
      return null;
    }
    ElementListSelectionDialog dialog = new ElementListSelectionDialog(getShell(), new LabelProvider() {

      /*
       * (non-Javadoc)
       * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
       */
      @Override
      public String getText(final Object element) {
        if (element instanceof autosar3x.genericstructure.infrastructure.identifiable.Identifiable) {
          return IdentifiableUtil.getShortName(element);
        }
        return super.getText(element);
      }

      /*
       * (non-Javadoc)
       * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
       */
      @Override
      public Image getImage(final Object element) {
        if (element instanceof autosar3x.swcomponent.composition.CompositionType) {
          return ImageFenvoVioManager.eINSTANCE.getImage("CompositionTypeImage");
        } else if (element instanceof autosar3x.swcomponent.components.SensorActuatorSoftwareComponentType) {
          return ImageFenvoVioManager.eINSTANCE.getImage("SensorActuatorComponentTypeImage");
        } else if (element instanceof autosar3x.swcomponent.components.AtomicSoftwareComponentType) {
          return ImageFenvoVioManager.eINSTANCE.getImage("AtomicComponentTypeImage");
        } else if (element instanceof autosar3x.swcomponent.components.CalprmComponentType) {
          return ImageFenvoVioManager.eINSTANCE.getImage("CalibrationParameterComponentTypeImage");
        }
        return null;
      }
    });
    dialog.setTitle("Component selection");
    dialog.setMessage("Choose a software component or a compostion to simulate");
    dialog.setElements(objects);

    int result = dialog.open();
    if (result == Window.OK) {
      return (autosar3x.genericstructure.infrastructure.identifiable.Identifiable) dialog.getFirstResult();
    }
    return null;
  }

  /**
   * Collects the workspace's open projects that carry the Autosar nature; closed projects are
   * skipped before getNature, which would fail on them.
   */
  protected IProject[] getAATProjects() {
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    IProject[] projects = root.getProjects();

    ArrayList<IProject> foundProjects = new ArrayList<>();

    for (IProject project : projects) {

      try {
        if (project.isOpen() && (project.getNature("org.artop.aal.workspace.autosarnature") != null)) {
          foundProjects.add(project);
        }
      } catch (CoreException e) {
        e.printStackTrace();
      }
    }

    return foundProjects.toArray(new IProject[foundProjects.size()]);
  }

  /**
   * Null signals the caller to stop after the user has been told a source project is needed;
   * otherwise the array can still be empty if nothing was loaded.
   */
  protected Identifiable[] getComponentsForAutosar21() {
    if (this.aatProject == null) {
      MessageDialog.openInformation(this.getShell(), "Project_required", "Source_Project_must_be_entered_before_searching_for_a_component");
      return null;
    }

    return this.componentsForAutosar21.getComponents();
  }

  protected autosar3x.genericstructure.infrastructure.identifiable.Identifiable[] getComponentsForAutosar3x() {
    if (this.aatProject == null) {
      MessageDialog.openInformation(this.getShell(), "Project_required", "Source_Project_must_be_entered_before_searching_for_a_component");
      return null;
    }

    return this.componentsForAutosar3x.getComponents();
  }

  /**
   * Replaces all three 2.1 lists with the results of scanning the given project.
   */
  private void loadAutosar21Project(final IProject project) {
    // Autosar 2.1
    final List<CompositionType> compositionTypes = ModelAnalysis.eINSTANCE.findCompositions(project);
    this.componentsForAutosar21.setCompositionTypes(compositionTypes);
    final List<AtomicSoftwareComponentType> atomicComponentTypes = ModelAnalysis.eINSTANCE.findAtomicSoftwareComponentTypes(project);
    this.componentsForAutosar21.setAtomicSoftwareComponentTypes(atomicComponentTypes);
    final List<SwCompToEcuMapping> swCompToEcuMappings = ModelAnalysis.eINSTANCE.findSwCompToEcuMappings(project);
    this.componentsForAutosar21.setSwCompToEcuMappings(swCompToEcuMappings);
  }

  /**
   * Replaces all three 3.x lists using the 3.x model analysis helper.
   */
  private void loadAutosar3xProject(final IProject project) {
    // Autosar 3.x
    final List<autosar3x.swcomponent.composition.CompositionType> compositionTypes = util.autosar30.ModelAnalysis.eINSTANCE
        .findCompositions(project);
    this.componentsForAutosar3x.setCompositionTypes(compositionTypes);
    final List<autosar3x.swcomponent.components.AtomicSoftwareComponentType> atomicComponentTypes = util.autosar30.ModelAnalysis.eINSTANCE
        .findAtomicSoftwareComponentTypes(project);
    this.componentsForAutosar3x.setAtomicSoftwareComponentTypes(atomicComponentTypes);
    final List<SwcToEcuMapping> swCompToEcuMappings = util.autosar30.ModelAnalysis.eINSTANCE.findSwcToEcuMappings(project);
    this.componentsForAutosar3x.setSwCompToEcuMappings(swCompToEcuMappings);
  }

  @Override
  protected boolean validatePage() {
    // Starting from no error and an incomplete page means every early return below leaves the page
    // incomplete with at most one error message.
    setErrorMessage(null);
    setPageComplete(false);

    IWorkspace workspace = ResourcesPlugin.getWorkspace();

    // Validation can run before this page's text fields are built, for example from the inherited
    // name field; it stops here while they are still missing.
    if (fProjectText == null && fComponentText == null && fSourceProjectText == null)
    { return false; }

    if (!super.validatePage())
    { return false; }

    // check project path length, counted without separators
    String projectLocation = workspace.getRoot().getLocation().toString() + "/" + this.getProjectName();
    projectLocation = projectLocation.replaceAll("/", "");
    if (projectLocation.length() > 108) {
      this.setErrorMessage("Project path is too long");
      return false;
    }

    // check source Autosar project name
    final String sourceProjectName = this.fSourceProjectText.getText();
    if (sourceProjectName.isEmpty()) {
      this.setErrorMessage("Source Autosar Project field is empty");
      return false;
    }

    // Checks the name is a legal project name before looking it up, so illegal names get the
    // workspace's own message.
    final IStatus status = workspace.validateName(sourceProjectName, IResource.PROJECT);
    if (!status.isOK()) {
      this.setErrorMessage(status.getMessage());
      return false;
    }

    IProject project = workspace.getRoot().getProject(sourceProjectName);
    if (!project.exists()) {
      this.setErrorMessage("Project " + sourceProjectName + " does not exist");
      return false;
    }
    if (!project.isOpen()) {
      this.setErrorMessage("Project " + sourceProjectName + " is not open");
      return false;
    }
    try {
      if (project.getNature("org.artop.aal.workspace.autosarnature") == null) {
        this.setErrorMessage("Project " + sourceProjectName + " is not an Autosar project");
        return false;
      }
    } catch (CoreException e) {
      e.printStackTrace();
    }

    // check target component
    final String component = this.fComponentText.getText();
    if (component.isEmpty()) {
      this.setErrorMessage("Target Component is empty");
      return false;
    }

    boolean componentExist = false;
    // The release comes from aatProject rather than from sourceProjectName; they agree once the
    // source field's listener has resolved the typed name, and any release other than 2.1 or 3.x
    // leaves componentExist false.
    AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil.getAutosarRelease(this.aatProject);
    if (Autosar21ReleaseDescriptor.INSTANCE.equals(autosarRelease)) {
      // Autosar 2.1
      for (final Identifiable ident : this.componentsForAutosar21.getComponents()) {

        // The first element whose fully qualified name equals the field text counts as a match;
        // the loop stops there.
        if (component.equals(ModelAnalysis.eINSTANCE.getFullyQualifiedName(ident))) {
          componentExist = true;

          // Compositions and atomic types enable only VFB, mappings enable VFB and SA; none of
          // these calls enables the ECU radio.
          if (this.isSimulationProject) {
            if (ident instanceof CompositionType) {
              setSimulationSettings(true, false, false);
            } else if (ident instanceof AtomicSoftwareComponentType) {
              setSimulationSettings(true, false, false);
            } else if (ident instanceof SwCompToEcuMapping) {
              setSimulationSettings(true, true, false);
            }
          }
          break;
        }
      }
    } else if (Autosar3xReleaseDescriptor.INSTANCE.equals(autosarRelease)) {
      // Autosar 3.x
      for (final autosar3x.genericstructure.infrastructure.identifiable.Identifiable ident : this.componentsForAutosar3x.getComponents()) {

        if (component.equals(util.autosar30.ModelAnalysis.eINSTANCE.getFullyQualifiedName(ident))) {
          componentExist = true;

          if (this.isSimulationProject) {
            if (ident instanceof autosar3x.swcomponent.composition.CompositionType) {
              setSimulationSettings(true, false, false);
            } else if (ident instanceof autosar3x.swcomponent.components.AtomicSoftwareComponentType) {
              setSimulationSettings(true, false, false);
            } else if (ident instanceof SwcToEcuMapping) {
              setSimulationSettings(true, true, false);
            }
          }
          break;
        }
      }
    }

    if (!componentExist) {
      this.setErrorMessage("Target component " + component + " does not exist");
      return false;
    }

    if (this.isSimulationProject) {
      // Checked after the component match, because setSimulationSettings may have just changed
      // which radio is selected.
      if (!this.isSimulationSettings()) {
        this.setErrorMessage("Simulation mode is not specified");
        return false;
      }
    }

    // All is OK
    setPageComplete(true);
    return true;
  }

  /**
   * An empty label spanning colSpan columns; giving it the parent's font makes the gap one text
   * line high.
   */
  protected void createVerticalSpacer(final Composite comp, final int colSpan) {
    Label label = new Label(comp, SWT.NONE);
    GridData gd = new GridData();
    gd.horizontalSpan = colSpan;
    label.setLayoutData(gd);
    label.setFont(comp.getFont());
  }

  /**
   * Must be called before createControl, which is where the value is copied into the field.
   */
  public void setInitialAutosarSourceProject(final String sourceAutosarProjectName) {
    this.initialSourceProjectField = sourceAutosarProjectName;
  }

  public String getSourceAutosarProjectName() {
    return this.fSourceProjectText.getText();
  }

  public void setInitialComponentName(final String componentName) {
    this.initialComponentField = componentName;
  }

  public String getComponentName() {
    return this.fComponentText.getText();
  }

  /**
   * Reads the combo's selection index and returns the id at that index in toolChainsId.
   */
  public String getToolChainId(){
    int selectionIndex = fToolChainCombo.getSelectionIndex();
    return toolChainsId[selectionIndex];
  }

  /**
   * Returns the first selected radio in VFB, SA, ECU order as a mode string, or "" when none is
   * selected or this is not a simulation project.
   */
  public String getSimulationSettings() {
    String simulationMode = "";

    if (this.isSimulationProject) {
      simulationMode = fVFBSimulationButton.getSelection() ? "VFBSimulation"
          : fSASimulationButton.getSelection() ? "SASimulation" : fECUSimulationButton.getSelection() ? "ECUSimulation" : "";
    }

    return simulationMode;
  }

  /**
   * Reads the coverage checkbox, which is created only for simulation projects.
   */
  public boolean isCoverageEnabled() {
    return fEnableCoverageButton.getSelection();
  }

  /**
   * Returns false whenever the "Profiling" property is absent, since the checkbox was not created
   * in that case.
   */
  public boolean isProfilingEnabled() {
    if( System.getProperty("Profiling") == null ){
      return false;
    }
    return fEnableProfilingButton.getSelection();
  }
}
