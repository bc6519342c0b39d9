/*
 * Command-line batch script that builds a simulation project for one component from AUTOSAR
 * sources plus C files. After a license check it reads the options. It then either imports the
 * given AUTOSAR files into a new source project, named after the output directory with a "_src"
 * suffix, or reuses an existing project named by -project. The source project name, C files,
 * include directories and coverage flag go to SimulationProjectCreationManager, whose status
 * decides between an error report and a success message.
 */
package cli;

import autosar3x.util.Autosar3xReleaseDescriptor;

import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.CLIApplication;

import core.common.projectCreation.SimulationProjectCreationManager;

import java.util.Arrays;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.natures.AutosarNature;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.workspace.loading.ModelLoadManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;

import util.common.SystemUtil;

public class PrepareSimulation extends CLIApplication.AbstractBatchScript {

	/**
	 * Release written into the imported source project's preferences and also passed to the
	 * project creation manager.
	 */
	private static final AutosarReleaseDescriptor AUTOSAR_RELEASE = Autosar3xReleaseDescriptor.INSTANCE;

	@Override
	public void usage() {
		printUsage(new String[] { "-autosarFiles <file.arxml> <*/*.arxml> ... | -project <autosar project>",
				"[-enableCoverage yes/no]", "-cFiles <file.c> <*/*.c>", "[-incDirs <dir1> <dir2>]",
				"-component <fullname>", "-outDir <foldername>" });
	}

	@Override
	public void main(String[] args) throws Exception {
		if (!AutosarBuilderLicenseManagement.getDefault().checkOutLicenses(new String[] { "ASIM" })) {
			error("No license for ASim project generation - Require ASim tokens");
		}

		// The boolean second argument marks an option as required: here -cFiles, -component and
		// -outDir; optional ones may come back null or false.
		String[] autosarFiles = args("autosarFiles", false);
		String project = arg("project", false);
		String[] cFilesArray = args("cFiles", true);
		String[] includeDirsArray = args("incDirs", false);
		String component = arg("component", true);
		boolean enableCoverage = argIsTrue("enableCoverage", false);
		String projectDirectory = arg("outDir", true);

		String autosarSourceProject = null;
		// -autosarFiles takes precedence: when both it and -project are given, the -project value
		// is ignored.
		if (autosarFiles != null && autosarFiles.length != 0) {
			// First create a AUTOSAR project to contain the autosar file sources
			IProject prj = createProject(projectDirectory + "_src", autosarFiles);
			autosarSourceProject = prj.getName();
		} else if (project != null && !project.isEmpty()) {
			autosarSourceProject = project;
		} else {
			error("Missing AUTOSAR files or an AUTOSAR project");
		}
		final String date = SystemUtil.eINSTANCE.date("yyyy.MM.dd hh:mm:ss");
		System.out.println("\n***** " + date + " - ASim - Prepare simulation - Creation of " + projectDirectory + " *****\n");
		System.out.flush();
		
		// Path splits -outDir into the project name and its parent location; for example
		// "work/sim1" gives the name "sim1" under the location "work".
		Path path = new Path(projectDirectory);
		final SimulationProjectCreationManager projectCreation =
				new SimulationProjectCreationManager(path.lastSegment(), path.removeLastSegments(1), component, 
						new String[] { autosarSourceProject }, "MinGWToolchain", "VFBSimulation", AUTOSAR_RELEASE, 
						Arrays.asList(cFilesArray), Arrays.asList(includeDirsArray), false, enableCoverage, false);

		// Runs the creation with the script's inherited monitor; the returned status carries the
		// message shown to the user on failure.
		IStatus status = projectCreation.runInWorkspace(monitor);

		if (!status.isOK()) {
			error(status.getMessage());
		} else {
			System.out.println("Prepare simulation succedded");
		}
	}

	/**
	 * Create the AUTOSAR project and populate it with provided
	 * files/directories content
	 * @param name
	 * @param filesAndDirs
	 * @return
	 * @throws CoreException
	 */
	protected IProject createProject(String name, String[] filesAndDirs) throws CoreException {
		// Steps run in order: create the workspace project, copy the given files and directories
		// into it, mark it as an AUTOSAR project with the fixed release, then load its model.
		IProject aatPrj = createProject(name, monitor);
		populateProject(aatPrj, filesAndDirs, monitor);
		AutosarNature.addAutosarNature(aatPrj, monitor);
		AutosarPreferenceUtil.setAutosarRelease(aatPrj, AUTOSAR_RELEASE);
		loadAutosarProject(aatPrj, monitor);
		return aatPrj;
	}

	/**
	 * Loading of an Autosar project
	 * @param aatPrj
	 * @param monitor
	 * @throws CoreException
	 */
	protected static void loadAutosarProject(final IProject aatPrj, IProgressMonitor monitor) throws CoreException {
		monitor.setTaskName("Loading project " + aatPrj.getName());
		ModelLoadManager.INSTANCE.loadProject(aatPrj, true, false, monitor);
	}
	
	@Override
	protected boolean requiresJokerExpansion(String option) {
		if ("autosarFiles".equals(option) || "cFiles".equals(option) || "incDirs".equals(option)) {
			return true;
		} 
		return false;
	}	
}
