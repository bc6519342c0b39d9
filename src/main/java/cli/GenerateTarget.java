package cli;

import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ab.rtegen30.Activator;
import com.calveria.ecl.pluglet.scripting.CLIApplication;

import org.artop.ecl.emf.workspace.loading.ModelLoadManager;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.IPreferenceStore;

import util.common.SystemUtil;

/**
 * Class allowing to generate target for a projects of the workspace
 * from a command line.
 *
 */
public class GenerateTarget extends CLIApplication.AbstractBatchScript {

	@Override
	public void usage() {
		// print usage
		printUsage(new String[] {"-project <existingProject>", "[-directAccess true/false]"}); //$NON-NLS-1$
	} //usage()

	@Override
	public void main(String[] args) throws Exception {
		if (!AutosarBuilderLicenseManagement.getDefault().checkOutLicenses(new String[] {"ASIM"})) //$NON-NLS-1$
			error("No license for ASim project generation - Require ASim tokens"); //$NON-NLS-1$

		// load the project
		final String projectDirectory = arg("project", true); //$NON-NLS-1$
		final boolean directAccess = argIsTrue("directAccess", true);
		final IPreferenceStore prefStore = Activator.getDefault().getPreferenceStore();
		// The old value is saved so the finally block puts it back and the run does not leave the
		// preference changed.
		final String previousArrayAccess = prefStore.getString("arraysAccess"); //$NON-NLS-1$
		// The try starts before the preference is changed, so it is restored even when a later
		// step fails.
		try { // set the memory mode
			if (directAccess) {
				// Writes only when the stored value is the opposite mode; any other value is left
				// unchanged.
				if (previousArrayAccess == null || previousArrayAccess.equals("indirecrAccess")) //$NON-NLS-1$
					prefStore.setValue("arraysAccess", "directAccess"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				if (previousArrayAccess == null || previousArrayAccess.equals("directAccess")) //$NON-NLS-1$
					prefStore.setValue("arraysAccess", "indirecrAccess"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectDirectory);
			if (!project.exists() || !project.isOpen())
				error("Project " + projectDirectory + " does not exist or is not open."); //$NON-NLS-1$ //$NON-NLS-2$

			// feedback
			String date = SystemUtil.eINSTANCE.date("yyyy.MM.dd hh:mm:ss"); //$NON-NLS-1$
			System.out.println("\n***** " + date + " - ASim - Generation of Target for project " + projectDirectory + " *****\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			System.out.flush();
			// The model is loaded before the build so the ASim builder works on the project's
			// loaded model.
			ModelLoadManager.INSTANCE.loadProject(project, true, false, monitor);

			// run an incremental build with the ASim builder of the project
			final ICommand[] commands = project.getDescription().getBuildSpec();
			// Only the ASim builder runs, as an incremental build with its own arguments; without
			// it in the build spec nothing is generated.
			for (final ICommand command : commands) {
				if ("com.calveria.ab.asim.asimBuilder".equals(command.getBuilderName())) //$NON-NLS-1$
					project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, "com.calveria.ab.asim.asimBuilder", command.getArguments(), monitor); //$NON-NLS-1$
			}

			// Printed whenever the build returns without an exception; unlike Compile, no problem
			// markers are consulted.
			System.out.println("Generation of Target succedded");		 //$NON-NLS-1$
		} finally {
			// Restores the saved value even if this run never changed it.
			prefStore.setValue("arraysAccess", previousArrayAccess); //$NON-NLS-1$
		}
	}

}
