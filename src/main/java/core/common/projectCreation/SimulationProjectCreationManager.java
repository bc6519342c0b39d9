/*
 * Creates a simulation project as a workspace job. runInWorkspace first makes the project with the
 * four builders and one nature, which it picks from the simulation mode. It then records the
 * AUTOSAR release and the ASim properties, creates SWC_Sources and fills it. With
 * copyInsteadOfLink, copySources and copy copy each path through EFS under a free numbered name
 * and set the copies' workspace paths as include paths. Otherwise ProjectManagement links the C
 * code and adds the include folders to the CDT project description. Progress is split over six
 * units, and any CoreException comes back as an error status instead of escaping the job.
 */
package core.common.projectCreation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.ui.newui.CDTPropertyManager;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import com.calveria.ab.asim.ui.Activator;

import util.common.FileManagement;
import util.common.ProjectManagement;
import util.common.SystemUtil;

/**
 * Creates a simulation project: a project of the VFB or SA simulation nature that references the
 * AUTOSAR source project, keeps its settings in <code>ASim.properties</code>, holds the chosen C
 * files and include folders in its folder <code>SWC_Sources</code> (linked, or copied when
 * asked) and is built by the ASim target builder, the ASim wrapper builder, the CDT managed build
 * builder and the gcov file generation builder, in that order.
 */
public class SimulationProjectCreationManager extends WorkspaceJob {

	/** The folder of a simulation project that holds the C code of the simulated component. */
	public static final String SWC_SOURCES_FOLDER = "SWC_Sources";

	/** The simulation mode that gives a sensor/actuator simulation project. */
	private static final String SA_SIMULATION_MODE = "SASimulation";

	/**
	 * Chosen for every simulationMode other than SA_SIMULATION_MODE, so an unknown or null mode
	 * gives a VFB project.
	 */
	private static final String VFB_SIMULATION_NATURE_ID = "com.calveria.ab.asim.asimVFBSimuNature";
	private static final String SA_SIMULATION_NATURE_ID = "com.calveria.ab.asim.asimSASimuNature";

	/** The builders of a simulation project, in the order they run. */
	private static final String[] BUILDER_IDS = { "com.calveria.ab.asim.asimBuilder",
			"com.calveria.ab.asim.asimWrapperBuilder", "org.eclipse.cdt.managedbuilder.core.genmakebuilder",
			"com.calveria.ab.asim.ui.gcovFileGenerationBuilder" };

	/**
	 * All settings are fixed at construction and read only while the job runs, so other settings
	 * need a new job.
	 */
	private final String projectName;
	private final IPath location;
	private final String componentName;
	private final String[] sourceProjectNames;
	private final String toolChainId;
	private final String simulationMode;
	private final AutosarReleaseDescriptor autosarRelease;
	private final List<String> sourceList;
	private final List<String> includeList;
	private final boolean copyInsteadOfLink;
	private final boolean enableCoverage;
	private final boolean enableProfiling;

	/**
	 * @param projectName the name of the simulation project
	 * @param location the folder the project folder is made in; the workspace location (or an
	 *            empty path) gives the default location
	 * @param componentName the fully qualified name of the simulated component
	 * @param sourceProjectNames the AUTOSAR projects the simulation project references
	 * @param toolChainId the tool chain id, <code>"CygwinToolchain"</code> or
	 *            <code>"MinGWToolchain"</code>
	 * @param simulationMode <code>"VFBSimulation"</code> or <code>"SASimulation"</code>
	 * @param autosarRelease the AUTOSAR release of the source project
	 * @param sourceList the C files and folders of the component (file system paths)
	 * @param includeList the include folders of the component (file system paths)
	 * @param copyInsteadOfLink <code>true</code> to copy the C code into the project instead of
	 *            linking it
	 * @param enableCoverage whether the build is instrumented for coverage
	 * @param enableProfiling whether the build is instrumented for profiling
	 */
	public SimulationProjectCreationManager(String projectName, IPath location, String componentName,
			String[] sourceProjectNames, String toolChainId, String simulationMode,
			AutosarReleaseDescriptor autosarRelease, List<String> sourceList, List<String> includeList,
			boolean copyInsteadOfLink, boolean enableCoverage, boolean enableProfiling) {
		// The job name, built from the project name, is also the task name that runInWorkspace
		// gives the progress monitor.
		super("Create ASim Simulation Project \"" + projectName + "\"");
		this.projectName = projectName;
		this.location = location;
		this.componentName = componentName;
		this.sourceProjectNames = sourceProjectNames;
		this.toolChainId = toolChainId;
		this.simulationMode = simulationMode;
		this.autosarRelease = autosarRelease;
		// A null list becomes an empty list, so the later loops, the contains calls and the
		// SystemUtil setters always get a list.
		this.sourceList = sourceList != null ? sourceList : new ArrayList<String>();
		this.includeList = includeList != null ? includeList : new ArrayList<String>();
		this.copyInsteadOfLink = copyInsteadOfLink;
		this.enableCoverage = enableCoverage;
		this.enableProfiling = enableProfiling;
	}

