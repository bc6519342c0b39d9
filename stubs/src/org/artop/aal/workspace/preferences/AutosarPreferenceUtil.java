// Stands in for Artop's org.artop.aal.workspace.preferences.AutosarPreferenceUtil; only the members this product calls.
package org.artop.aal.workspace.preferences;

import java.io.IOException;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

import autosar21.util.Autosar21ReleaseDescriptor;
import autosar3x.util.Autosar3xReleaseDescriptor;

/**
 * Keeps the AUTOSAR release of a project as a project preference: node {@link #QUALIFIER}, key
 * {@link #AUTOSAR_RELEASE}, value {@code 2.1} or {@code 3.x} (the file
 * {@code .settings/org.artop.aal.workspace.prefs}). A project without it is of release 3.x.
 */
public final class AutosarPreferenceUtil {

	/** The preference node of the release. */
	public static final String QUALIFIER = "org.artop.aal.workspace";

	/** The preference key of the release. */
	public static final String AUTOSAR_RELEASE = "autosarRelease";

	/** The value for release 2.1. */
	private static final String RELEASE_21 = "2.1";

	/** The value for release 3.x. */
	private static final String RELEASE_3X = "3.x";

	/**
	 * Only static members.
	 */
	private AutosarPreferenceUtil() {
	}

	/**
	 * @param project a project
	 * @return the descriptor of the project's release, {@link Autosar3xReleaseDescriptor#INSTANCE}
	 *         if none is set
	 */
	public static AutosarReleaseDescriptor getAutosarRelease(IProject project) {
		String value = store(project).getString(AUTOSAR_RELEASE);
		return RELEASE_21.equals(value) ? Autosar21ReleaseDescriptor.INSTANCE : Autosar3xReleaseDescriptor.INSTANCE;
	}

	/**
	 * Sets the project's release and writes the project's preferences.
	 *
	 * @param project a project
	 * @param release the descriptor of release 2.1 or 3.x
	 */
	public static void setAutosarRelease(IProject project, AutosarReleaseDescriptor release) {
		ScopedPreferenceStore store = store(project);
		store.setValue(AUTOSAR_RELEASE, release == Autosar21ReleaseDescriptor.INSTANCE ? RELEASE_21 : RELEASE_3X);
		try {
			store.save();
		} catch (IOException e) {
			Platform.getLog(AutosarPreferenceUtil.class).log(Status.error("Cannot store the AUTOSAR release of " + project.getName(), e));
		}
	}

	/**
	 * @param project a project
	 * @return the store of the project's preferences of node {@link #QUALIFIER}
	 */
	private static ScopedPreferenceStore store(IProject project) {
		return new ScopedPreferenceStore(new ProjectScope(project), QUALIFIER);
	}
}
