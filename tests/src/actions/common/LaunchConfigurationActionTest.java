package actions.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * With the licence refused: the Simulation toolbar pulldown is disabled and says
 * "(no licence)". Behind the licence: the images of the pulldown's items go with its items.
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

	@Test
	public void pulldownItemsDisposeTheirImages() throws Exception {
		boolean disposed = Display.getDefault().syncCall(() -> {
			Shell shell = new Shell();
			Menu menu = new Menu(shell);
			Method fillMenu = LaunchConfigurationAction.class.getDeclaredMethod("fillMenu", Menu.class);
			fillMenu.setAccessible(true);
			fillMenu.invoke(new LaunchConfigurationAction(), menu);
			MenuItem configurations = menu.getItem(menu.getItemCount() - 1);
			Image image = configurations.getImage();
			shell.dispose();
			return image.isDisposed();
		});
		assertTrue(disposed);
	}
}
