package welraVel.consoleController;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;

/**
 * Redirects System.out or System.err into a pipe and echoes whatever is written there to the
 * console.
 */
public class LocalInputStreamController extends Thread {

	private boolean running = true;
	private boolean errorStream;
	private PipedInputStream inputStream;
	private WelraVelController consoleController;

	public LocalInputStreamController(WelraVelController welraVelController, boolean errorStream) {
		try {
			PipedOutputStream pipedOutputStream;
			if (errorStream) {
				inputStream = new PipedInputStream();
				pipedOutputStream = new PipedOutputStream(inputStream);
				// Replaces the JVM-wide stream, so every later System.err write lands in this
				// pipe.
				System.setErr(new PrintStream(pipedOutputStream));
			} else {
				inputStream = new PipedInputStream();
				pipedOutputStream = new PipedOutputStream(inputStream);
				System.setOut(new PrintStream(pipedOutputStream));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.consoleController = welraVelController;
		this.errorStream = errorStream;
		this.setDaemon(true);
		this.start();
	}

	private void print(byte[] bufferArray, final int len) {
		// Decode before handing off, because buf is reused by the next read.
		final char[] charArray = WelraVelController.toCharArray(bufferArray, len);

		consoleController.getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				LocalInputStreamController.this.consoleController.print(charArray, len);
			}
		});
	}

	public void quit() {

		// After redirection System.out or System.err is a pipe writer; closing it lets that pipe's
		// reader see end of stream.
		(errorStream ? System.err : System.out).close();
		this.interrupt();
		this.yield();

		try {
			// Gives the reader time to drain before running is cleared.
			this.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		running = false;
	}

	@Override
	public void run() {
		try {
			byte[] buf = new byte[65536]; // 64KB
			int len;
			// The loop ends on end of stream, when running is false between reads, or on an
			// exception other than a failed read.
			while (running) {
				try {
					if ((len = inputStream.read(buf)) < 0)
						break;
				} catch (IOException e) {
					// The pipe fails while the thread that wrote last has ended; the next writer
					// revives it.
					sleep(100);
					continue;
				}
				print(buf, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close();
		}
	}

	private void close() {
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
