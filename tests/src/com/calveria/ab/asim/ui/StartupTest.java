/*
 * Checks, inside a running workbench, that the plug-in's Startup class is declared on the
 * org.eclipse.ui.startup extension point. It also checks that the bundle is active and that the
 * activator's default instance is bound to that same bundle.
 */
package com.calveria.ab.asim.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * Start-up: the workbench runs with the plug-in registered as an early starter, and starting it brings up its activator.
 */
public class StartupTest {

	@Test
	public void workbenchStartsThePlugin() {
		assertTrue(PlatformUI.isWorkbenchRunning());
		assertTrue(Arrays.stream(Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup"))
				.anyMatch(e -> Startup.class.getName().equals(e.getAttribute("class"))));
		Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals(bundle, Activator.getDefault().getBundle());
	}
}
