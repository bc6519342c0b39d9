/*
 * Drives LaunchConfigurationManager as the toolbar does. It is started asynchronously because it
 * opens a modal dialog, and the test thread polls for that dialog and closes it. A saved
 * configuration already named Lcm forces the manager to choose another name, and counting the
 * configurations of the type shows that the second run creates none.
 */
package launchConfigurations.openDialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import launchConfigurations.tabGroup.Messages;

/**
 * Behind the licence: the manager creates a project's configuration under a free name, reuses it
 * afterwards, and opens the ASim launch dialog on it.
 */
public class LaunchConfigurationManagerTest {

	@Test
	public void createsThenReusesTheProjectsConfiguration() throws Exception {
		ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
		ILaunchConfigurationType type = manager.getLaunchConfigurationType("com.calveria.ab.asim.ui.ASimLaunchConfigurationType");
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("Lcm");
		project.create(null);
		project.open(null);
		// Takes the name Lcm for another project, so the new configuration becomes "Lcm (1)".
		ILaunchConfigurationWorkingCopy other = type.newInstance(null, "Lcm");
		other.setAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, "Another");
		other.doSave();

		openAndClose(project);
		ILaunchConfiguration created = configurationOf(manager, "Lcm (1)");
		assertEquals("Lcm", created.getAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, ""));
		// Logging is expected to be enabled on a newly created configuration.
		assertTrue(created.getAttribute(Messages.ASimLogTab_ASIM_LOG_ENABLE_BOOLEAN, false));
		int count = manager.getLaunchConfigurations(type).length;

		openAndClose(project);
		assertEquals(count, manager.getLaunchConfigurations(type).length);
		// Deletes every ASim configuration, the one saved beforehand included.
		for (ILaunchConfiguration configuration : manager.getLaunchConfigurations(type)) {
			configuration.delete();
		}
		project.delete(true, null);
	}

	private static ILaunchConfiguration configurationOf(ILaunchManager manager, String name) throws Exception {
		// Looks through all configurations of any type, and fails if the name is absent.
		return Arrays.stream(manager.getLaunchConfigurations()).filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
	}

	/** Runs the manager as the toolbar does and closes the dialog it opens. */
	private static void openAndClose(IProject project) throws Exception {
		Display display = Display.getDefault();
		display.asyncExec(() -> new LaunchConfigurationManager().openRunLaunchConfiguration(project));
		long until = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < until) {
			Window dialog = display.syncCall(() -> {
				for (Shell shell : display.getShells()) {
					// Requiring a parent shell picks dialogs out from the workbench window, and
					// JFace keeps the Window as the shell's data.
					if (shell.isVisible() && shell.getData() instanceof Window && shell.getParent() != null) {
						return (Window) shell.getData();
					}
				}
				return null;
			});
			if (dialog != null) {
				// Closing on the UI thread ends the dialog's modal loop.
				display.syncExec(dialog::close);
				return;
			}
			Thread.sleep(100);
		}
		// Fails if no dialog appeared within 20 seconds, checked every 100 ms.
		throw new AssertionError("no launch dialog opened");
	}
}
