/*
 * Runs an ASim simulation of a workspace project from an Eclipse launch configuration, in two
 * phases that the debug framework calls in order: finalLaunchCheck, then launch. finalLaunchCheck
 * records the configuration name in a list on the workspace root and copies the configuration
 * attributes into a TargetParameters. It then clears old coverage and profiling output, builds the
 * project if its target is not generated, and regenerates wrappers inside a workspace operation.
 * The generationStatus field carries the result of that generation back out of the nested block.
 * launch schedules a SimulateTarget job, and in Automatic mode it attaches a listener that shows
 * the ElnoNex view, waits on a daemon thread for the simulated process to end and then runs
 * postSimulate.
 */
package launchConfigurations.tabGroup;

import actions.common.LaunchConfigurationAction;

import zenrerix.ZenreRixFileParser;
import zenrerix.navigator.InfoCoverage;

import galviren.navigator.InfoProfiling;

import elnonex.view.common.ElnoNex;

import autosar21.util.Autosar21ReleaseDescriptor;

import autosar3x.util.Autosar3xReleaseDescriptor;

import com.geensoft.cdt.project.CDTProjectManager;
import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.ccg.Util;
import com.calveria.ab.common.PlatformLogUtil;
import com.calveria.ab.common30.utils.ARPackageUtil;

import core.autosar21.GenerateWrapper;
import core.common.SimulateTarget;

import java.util.Map;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.util.CodeBlock;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.JavaLaunchDelegate;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PartInitException;

import util.common.FileManagement;
import util.common.ProjectManagement;
import util.common.SystemUtil;
import util.common.TargetParameters;
import util.common.TargetTypeEnum;

/**
 * Launch delegate whose finalLaunchCheck prepares and regenerates the project and whose launch
 * starts the simulation job; every view change goes through Display.syncExec, so callers block
 * until the UI thread has run it.
 */
@SuppressWarnings("restriction")
public class ASimLaunchConfigurationDelegate extends JavaLaunchDelegate implements IDebugEventSetListener {

  protected static String EMPTY_STRING = "";  //$NON-NLS-1$

  protected static String run = "run";  //$NON-NLS-1$

  protected static String debug = "debug";  //$NON-NLS-1$

  public static String asimLaunchMode = "com.calveria.ab.asim.ui.asimLaunchMode"; //$NON-NLS-1$

  /**
   * Used as both the qualifier and the local name of the workspace-root persistent property that
   * holds the list of launched configuration names.
   */
  public static String asimLaunchConfigurationProperty = "com.ab.asim.ui.launchConfiguration"; //$NON-NLS-1$

  /**
   * Outcome of the last wrapper generation, written inside the workspace runnable and read once
   * finalLaunchCheck returns; it is reset to OK_STATUS before each generation.
   */
  IStatus generationStatus = Status.OK_STATUS;

  /**
   * Returning false skips the framework's own build before the launch; finalLaunchCheck builds the
   * project itself, and only when the target is not yet generated.
   */
  @Override
  public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException {
    return false;
  }

  @Override
  public boolean finalLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException {
    // The list is stored on the workspace root, not on a project, so it covers every launch
    // configuration in the workspace.
    QualifiedName key = new QualifiedName(asimLaunchConfigurationProperty, asimLaunchConfigurationProperty);
    String property = ResourcesPlugin.getWorkspace().getRoot().getPersistentProperty(key);
    if (property!=null) {
      property = addOrCreatePersistentProperties(property, configuration.getName());
    } else {
      // The first entry starts the ';'-terminated list; later launches move the name to the front
      // through addOrCreatePersistentProperties.
      property = configuration.getName() + ";"; //$NON-NLS-1$
    }
    ResourcesPlugin.getWorkspace().getRoot().setPersistentProperty(key, property);
    LaunchConfigurationAction.forceMenuRefresh();
    String projectName = configuration.getAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, EMPTY_STRING); 

    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
    // Returning false here aborts the launch before any generation or view change, after the
    // message is printed to the standard console.
    if (!project.exists() || !project.isOpen()) {
      SystemUtil.eINSTANCE.showConsoleByName("Standard console");
      SystemUtil.err.println("Project " + projectName + " does not exist or is not open.");
      return false;
    }
    TargetParameters tp = new TargetParameters();
    tp.setProject(project);
    tp.setValidateModel(configuration.getAttribute(Messages.ASimMainTab_ASIM_VALIDATE_MODEL_FIRST, false));
    TargetTypeEnum targetType = getSimulationModeAttribute(configuration, mode);
    tp.setTargetType(targetType);
    // RTRT stays off in Interactive and Debug modes whatever the configuration says.
    tp.setRtrtEnable((targetType == TargetTypeEnum.Automatic)?configuration.getAttribute(Messages.ASimMainTab_ASIM_RTRT_ENABLE, false):false);
    
