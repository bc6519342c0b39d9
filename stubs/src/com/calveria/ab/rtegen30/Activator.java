/*
 * Stand-in for the activator of the vendor's AUTOSAR 3.x RTE generator plug-in
 * (com.calveria.ab.rtegen30), which no registry serves. Only its preference store is used.
 */
package com.calveria.ab.rtegen30;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Gives the RTE generator's preferences (such as "arraysAccess"), kept in the workspace under
 * the generator's plug-in id.
 */
public class Activator {

	private static final String PLUGIN_ID = "com.calveria.ab.rtegen30"; //$NON-NLS-1$

	private static final Activator DEFAULT = new Activator();

	private IPreferenceStore preferenceStore;

	/**
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return DEFAULT;
	}

	/**
	 * @return the generator's preference store (instance scope)
	 */
	public synchronized IPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, PLUGIN_ID);
		}
		return preferenceStore;
	}
}
