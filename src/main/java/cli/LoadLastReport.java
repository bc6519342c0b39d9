/*
 * Implements a batch command that shows the report of a project's last simulation. It checks out a
 * licence, resolves the named workspace project and locates its report file, stopping with an
 * error if any step fails. It then opens the report view on the UI thread and passes the report
 * file to the view's analyser.
 */
package cli;

import elnonex.view.common.ElnoNex;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.CLIApplication;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PartInitException;

import util.common.FileManagement;
import util.common.SystemUtil;

public class LoadLastReport extends CLIApplication.AbstractBatchScript {

	@Override
	public void usage() {
		printUsage(new String[] { "-project <existingProject>" });
	}


	@Override
	public void main(String[] args) throws Exception {

		/////////////////////
		// CHECK LICENSES

		// Check if asim licence is available.
		if (!AutosarBuilderLicenseManagement.getDefault().checkOutLicenses(new String[] { "ASIM" })) {
			error("No license for ASim project generation - Require ASim tokens");
		}

		// /////////////////////
		// GET AND VERIFY INPUT PARAMETERS

		String projectDirectory = arg("project", true);

		// Retrieve project by name
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectDirectory);
		if (!project.exists() || !project.isOpen() ) {
			error("Project " + projectDirectory + " does not exist or is not open.");
		}

		// Print
		String date = SystemUtil.eINSTANCE.date("yyyy.MM.dd hh:mm:ss");
		System.out.println("\n***** " + date + " - ASim - Load last report for project " + projectDirectory + " *****\n");	
		System.out.flush();

		// Get the last report.
		final IPath reportPath = FileManagement.eINSTANCE.getReportPath(project);
		// An empty path means the project records no last report; a non-empty path is still
		// checked on disk next.
		if(reportPath.isEmpty()) {
			error("Cannot find report of the last simulation in project " + projectDirectory + ".");
		}
		if(!(reportPath.toFile().exists())) {
			error("Report file \"" + reportPath.toString() + "\" does not exist.");
		}

		// The view can only be opened on the display thread, so it is reached through syncExec.
		// Nothing is shown when there is no live display.
		final Display display = Activator.getDefault().getWorkbench().getDisplay();
		if (display != null && !display.isDisposed()) {
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					try {
						ElnoNex elnoNex = (ElnoNex) Activator.getDefault().getWorkbench()
						.getActiveWorkbenchWindow().getActivePage().showView("com.calveria.ab.asim.ui.elnonex");
						// The view is cast to the analyser view type, and the report file is
						// handed to its simulation analyser with false as the second argument.
						elnoNex.simulationAnalyser.analyseReport(reportPath.toFile(), false);
					} catch (PartInitException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

}
