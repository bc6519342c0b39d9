/*
 * Gives the plug-in one shared instance, created when the class loads, that makes on first request
 * and then keeps a preference store in the workspace instance scope qualified by PLUGIN_ID, and
 * that hands out the running workbench.
 */
package com.calveria.ab.asim;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The ASim core: owns the ASim preferences, kept in the workspace under {@link #PLUGIN_ID}.
 */
public class Activator {

	/** The qualifier of the ASim preferences. */
	public static final String PLUGIN_ID = "com.calveria.ab.asim";

	private static final Activator INSTANCE = new Activator();

	private IPreferenceStore preferenceStore;

	/**
	 * @return the shared instance
	 */
	public static Activator getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the store of the ASim preferences
	 */
	public synchronized IPreferenceStore getPreferenceStore() {
		// The method is synchronized, so callers racing on the first request all get the same
		// store.
		if (preferenceStore == null) {
			preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, PLUGIN_ID);
		}
		return preferenceStore;
	}

	/**
	 * @return the running workbench
	 */
	public IWorkbench getWorkbench() {
		return PlatformUI.getWorkbench();
	}
}
