/*
 * Starts a cmd.exe child process and links it to the console. Two InputStreamController threads
 * forward its output and error streams, and an OutputStreamController feeds it typed commands.
 * Output reaches ConsoleDispatcher.print through print, which runs on the SWT display thread;
 * input arrives through write. quitWelraVel stops all three and then kills the process. The static
 * helpers convert between bytes and chars in cp850.
 */
package welraVel.consoleController;

import com.calveria.ab.asim.Activator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;

import welraVel.impl.ConsoleDispatcher;

public class WelraVelController {

	private Process process;
	private InputStreamController inputStreamController;
	private InputStreamController errorStreamController;
	private OutputStreamController outputStreamController;
	ConsoleDispatcher consoleDispatcher;
	private Display display;

	public WelraVelController(ConsoleDispatcher consoleDispatcher, Display display) {
		this.display = display;

		try {
			IPreferenceStore prefStore = Activator.getInstance().getPreferenceStore();
			// An empty preference starts a plain cmd.exe; otherwise the value follows "cmd.exe ",
			// so "/k build" gives "cmd.exe /k build".
			String initialConsoleCommand = prefStore.getString("Console Initial Command");
			if (initialConsoleCommand.isEmpty()) {
				process = Runtime.getRuntime().exec("cmd.exe");
			} else {
				process = Runtime.getRuntime().exec(new StringBuilder("cmd.exe ").append(initialConsoleCommand).toString());

			}

			// The dispatcher is stored only after exec succeeds; on IOException it and the three
			// stream controllers stay null.
			this.consoleDispatcher = consoleDispatcher;

			inputStreamController = new InputStreamController(process, this, false);
			errorStreamController = new InputStreamController(process, this, true);
			outputStreamController = new OutputStreamController(process);
		} catch (IOException e) {

			e.printStackTrace();
		}

	}

	public void write(char[] charBuf) {
		this.outputStreamController.write(charBuf, charBuf.length);
	}

	public void print(char[] charArray, int len) {
		consoleDispatcher.print(charArray, len);
	}

	public void quitWelraVel() {
		inputStreamController.quit();
		errorStreamController.quit();
		outputStreamController.quit();

		process.destroy();
	}

	public static char[] toCharArray(byte[] array, int len) {

		return toCharArray(array, Charset.forName("cp850"), len);
	}

	public static char[] toCharArray(byte[] array, Charset charset, int len) {
		// Only the first len bytes are decoded, and the backing array of the result is returned
		// whole.
		ByteBuffer bbuf = ByteBuffer.wrap(array, 0, len);
		CharBuffer cbuf = charset.decode(bbuf);
		return cbuf.array();
	}

	public static byte[] toByteArray(char[] array, int len) {
		return toByteArray(array, Charset.forName("cp850"), len);
	}

	public static byte[] toByteArray(char[] array, Charset charset, int len) {
		CharBuffer cbuf = CharBuffer.wrap(array, 0, len);
		ByteBuffer bbuf = charset.encode(cbuf);
		return bbuf.array();
	}

	public Display getDisplay() {
		return display;
	}

}