    tp.setLogEnable(configuration.getAttribute(Messages.ASimLogTab_ASIM_LOG_ENABLE_BOOLEAN, false));
    tp.setLogDirectory(configuration.getAttribute(Messages.ASimLogTab_ASIM_LOG_DIRECTORY_NAME, EMPTY_STRING));
    tp.setDefaultFileName(configuration.getAttribute(Messages.ASimLogTab_ASIM_DEFAULT_FILE_NAME, EMPTY_STRING));

    tp.setScenarioCMatrix(configuration.getAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX,EMPTY_STRING));
    tp.setScenarioCMap(configuration.getAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MAP, EMPTY_STRING));
    tp.setScenarioIsnMatrix(configuration.getAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_Isn_MATRIX,EMPTY_STRING));
    tp.setScenarioIsnMap(configuration.getAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_Isn_MAP, EMPTY_STRING));

    // An early true return skips the view resets, the builds, the wrapper generation and
    // super.finalLaunchCheck; the launch then runs whatever was generated before.
    if ("true".equals(FileManagement.getProperty(project, "DISABLE_REGENERATION"))) {
      SystemUtil.out.println("\"Disable Regeneration\" option is checked, the model will not be regenerated even if needed. It will only be executed.");
      return true;
    }

    // Replaces the "#component#" placeholder (11 characters) with the last path segment of the
    // simulated component; e.g. "log_#component#.txt" with component "/pkg/Comp" gives prefix
    // "log_", suffix ".txt" and file name "log_Comp.txt". A component with no '/' is used whole,
    // because lastIndexOf returns -1.
    if (tp.getDefaultFileName().contains("#component#")) {
      String prefix = tp.getDefaultFileName().substring(0, tp.getDefaultFileName().indexOf("#component#"));
      String suffix = tp.getDefaultFileName().substring(tp.getDefaultFileName().indexOf("#component#")+11);
      String componentName = FileManagement.getProperty(project, "SIMULATED_COMPONENT_SHORTNAME");
      String shortname = componentName.substring(componentName.lastIndexOf("/") + 1, componentName.length());
      tp.setDefaultFileName(prefix+shortname+suffix);
    }

    FileManagement.eINSTANCE.convertToPortablePath(tp.getLogDirectory());
    // Ensures a non-empty log directory ends with '/', so "logs" becomes "logs/"; an empty
    // directory stays empty.
    if (!tp.getLogDirectory().isEmpty() && !tp.getLogDirectory().endsWith("/")) 
      tp.setLogDirectory(tp.getLogDirectory().concat("/"));

    if (targetType == TargetTypeEnum.Automatic)
      showElnoNexView();
    else 
      hideElnoNexView();


    // clean the coverage information files and GCDA files
    resetZenreRixView(project);
    
    // The view is hidden only when the property is exactly "false"; when the property is absent
    // the view is left as it is.
    if ("false".equals(FileManagement.getProperty(project, "ENABLE_COVERAGE"))) {
      hideZenreRixView();
    }
    
    if ("true".equals(FileManagement.getProperty(project, "ENABLE_PROFILING"))) {
      resetGalviRenView(project);
    } else {
    	hideGalviRenView();
    }

    // Builds once and checks again; if the target is still not generated the launch is aborted.
    if (!CDTProjectManager.eINSTANCE.isTargetGenerated(project)) {
      project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
      if (!CDTProjectManager.eINSTANCE.isTargetGenerated(project)) {
        return false;
      }
    }

    // run the wrapper builder of the project, if configured
    ICommand[] commands = project.getDescription().getBuildSpec();
    // Each build command in the project's build spec that names the wrapper builder is run with
    // its own arguments.
    for (ICommand command : commands) {
      if ("com.calveria.ab.asim.asimWrapperBuilder".equals(command.getBuilderName())) {
        project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, "com.calveria.ab.asim.asimWrapperBuilder", command.getArguments(), monitor);
      }
    }

    // mark the project as generating wrappers until the generation is over
    ProjectManagement.eINSTANCE.setGenerateState(project, "WrapperGeneration"); 
    // Paired with enableBrokenWorkspaceListeners in the finally block, so the listeners are
    // restored even when generation throws.
    Util.disableBrokenWorkspaceListeners();
    // Reset for each launch, so the status of an earlier launch never decides this one.
    generationStatus = Status.OK_STATUS;
    try {
      ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
        public void run(IProgressMonitor monitor) throws CoreException {
          // The block is tied to the model object picked from the project and runs through execRW
          // under the label "ASim generation".
          new CodeBlock.ReturnVoid(ARPackageUtil.pickEObject(project)) {
            public void block() {
              try {
                AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil.getAutosarRelease(project);
                // Only AUTOSAR 2.1 and 3.x projects generate wrappers; for any other release
                // generationStatus keeps the OK_STATUS set above.
                if (autosarRelease.equals(Autosar21ReleaseDescriptor.INSTANCE)) {
                  GenerateWrapper genModelJob = new GenerateWrapper(tp);
                  generationStatus = genModelJob.runInWorkspace(monitor);
                } else if (autosarRelease.equals(Autosar3xReleaseDescriptor.INSTANCE)) {
                  core.autosar30.GenerateWrapper genModelJob = new core.autosar30.GenerateWrapper(tp);
                  generationStatus = genModelJob.runInWorkspace(monitor);
                }
              } catch (Exception e) {
                // Any exception is logged, and generationStatus becomes whatever the error dialog
                // returns, so the check at the end decides on that status.
                PlatformLogUtil.logAsError(Activator.getDefault(), e);
                generationStatus = SystemUtil.aSimErrorDialog("Internal error during ASim generation", null);
              }
            }
          }.execRW("ASim generation");
        }
      }, monitor);
    } finally {
      Util.enableBrokenWorkspaceListeners();
      // Clears the "WrapperGeneration" state set before the run, on both normal and exceptional
      // exit.
      ProjectManagement.eINSTANCE.setGenerateState(project, "none");
    }

    boolean result = super.finalLaunchCheck(configuration, mode, monitor);

    // The launch proceeds only when generationStatus is the OK_STATUS constant and the superclass
    // check also passed.
    return generationStatus==Status.OK_STATUS?result:false;
  }

  /**
   * Reads the mode from the configuration attribute, builds the job, wires up the ElnoNex listener
   * and only then schedules, so the listener is in place before the job can finish.
   */
  @Override
  public synchronized void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {
    String projectName = configuration.getAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, EMPTY_STRING); 

    TargetTypeEnum simulationModeEnum = getSimulationModeAttribute(configuration, mode);

    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    final IProject project    = root.getProject(projectName);

    // job that runs the simulation in the background
    SimulateTarget launchModelJob = new SimulateTarget(project, simulationModeEnum);
    // Must come before schedule(); in modes other than Automatic it adds nothing.
    launchElnoNex(simulationModeEnum, project, launchModelJob, monitor);

    /*
     * the job holds the refresh, modify and create rules of the workspace root
     */
    IResourceRuleFactory ruleFactory = root.getWorkspace().getRuleFactory();
    // Combining the refresh, modify and create rules on the root keeps other jobs that need any of
    // these rules on the workspace from running alongside the simulation.
    ISchedulingRule rule = new MultiRule(new ISchedulingRule[] {ruleFactory.refreshRule(root), ruleFactory.modifyRule(root), ruleFactory.createRule(root)});
    launchModelJob.setRule(rule);
    // Marks the job as started by the user, so Eclipse shows its progress to the user.
    launchModelJob.setUser(true);
    launchModelJob.schedule();
  }

  /**
   * Moves the name of the launch configuration to the front of the
   * ';'-separated list stored in the PersistentProperties of the current
   * Eclipse workspace, adding it if missing.
   *
   * @param property the current list
   * @param configurationName name of the launch configuration
   * @return the updated list
   */
  public static String addOrCreatePersistentProperties(String property, String configurationName) {
    // Moves the name to the front of the list; "b;a;" with "a" becomes "a;b;", and "b;" with "a"
    // becomes "a;b;". Only a whole entry is removed, so "ba;" keeps its entry for "a".
    if (property.contains(configurationName)) {
      // Prefixing ';' lets the first entry match as ";name;" like the others, and substring(1)
      // drops the added ';' again; replace removes every whole-entry occurrence of the name.
      property = (";" + property).replace(";" + configurationName + ";", ";").substring(1);
    }
    // The name is always prepended, so when contains matched only part of another entry, as in
    // "ba;", the result still gains its own entry: "a;ba;".
    property = configurationName + ";" + property;
    return property;
  }

  /**
   * Only Automatic mode registers a listener; it acts only when the job finished with an OK result
   * and the display is available.
   */
  private void launchElnoNex(TargetTypeEnum simulationModeEnum, final IProject project, final SimulateTarget launchModelJob, final IProgressMonitor monitor) {
      
  	if (simulationModeEnum == TargetTypeEnum.Automatic) { 
      final Display display = Activator.getDefault().getWorkbench().getDisplay();
      launchModelJob.addJobChangeListener(new JobChangeAdapter() 
      {
          @Override
          public void done(IJobChangeEvent event)
          {
            if(event.getResult().isOK())
            {
              IPath reportPath = FileManagement.eINSTANCE.getReportPath(project);
              // Read on the job thread once the job is done, before switching to the UI thread,
              // and passed on to the wait thread.
              final ILaunch launchedSimulation = launchModelJob.getSimulator().getLaunchedSimulation();
              if(display != null && !display.isDisposed()){
                // syncExec keeps the job's done callback blocked until the view is shown, the wait
                // thread started and the report analysis has run.
                display.syncExec(new Runnable() {
                  public void run() {
                    try {
                      ElnoNex elnoNex = (ElnoNex)Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
                                        getActivePage().showView("com.calveria.ab.asim.ui.elnonex");
                      elnoNex.setSimulationIsRunning(true);
                      // wait in the background for the simulation to end, then run the post-simulation steps
                      waitForSimulationProcess(project,launchedSimulation, elnoNex, monitor);
                      // Runs on the UI thread right after the wait thread starts, using the report
                      // path read when the job finished.
                      elnoNex.simulationAnalyser.analyseReport(reportPath.toFile(), true);
                    } catch (PartInitException e) {
                      e.printStackTrace();
                    }
                  }
                 });
              }
            }
          }
      });

    }
  }

  /**
   * Maps the configuration's simulation mode text to a TargetTypeEnum; any other value, including
   * a missing attribute (empty string), gives Debug. The mode argument is not consulted.
   */
  private TargetTypeEnum getSimulationModeAttribute(ILaunchConfiguration configuration, String mode) throws CoreException {
    String simulationMode = configuration.getAttribute(Messages.ASimMainTab_ASIM_SIMULATION_MODE_NAME, EMPTY_STRING);
    if (Messages.ASimMainTab_Automatic.equals(simulationMode)) {
      return TargetTypeEnum.Automatic;
    } else if (Messages.ASimMainTab_Interactive.equals(simulationMode)) {
      return TargetTypeEnum.Interactive;
    } else {
      return TargetTypeEnum.Debug;
    }
  }

  /**
   * Starts a daemon thread, so the JVM is not kept alive by it, that polls the launch every 500 ms
   * until it terminates, then clears the running flag and runs postSimulate on that same thread.
   */
  private void waitForSimulationProcess(final IProject project, final ILaunch launchedSimulation, final ElnoNex elnoNex, final IProgressMonitor monitor) {
    class WaitProcess extends Thread {
      public WaitProcess() {
        super("WaitProcess");
        setDaemon(true);
      }

      @Override
      public void run() {
        try {
          // With no launch or no processes the loop is skipped and post-simulation runs at once.
          if(launchedSimulation != null && launchedSimulation.getProcesses().length != 0) {
            while(!launchedSimulation.isTerminated()) {
              sleep(500);
            }
          }
          elnoNex.setSimulationIsRunning(false);
          postSimulate(project, monitor);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
    WaitProcess waitProcess = new WaitProcess();
    waitProcess.start();
  }

  /**
   * Runs after the simulation on the wait thread: refreshes and runs the gcov builder when
   * coverage or profiling is on, shows the matching views, then validates the document of a single
   * referenced project.
   */
  private void postSimulate(final IProject project, final IProgressMonitor monitor) {
    try {
      if ("true".equals(FileManagement.getProperty(project, "ENABLE_COVERAGE")) ||
        "true".equals(FileManagement.getProperty(project, "ENABLE_PROFILING"))) {
        // The refresh lets the workspace see files written by the simulation before the gcov
        // builder runs.
        project.refreshLocal(IProject.DEPTH_INFINITE, monitor);
        ICommand[] commands = project.getDescription().getBuildSpec();
        for (ICommand command : commands) {
          // if gcovFileGenerationBuilder is part of the commands of the
          // project
          // execute the process in order to generate the .gcov file
          if ("com.calveria.ab.asim.ui.gcovFileGenerationBuilder".equals(command.getBuilderName())) {
            project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, "com.calveria.ab.asim.ui.gcovFileGenerationBuilder", command.getArguments(), monitor);
          }
        }
      }

      if ("true".equals(FileManagement.getProperty(project, "ENABLE_COVERAGE"))) {
        showZenreRixView(project);
      }
      
      if ("true".equals(FileManagement.getProperty(project, "ENABLE_PROFILING"))) {
        showGalviRenView(project);
      }
        
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    
    // Runs even if the coverage and profiling steps threw, because their exception is caught
    // above; it acts only when exactly one project is referenced.
    IProject[] referencedProjects = ProjectManagement.eINSTANCE.getReferencedProjects(project);
    if (referencedProjects.length==1) {
      IProject referencedProject = referencedProjects[0];
      IFolder folder = referencedProject.getFolder("Documents");
      if (folder.exists()) {
        IFile document = folder.getFile("ASim_Document.html");
        if (document.exists()) {
          FileManagement.eINSTANCE.validate(document);
        }
      }
    }
  }
  
  /**
   * Finds the ElnoNex view on the active page and hides it, on the UI thread.
   */
  private void hideElnoNexView() {
    final Display display = Activator.getDefault().getWorkbench().getDisplay();
    if(display != null && !display.isDisposed()){
      display.syncExec(new Runnable() {
        public void run() {
          IViewPart elnoNexView = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.calveria.ab.asim.ui.elnonex");
          Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(elnoNexView);
        }
      });
    }    
  }
  /**
   * Opens or activates the ElnoNex view and clears its test suites and tree before an Automatic
   * run.
   */
  private void showElnoNexView() {
    final Display display = Activator.getDefault().getWorkbench().getDisplay();
    if(display != null && !display.isDisposed()){
      display.syncExec(new Runnable() {
        public void run() {
          try {
            ElnoNex elnoNex = (ElnoNex)Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
            getActivePage().showView("com.calveria.ab.asim.ui.elnonex");
            elnoNex.eraseAllTestSuite();
            elnoNex.refreshTree();
          } catch (PartInitException e) {
            e.printStackTrace(); 
          }
        }
      });
    }    
  }

  /**
   * Clears the profiling info of the project and deletes its profiling output files, on the UI
   * thread.
   */
  private void resetGalviRenView(final IProject project) {
    final Display display = Activator.getDefault().getWorkbench().getDisplay();
    if(display != null && !display.isDisposed()){
      display.syncExec(new Runnable() {
        public void run() {
          try {
			InfoProfiling.eInstance.cleanInfos(project);
			project.accept(new GmonCleanVisitor());
		  } catch (CoreException e) {
			e.printStackTrace();
		  }
        }
      });
    }    
  }
  
  /**
   * Removes the project's "persent" and "totalLine" persistent properties, clears the coverage
   * info and walks the project to drop markers and .gcda files.
   */
  private void resetZenreRixView(final IProject project) {
    final Display display = Activator.getDefault().getWorkbench().getDisplay();
    if(display != null && !display.isDisposed()){
      display.syncExec(new Runnable() {
        public void run() {
          try {
            Map<QualifiedName,String> persistentProperties = project.getPersistentProperties();
            // Properties are cleared by local name, so matching entries under any qualifier are
            // removed.
            for (QualifiedName qn : persistentProperties.keySet()) {
              if ("persent".equals(qn.getLocalName()) || "totalLine".equals(qn.getLocalName())) {
                project.setPersistentProperty(qn, null);
              }
            }
            InfoCoverage.eInstance.cleanInfos();
            project.accept(new GcdaAndMarkersCleanVisitor());
          } catch (CoreException e) {
            e.printStackTrace();
          }
        }
      });
    }    
  }
  
  /**
   * Visits every resource of the project; returning true makes the walk descend into all folders.
   */
  class GcdaAndMarkersCleanVisitor implements IResourceVisitor {
    public boolean visit(IResource resource) {
      if (resource instanceof IFile) {
        // remove coverage markers from sources and delete .gcda files
        try {
          String name = resource.getName();
          // Only .c and .cpp sources lose their markers; .gcda files are deleted with FORCE, which
          // deletes them even when the workspace is not in sync with the file system.
          if (name.endsWith(".c")||name.endsWith(".cpp")) {
            ZenreRixFileParser.deleteMarkers((IFile)resource);
          } else if (name.endsWith(".gcda")) {
            resource.delete(IResource.FORCE, null);
          }
        } catch (CoreException e) {
          e.printStackTrace();
        }
      }
      return true;
    }
  }
  
  /**
   * Deletes gmon*.out, gmons.txt and gprof.txt anywhere in the project; the project itself and
   * folders are skipped, and true keeps the walk going.
   */
  class GmonCleanVisitor implements IResourceVisitor {
    public boolean visit(IResource resource) {
      // delete gmon*.out, gmons.txt and gprof.txt
      if (resource instanceof IProject) {
      } else if (resource instanceof IFile) {
        try {
          String name = resource.getName();
          if ( (name.startsWith("gmon") && name.endsWith(".out")) ||
                name.equals("gmons.txt") || name.equals("gprof.txt")) {
            resource.delete(IResource.FORCE, null);
          }
        } catch (CoreException e) {
          e.printStackTrace();
        }
      }
      return true;
    }
  }
  
  /**
   * Brings up the ZenreRix view after a run with coverage enabled.
   */
  private void showZenreRixView(final IProject project) {
    final Display display = Activator.getDefault().getWorkbench().getDisplay();
    if(display != null && !display.isDisposed()){
      display.syncExec(new Runnable() {
        public void run() {
          try {
            Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
            getActivePage().showView("com.calveria.ab.asim.ui.zenrerix");
          } catch (PartInitException e) {
            e.printStackTrace(); 
          }
        }
      });
    }    
  }
  
  /**
   * Brings up the GalviRen view after a run with profiling enabled.
   */
  private void showGalviRenView(final IProject project) {
    final Display display = Activator.getDefault().getWorkbench().getDisplay();
    if(display != null && !display.isDisposed()){
      display.syncExec(new Runnable() {
        public void run() {
          try {
            Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().
            getActivePage().showView("com.calveria.ab.asim.ui.galviren");
          } catch (PartInitException e) {
            e.printStackTrace(); 
          }
        }
      });
    }    
  }
  
  /**
   * Hides the ZenreRix view when the project property ENABLE_COVERAGE is "false".
   */
  private void hideZenreRixView() {
    final Display display = Activator.getDefault().getWorkbench().getDisplay();
    if(display != null && !display.isDisposed()){
      display.syncExec(new Runnable() {
        public void run() {
          IViewPart zenreRixView = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.calveria.ab.asim.ui.zenrerix");
          Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(zenreRixView);
        }
      });
    }    
  }

  /**
   * Hides the GalviRen view when profiling is not enabled for the launched project.
   */
  private void hideGalviRenView() {
    final Display display = Activator.getDefault().getWorkbench().getDisplay();
    if(display != null && !display.isDisposed()){
      display.syncExec(new Runnable() {
        public void run() {
          IViewPart galviRenView = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.calveria.ab.asim.ui.galviren");
          Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().hideView(galviRenView);
        }
      });
    }    
  }
  
}
