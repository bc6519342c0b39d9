/*
 * Checks what the first Simulate action does on a bare project and what the launch dialog then
 * shows. The action runs on the test thread and must return false and create no configuration.
 * Then the dialog is opened asynchronously on the UI thread, and the test thread polls the UI
 * thread until the dialog is visible with a configuration in its tab viewer. The test reads the
 * dialog's launch group and input, closes it, and checks that exactly one configuration for the
 * project exists. That configuration and the project are deleted at the end.
 */
package scripts.simulationProject.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationsDialog;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;

import launchConfigurations.openDialog.LaunchConfigurationManager;
import launchConfigurations.tabGroup.Messages;

/**
 * Simulate...: with the licence refused the script's run does nothing; the code after the
 * licence check opens the ASim launch dialog with the project's configuration, created for it,
 * selected.
 */
public class OpenLaunchConfigurationDialogTest {

	@Test
	public void dialogOpensOnTheProjectsConfiguration() throws Exception {
		// The ASim type is looked up once so that countOf can restrict its count to configurations
		// of this type.
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.calveria.ab.asim.ui.ASimLaunchConfigurationType");
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("SimulateDialog");
		// A plain workspace project with no nature or references; the script is given only this
		// resource as its selection.
		project.create(null);
		project.open(null);
		ActionScriptContext context = new ActionScriptContext();
		context.setSelection(project);
		assertFalse(new ScriptProvider().getActions(context).get(0).run(context));
		// Zero matching configurations proves that a run returning false left the launch manager
		// untouched.
		assertEquals(0, countOf(type, project));

		// what run does after the licence check
		Display display = Display.getDefault();
		// asyncExec rather than syncExec because the dialog is modal: a synchronous call would
		// block this thread until the dialog closed, so the poll below could never see it.
		display.asyncExec(() -> new LaunchConfigurationManager().openRunLaunchConfiguration(project));
		Object[] shown = null;
		// Polls every 100 ms for up to 20 s and stops at the first non-null result; after the
		// deadline shown stays null and the assertion below fails with its message.
		for (long until = System.currentTimeMillis() + 20000; shown == null && System.currentTimeMillis() < until; Thread.sleep(100)) {
			shown = display.syncCall(() -> {
				LaunchConfigurationsDialog dialog = (LaunchConfigurationsDialog) LaunchConfigurationsDialog.getCurrentlyVisibleLaunchConfigurationDialog();
				// Returns null, and so keeps polling, until the shell is visible and the tab
				// viewer has been given the selected configuration.
				if (dialog == null || dialog.getShell() == null || !dialog.getShell().isVisible() || dialog.getTabViewer().getInput() == null) {
					return null;
				}
				// Identifier and input are read before close, because close tears down the shell
				// whose viewer holds the input.
				Object[] result = { dialog.getLaunchGroup().getIdentifier(), dialog.getTabViewer().getInput() };
				dialog.close();
				return result;
			});
		}
		assertNotNull(shown, "no launch dialog opened");
		assertEquals("com.calveria.ab.asim.ui.ASimLaunchGroup", shown[0]);
		ILaunchConfiguration selected = (ILaunchConfiguration) shown[1];
		assertEquals("SimulateDialog", selected.getName());
		assertEquals("SimulateDialog", selected.getAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, ""));
		// Exactly one configuration names the project, so opening the dialog created it once and
		// no duplicate.
		assertEquals(1, countOf(type, project));

		selected.delete();
		project.delete(true, null);
	}

	/**
	 * Counts configurations of the given type whose project-name attribute equals the project's
	 * name. A missing attribute defaults to "", which never equals a real project name, so such
	 * configurations are never counted.
	 */
	private static int countOf(ILaunchConfigurationType type, IProject project) throws Exception {
		int count = 0;
		for (ILaunchConfiguration configuration : DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations(type)) {
			if (project.getName().equals(configuration.getAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, ""))) {
				count++;
			}
		}
		return count;
	}
}
