/*
 * Builds workspace projects with the AUTOSAR nature and a chosen release for model tests.
 * importModel first makes such a project and then copies the release's model.arxml from this test
 * bundle into it. create makes, opens and configures the project, optionally recording references
 * so that model lookups on it can reach a source project. Callers own the projects they get back
 * and delete them.
 */
package util;

import java.io.InputStream;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.natures.AutosarNature;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Platform;

import autosar21.util.Autosar21ReleaseDescriptor;
import autosar3x.util.Autosar3xReleaseDescriptor;

/**
 * Test projects of the AUTOSAR nature: a source project holding one of the test models
 * (tests/data/autosar21 or autosar30), and projects that reference it.
 */
public final class AutosarTestProjects {

	/**
	 * Private so that the class is never instantiated; only its static methods are used.
	 */
	private AutosarTestProjects() {
	}

	/**
	 * @param name the project name
	 * @param release "autosar21" or "autosar30", the folder of the model under tests/data
	 * @return a new open project of the AUTOSAR nature and release holding model.arxml
	 */
	public static IProject importModel(String name, String release) throws Exception {
		IProject project = create(name, release);
		// The model file is read as a bundle entry and copied into the project; try-with-resources
		// closes the stream even when the file creation fails.
		try (InputStream in = Platform.getBundle("com.calveria.ab.asim.ui.tests").getEntry("data/" + release + "/model.arxml").openStream()) {
			// The create call fails if model.arxml already exists, so each project name may be
			// imported only once per workspace.
			project.getFile("model.arxml").create(in, true, null);
		}
		return project;
	}

	/**
	 * @param name the project name
	 * @param release "autosar21" or "autosar30"
	 * @param referenced the projects the new one references
	 * @return a new open project of the AUTOSAR nature and release, holding no model
	 */
	public static IProject create(String name, String release, IProject... referenced) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// create fails if a project with this name already exists, so callers must delete their
		// projects when done.
		project.create(null);
		project.open(null);
		AutosarNature.addAutosarNature(project, null);
		// The description is rewritten only when references are given; with none, the project
		// keeps its default empty reference list.
		if (referenced.length > 0) {
			IProjectDescription description = project.getDescription();
			description.setReferencedProjects(referenced);
			project.setDescription(description, null);
		}
		// Any value other than "autosar21", including "autosar30" or a misspelling, selects the
		// 3.x descriptor.
		AutosarReleaseDescriptor descriptor = "autosar21".equals(release) ? Autosar21ReleaseDescriptor.INSTANCE : Autosar3xReleaseDescriptor.INSTANCE;
		AutosarPreferenceUtil.setAutosarRelease(project, descriptor);
		return project;
	}
}
