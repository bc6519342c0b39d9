package welraVel.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

/**
 * J25: the console view runs what is typed through the controller and the command interpreter, and Up
 * brings the last command back.
 */
public class ConsoleViewTest {

	@Test
	public void typedCommandRunsAndUpRecallsIt() throws Exception {
		ConsoleView view = Display.getDefault().syncCall(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			return (ConsoleView) page.showView("com.calveria.ab.asim.ui.welravel");
		});
		Display.getDefault().syncExec(() -> {
			for (char c : "echo welra$((20+22))".toCharArray()) {
				view.consoleDispatcher.keyPressed(0, c, c);
			}
			view.consoleDispatcher.keyPressed(0, SWT.CR, '\r');
		});
		long until = System.currentTimeMillis() + 20000;
		while (!Display.getDefault().syncCall(() -> view.text.getText()).contains("welra42")
				&& System.currentTimeMillis() < until) {
			Thread.sleep(100);
		}
		assertTrue(Display.getDefault().syncCall(() -> view.text.getText()).contains("welra42"));
		String recalled = Display.getDefault().syncCall(() -> {
			view.consoleDispatcher.keyPressed(0, SWT.ARROW_UP, '\0');
			String text = view.text.getText();
			view.getSite().getPage().hideView(view);
			return text;
		});
		assertTrue(recalled.endsWith("echo welra$((20+22))"), recalled);
	}
}
