/*
 * Imports a test model as an AUTOSAR project and loads its model, and waits until background jobs
 * whose names start with a prefix have ended.
 */
package fenvoVio;

import org.artop.ecl.emf.workspace.loading.ModelLoadManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.jobs.Job;

import util.AutosarTestProjects;

/**
 * Makes AUTOSAR source projects from the test models, as a user imports them: a project with the
 * Artop nature, its release, the model file, loaded.
 */
public final class SourceProjects {

	private SourceProjects() {
	}

	/**
	 * @param name the project name
	 * @param release "autosar21" or "autosar30", the folder of tests/data holding model.arxml
	 * @return the open, loaded AUTOSAR project
	 */
	public static IProject importModel(String name, String release) throws Exception {
		IProject project = AutosarTestProjects.importModel(name, release);
		// Loading here means callers get a project whose model is already read, not just its
		// imported files.
		ModelLoadManager.INSTANCE.loadProject(project, false, false, null);
		return project;
	}

	/**
	 * Waits for the jobs whose name starts with the prefix to end.
	 */
	public static void join(String namePrefix) throws Exception {
		long until = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < until) {
			boolean running = false;
			// Scanning repeats because jobs that end may schedule new ones with the same prefix;
			// it returns only after a pass finds none, or without error once 60 seconds have gone.
			for (Job job : Job.getJobManager().find(null)) {
				if (job.getName().startsWith(namePrefix)) {
					running = true;
					job.join();
				}
			}
			if (!running) {
				return;
			}
		}
	}
}
