package launchConfigurations.tabGroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import launchConfigurations.tabGroup.tab.logTab.ASimLogTab;

/**
 * J8, dialog part: the tabs of the ASim launch dialog read a configuration and write the same
 * attributes back; the Log tab refuses an unusable log name.
 */
public class ASimLauncherTabGroupTest {

	@Test
	public void tabsWriteBackWhatTheyRead() throws Exception {
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.calveria.ab.asim.ui.ASimLaunchConfigurationType");
		ILaunchConfigurationWorkingCopy source = type.newInstance(null, "RoundTrip");
		ILaunchConfigurationWorkingCopy target = type.newInstance(null, "RoundTripCopy");
		String[] error = Display.getDefault().syncCall(() -> {
			Shell shell = new Shell();
			ASimLauncherTabGroup group = new ASimLauncherTabGroup();
			group.createTabs(null, "run");
			for (ILaunchConfigurationTab tab : group.getTabs()) {
				tab.createControl(shell);
				tab.setDefaults(source);
			}
			source.setAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, "Simu");
			source.setAttribute(Messages.ASimLogTab_ASIM_DEFAULT_FILE_NAME, "run_log");
			source.setAttribute(Messages.ASimLogTab_ASIM_LOG_ENABLE_BOOLEAN, false);
			source.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX, "{{brake, speed}, {brake}}");
			source.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MAP, "brake>/tmp/brake.c;speed>/tmp/speed.c;");
			for (ILaunchConfigurationTab tab : group.getTabs()) {
				tab.initializeFrom(source);
				tab.performApply(target);
			}
			ASimLogTab log = (ASimLogTab) group.getTabs()[2];
			String valid = String.valueOf(log.isValid(target));
			target.setAttribute(Messages.ASimLogTab_ASIM_DEFAULT_FILE_NAME, "bad/name");
			log.initializeFrom(target);
			String invalid = log.isValid(target) + " " + log.getErrorMessage();
			group.dispose();
			shell.dispose();
			return new String[] { valid, invalid };
		});
		Map<String, Object> written = target.getAttributes();
		assertEquals("Simu", written.get(Messages.ASimMainTab_ASIM_PROJECT_NAME));
		assertEquals(Boolean.FALSE, written.get(Messages.ASimLogTab_ASIM_LOG_ENABLE_BOOLEAN));
		assertEquals("{{brake, speed}, {brake}}", written.get(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX));
		assertEquals(source.getAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MAP, ""), written.get(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MAP));
		assertEquals(source.getAttribute(Messages.ASimMainTab_ASIM_SIMULATION_MODE_NAME, ""), written.get(Messages.ASimMainTab_ASIM_SIMULATION_MODE_NAME));
		assertTrue(Boolean.parseBoolean(error[0]));
		assertFalse(error[1].startsWith("true"), error[1]);
	}
}
