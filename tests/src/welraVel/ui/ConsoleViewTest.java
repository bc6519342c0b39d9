/*
 * Drives the console view and its controller from JUnit inside a running workbench. The first test
 * types a command key by key on the UI thread, polls the view text until the evaluated result
 * appears, then presses Up and hides the view. The second gives a controller a print override that
 * collects output into a buffer and redirects standard output through it. It then checks that
 * writes from the test thread still arrive after a separate writer thread has ended.
 */
package welraVel.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;

import welraVel.consoleController.LocalInputStreamController;
import welraVel.consoleController.WelraVelController;

/**
 * The console view runs what is typed through the controller and the command interpreter, and Up
 * brings the last command back; System.out redirected to the console keeps echoing after a thread
 * that wrote to it has ended.
 */
public class ConsoleViewTest {

	@Test
	public void typedCommandRunsAndUpRecallsIt() throws Exception {
		// Workbench pages may only be touched on the UI thread, so syncCall runs the lookup there
		// and hands the view back.
		ConsoleView view = Display.getDefault().syncCall(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			return (ConsoleView) page.showView("com.calveria.ab.asim.ui.welravel");
		});
		Display.getDefault().syncExec(() -> {
			// Each character is passed as both key code and character with a zero state mask; only
			// the interpreter's arithmetic expansion can produce welra42, since the typed text
			// itself never contains it.
			for (char c : "echo welra$((20+22))".toCharArray()) {
				view.consoleDispatcher.keyPressed(0, c, c);
			}
			view.consoleDispatcher.keyPressed(0, SWT.CR, '\r');
		});
		// Polls every 100 ms for up to 20 s; the loop just stops at the deadline and the assertion
		// below reports the failure.
		long until = System.currentTimeMillis() + 20000;
		while (!Display.getDefault().syncCall(() -> view.text.getText()).contains("welra42")
				&& System.currentTimeMillis() < until) {
			Thread.sleep(100);
		}
		assertTrue(Display.getDefault().syncCall(() -> view.text.getText()).contains("welra42"));
		String recalled = Display.getDefault().syncCall(() -> {
			// The text is read in the same UI call as the Up key and before the view is hidden, so
			// it shows the console right after the recall.
			view.consoleDispatcher.keyPressed(0, SWT.ARROW_UP, '\0');
			String text = view.text.getText();
			view.getSite().getPage().hideView(view);
			return text;
		});
		assertTrue(recalled.endsWith("echo welra$((20+22))"), recalled);
	}

	@Test
	public void redirectedOutputOutlivesItsWriter() throws Exception {
		StringBuffer seen = new StringBuffer();
		// The null first argument stands as given; the override sends every print into a
		// StringBuffer, whose methods are synchronized because output may arrive from other
		// threads.
		WelraVelController controller = new WelraVelController(null, Display.getDefault()) {
			@Override
			public void print(char[] charArray, int len) {
				seen.append(charArray, 0, len);
			}
		};
		// The original stream is kept so the finally block can put it back after quitting the
		// redirect.
		PrintStream out = System.out;
		LocalInputStreamController redirect = new LocalInputStreamController(controller, false);
		try {
			Thread writer = new Thread(() -> System.out.print("first"));
			writer.start();
			writer.join();
			// join guarantees the writer thread has ended before the half-second pause and the
			// write from this thread.
			waitFor(seen, "first");
			Thread.sleep(500);
			System.out.print("second");
			waitFor(seen, "second");
		} finally {
			redirect.quit();
			System.setOut(out);
			controller.quitWelraVel();
		}
		assertTrue(seen.toString().contains("second"), seen.toString());
	}

	/**
	 * Checks every 100 ms for up to 10 s and returns silently on timeout; callers rely on a later
	 * assertion.
	 */
	private static void waitFor(StringBuffer seen, String text) throws InterruptedException {
		long until = System.currentTimeMillis() + 10000;
		while (!seen.toString().contains(text) && System.currentTimeMillis() < until) {
			Thread.sleep(100);
		}
	}
}