	/**
	 * Creates the simulation project.
	 * @param monitor the progress monitor
	 * @return {@link Status#OK_STATUS}, or an error status naming what failed
	 */
	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		// Six units in all: two to make the project and one for the release and properties. One
		// more makes the folder, and the last two fill it, either both for copying or one each for
		// the links and the include folders.
		SubMonitor subMonitor = SubMonitor.convert(monitor, getName(), 6);
		try {
			// The nature is chosen by exact string match: only "SASimulation" gives the SA nature,
			// and any other value, null included, gives the VFB nature.
			IProject project = ProjectManagement.eINSTANCE.createProject(projectName, location, sourceProjectNames,
					new String[] { SA_SIMULATION_MODE.equals(simulationMode) ? SA_SIMULATION_NATURE_ID : VFB_SIMULATION_NATURE_ID },
					BUILDER_IDS, subMonitor.split(2));
			// The release and the properties are recorded as soon as the project exists, before
			// any C code is added.
			AutosarPreferenceUtil.setAutosarRelease(project, autosarRelease);
			writeProperties(project);
			subMonitor.worked(1);

			IFolder swcSources = project.getFolder(SWC_SOURCES_FOLDER);
			// create throws a CoreException when it fails, and the catch below turns that into an
			// error status.
			swcSources.create(true, true, subMonitor.split(1));
			// Copying gives the project its own copies and include paths; linking leaves the files
			// where they are on disk and records links and include folders through
			// ProjectManagement.
			if (copyInsteadOfLink) {
				copySources(project, swcSources, subMonitor.split(2));
			} else {
				ProjectManagement.eINSTANCE.updateSWC_CCodeLink(project, sourceList, subMonitor.split(1));
				ICProjectDescription projectDescription = CDTPropertyManager.getProjectDescription(project);
				ProjectManagement.eINSTANCE.updateIncludeFolderPath(project, projectDescription,
						new ArrayList<String>(), includeList, subMonitor.split(1));
			}
		} catch (CoreException e) {
			// Only CoreException is caught. The status keeps the project name and the cause's
			// message, and whatever was already made stays in the workspace.
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Creation of the simulation project " + projectName + " failed: " + e.getMessage(), e);
		} finally {
			// The caller's monitor is closed whether creation succeeded or failed;
			// SubMonitor.convert accepts a null monitor, so null is only skipped here.
			if (monitor != null) {
				monitor.done();
			}
		}
		return Status.OK_STATUS;
	}

	/**
	 * Writes the ASim properties of the new project.
	 */
	private void writeProperties(IProject project) {
		FileManagement.setProperty(project, "SIMULATED_COMPONENT", componentName);
		// The short name is the part after the last '/': "/Pkg/Swc" gives "Swc", and a name
		// without '/' is kept whole because lastIndexOf returns -1.
		FileManagement.setProperty(project, "SIMULATED_COMPONENT_SHORTNAME",
				componentName.substring(componentName.lastIndexOf('/') + 1));
		FileManagement.setProperty(project, "COMPILER_ID", toolChainId);
		// Booleans are stored as the strings "true" and "false".
		FileManagement.setProperty(project, "ENABLE_COVERAGE", enableCoverage ? "true" : "false");
		FileManagement.setProperty(project, "ENABLE_PROFILING", enableProfiling ? "true" : "false");
		// These three switches always start off in a new project.
		FileManagement.setProperty(project, "DISABLE_REGENERATION", "false");
		FileManagement.setProperty(project, "GCE_AUTO_RECONFIGURATION", "false");
		FileManagement.setProperty(project, "PROMPT_BEFORE_OVERWRITE", "false");
		// The lists are stored as given even when the code is copied, so they keep the file system
		// paths, not the workspace paths of the copies.
		SystemUtil.eINSTANCE.setSourceList(project, sourceList);
		SystemUtil.eINSTANCE.setIncludeList(project, includeList);
	}

	/**
	 * Copies the C files and folders and the include folders into <code>SWC_Sources</code> and
	 * makes the copied include folders the include paths of the project. A path that is both a
	 * source and an include folder is copied once.
	 */
	private void copySources(IProject project, IFolder swcSources, IProgressMonitor monitor) throws CoreException {
		// One unit per source, one per include folder and one for setting the include paths.
		SubMonitor subMonitor = SubMonitor.convert(monitor, sourceList.size() + includeList.size() + 1);
		// Sources are copied first, so an include folder that is also a source is found among the
		// copies instead of being copied a second time.
		for (String source : sourceList) {
			copy(swcSources, source, subMonitor.split(1));
		}
		List<String> includePaths = new ArrayList<String>();
		for (String include : includeList) {
			// A path that is also in sourceList is looked up by its last name in SWC_Sources, so
			// "/work/inc" finds SWC_Sources/inc rather than copying it again.
			IResource copy = sourceList.contains(include) ? swcSources.findMember(new File(include).getName())
					: copy(swcSources, include, subMonitor.split(1));
			// A null result adds no include path; it comes from a path that is neither file nor
			// folder, or from a member that was not found.
			if (copy != null) {
				// Include paths are workspace full paths, such as "/Proj/SWC_Sources/inc", not
				// file system paths.
				includePaths.add(copy.getFullPath().toString());
			}
		}
		ICProjectDescription projectDescription = CDTPropertyManager.getProjectDescription(project);
		projectDescription.setIncludePaths(includePaths);
		subMonitor.worked(1);
	}

	/**
	 * Copies a file or a folder (with its content) into a folder under its name, or under its
	 * name with "_2", "_3"... when the name is taken.
	 * @return the copy, <code>null</code> when the path is neither a file nor a folder
	 */
	private IResource copy(IFolder folder, String path, IProgressMonitor monitor) throws CoreException {
		// The absolute form resolves a relative path against the working directory of the process,
		// so getName and the EFS store both see the real location.
		File file = new File(path).getAbsoluteFile();
		IResource target;
		if (file.isDirectory()) {
			target = folder.getFolder(file.getName());
			// Numbering starts at 2 and counts up to the first free name: with inc and inc_2
			// taken, the folder becomes inc_3.
			for (int number = 2; target.exists(); number++) {
				target = folder.getFolder(file.getName() + "_" + number);
			}
		} else if (file.isFile()) {
			target = folder.getFile(file.getName());
			for (int number = 2; target.exists(); number++) {
				// File names are numbered before the extension, so a taken "a.c" gives "a_2.c" and
				// then "a_3.c".
				target = folder.getFile(numberedFileName(file.getName(), number));
			}
		} else {
			// A path that is neither file nor folder, for example a missing one, copies nothing.
			return null;
		}
		// EFS copies a folder with its whole content into the store behind the target's location
		// URI. EFS.NONE does not overwrite, and the name loop above picked a target that does not
		// yet exist in the workspace.
		EFS.getLocalFileSystem().fromLocalFile(file).copy(EFS.getStore(target.getLocationURI()), EFS.NONE, monitor);
		// The copy was made outside the workspace, so a deep refresh is needed before the new file
		// or folder and its content exist as resources for later exists and findMember calls.
		target.refreshLocal(IResource.DEPTH_INFINITE, null);
		return target;
	}

	/**
	 * @return the file name with "_" and the number before its extension: "a.c" and 2 give "a_2.c"
	 */
	private static String numberedFileName(String name, int number) {
		// The last dot counts, so "a.tar.gz" and 2 give "a.tar_2.gz".
		int dot = name.lastIndexOf('.');
		// dot > 0 puts the number at the end of a name with no dot or only a leading dot:
		// ".project" and 2 give ".project_2".
		return dot > 0 ? name.substring(0, dot) + "_" + number + name.substring(dot) : name + "_" + number;
	}
}
