/*
 * Opens the launch configuration dialog for a fixed launch group, preselecting a configuration
 * tied to the given project. It scans configurations of one type for a project-name attribute
 * equal to the project's name. If none matches, it picks an unused name, then creates and saves a
 * new configuration with default log settings and selects that. With a null project the dialog
 * opens with nothing selected. Any CoreException ends in an error dialog.
 */
package launchConfigurations.openDialog;

import launchConfigurations.tabGroup.Messages;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

import util.common.SystemUtil;

public class LaunchConfigurationManager {
	/**
	 * Open run launch configuration
	 */
	public void openRunLaunchConfiguration(IProject project) {
		try {
			boolean configurationDetected = false;
			ILaunchConfiguration launchConfiguration = null;
			ILaunchConfigurationWorkingCopy launchConfigurationWC = null;
			if (project != null) {
				String projectName = project.getName();
				ILaunchConfiguration[] launchConfigurations = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurations();
				ILaunchConfigurationType lcType = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType("com.calveria.ab.asim.ui.ASimLaunchConfigurationType");
				for(ILaunchConfiguration existingConfiguration : launchConfigurations) {
					if (existingConfiguration.getType().equals(lcType)) {
						// A configuration without the project attribute reads as an empty string,
						// which never equals a project name; the first match wins.
						String localProjectName = existingConfiguration.getAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, "");
						if (projectName.equals(localProjectName)) {
							launchConfiguration = existingConfiguration;
							configurationDetected = true;
							break;
						}
					}
				}
				if (!configurationDetected) {
					String newConfigNamePrefix = projectName;
					String newConfigName = newConfigNamePrefix;
					int index = 1;
					boolean nameAlreadyExist = true;
					// Each collision renames the candidate and restarts the scan from the top,
					// since the new name may match one already passed. For project "Foo" with
					// "Foo" and "Foo (1)" present: "Foo" becomes "Foo (1)", then "Foo (2)", which
					// matches nothing and ends the loop.
					while (nameAlreadyExist) {
						nameAlreadyExist = false;
						for(ILaunchConfiguration existingConfiguration : launchConfigurations) {
							if (newConfigName.equals(existingConfiguration.getName())) {
								newConfigName = newConfigNamePrefix  + " (" + (index++) + ")";
								nameAlreadyExist = true;
								break;
							}
						}
					}
					launchConfigurationWC = lcType.newInstance(null, newConfigName);
					launchConfigurationWC.setAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, projectName);
					launchConfigurationWC.setAttribute(Messages.ASimLogTab_ASIM_DEFAULT_FILE_NAME, Messages.ASimLogTab_DefaultFileName);
					launchConfigurationWC.setAttribute(Messages.ASimLogTab_ASIM_LOG_ENABLE_BOOLEAN, true);
					launchConfigurationWC.setAttribute(Messages.ASimLogTab_ASIM_LOG_DEFAULT_DIRECTORY_BOOLEAN, true);
					// doSave returns the stored configuration, which replaces the working copy as
					// the dialog selection.
					launchConfiguration = launchConfigurationWC.doSave();
				}
				IStructuredSelection selection = new StructuredSelection(launchConfiguration);
				DebugUITools.openLaunchConfigurationDialogOnGroup(DebugUIPlugin.getShell(), selection, "com.calveria.ab.asim.ui.ASimLaunchGroup");
			} else {
				DebugUITools.openLaunchConfigurationDialogOnGroup(DebugUIPlugin.getShell(), new StructuredSelection(), "com.calveria.ab.asim.ui.ASimLaunchGroup");
			}
		} catch (CoreException e) {
			SystemUtil.aSimErrorDialog("Cannot open the ASim launch configurations", e);
		}
	}
}
