package actions.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * J9 with the licence refused: the Simulation toolbar pulldown is disabled and says
 * "(no licence)".
 */
public class LaunchConfigurationActionTest {

	@Test
	public void refusedLicenceDisablesTheSimulationAction() throws Exception {
		Action action = new Action("Simulation") { };
		Display.getDefault().syncExec(() -> {
			LaunchConfigurationAction delegate = new LaunchConfigurationAction();
			delegate.init(PlatformUI.getWorkbench().getWorkbenchWindows()[0]);
			delegate.selectionChanged(action, StructuredSelection.EMPTY);
		});
		assertFalse(action.isEnabled());
		assertEquals("Simulation (no licence)", action.getText());
		assertEquals("ASim Simulation (no licence)", action.getToolTipText());
	}
}
