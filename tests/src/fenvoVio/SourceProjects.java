package fenvoVio;

import java.io.InputStream;
import java.net.URL;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.natures.AutosarNature;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.workspace.loading.ModelLoadManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;

import autosar21.util.Autosar21ReleaseDescriptor;
import autosar3x.util.Autosar3xReleaseDescriptor;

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
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		AutosarNature.addAutosarNature(project, null);
		AutosarReleaseDescriptor descriptor = "autosar21".equals(release) ? Autosar21ReleaseDescriptor.INSTANCE
				: Autosar3xReleaseDescriptor.INSTANCE;
		AutosarPreferenceUtil.setAutosarRelease(project, descriptor);
		URL model = Platform.getBundle("com.calveria.ab.asim.ui.tests").getEntry("data/" + release + "/model.arxml");
		try (InputStream in = model.openStream()) {
			project.getFile("model.arxml").create(in, true, null);
		}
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
