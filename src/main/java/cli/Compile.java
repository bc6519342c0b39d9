package cli;

import com.geensoft.cdt.project.CDTProjectManager;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.CLIApplication;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.PlatformUI;

import util.common.SystemUtil;

/**
 * Class allowing to compile target for a projects of the workspace
 * from a command line.
 *
 */
public class Compile extends CLIApplication.AbstractBatchScript {

	@Override
	public void usage() {
		// print usage
		printUsage(new String[] {"-project <existingProject>"});
	} //usage()

	@Override
	public void main(String[] args) throws Exception {
		// The license is checked before the workspace is touched.
		if (!AutosarBuilderLicenseManagement.getDefault().checkOutLicenses(new String[] {"ASIM"})) //$NON-NLS-1$
			error("No license for ASim project generation - Require ASim tokens"); //$NON-NLS-1$

		// load the project
		final String projectDirectory = arg("project", true); //$NON-NLS-1$
		// getProject returns a handle even for a missing project, hence the exists and isOpen
		// check.
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectDirectory);
		if (!project.exists() || !project.isOpen())
			error("Project " + projectDirectory + " does not exist or is not open."); //$NON-NLS-1$ //$NON-NLS-2$

		// feedback
		final String date = SystemUtil.eINSTANCE.date("yyyy.MM.dd hh:mm:ss"); //$NON-NLS-1$
		System.out.println("\n***** " + date + " - ASim - Compilation of Target for project " + projectDirectory + " *****\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		System.out.flush();
		
		// run a full build with the CDT managed make builder of the project
		final ICommand[] commands = project.getDescription().getBuildSpec();
		// Only the CDT managed make builder runs, with its own arguments; without it in the build
		// spec nothing is built, and the result rests on existing markers.
		for (final ICommand command : commands) {
			if ("org.eclipse.cdt.managedbuilder.core.genmakebuilder".equals(command.getBuilderName())) //$NON-NLS-1$
				project.build(IncrementalProjectBuilder.FULL_BUILD, "org.eclipse.cdt.managedbuilder.core.genmakebuilder", command.getArguments(), monitor); //$NON-NLS-1$
		}
		
		// check if build went OK
		final int problem;
		boolean buildSuccess = true;
		// Highest severity of CDT problem markers and their subtypes on the project and all its
		// members; -1 when there are none.
		problem = project.findMaxProblemSeverity("org.eclipse.cdt.core.problem", true, IResource.DEPTH_INFINITE); //$NON-NLS-1$
		// With only warnings, success depends on the generated target in the workbench; in CLI
		// mode warnings count as success.
		if (problem == IMarker.SEVERITY_WARNING) {
			project.findMarkers("org.eclipse.cdt.core.problem", true, IResource.DEPTH_INFINITE); //$NON-NLS-1$
			
			if (PlatformUI.isWorkbenchRunning()) // not performed in CLI mode
				buildSuccess = CDTProjectManager.eINSTANCE.isTargetGenerated(project);
		}

		// consult the outcomes
		if (problem == IMarker.SEVERITY_ERROR || !buildSuccess)
			error("Compilation failed. See Standard console of AUTOSAR Builder for more detailed."); //$NON-NLS-1$
		else
			System.out.println("Compilation succedded");		 //$NON-NLS-1$
	}

}
