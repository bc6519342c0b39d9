/*
 * Runs a daemon thread that copies one stream of a child process, standard output or standard
 * error, into the console. The constructor picks the stream and starts the thread at once. run
 * reads up to 64 KB at a time, decodes each chunk as cp850 and hands it to the controller on the
 * SWT display thread. quit stops the loop through the running flag.
 */
package welraVel.consoleController;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

public class InputStreamController extends Thread {

	private boolean running = true;
	private InputStream inputStream;
	private WelraVelController consoleController;

	public InputStreamController(Process newProcess, WelraVelController welraVelController, boolean errorStream) {

		if (errorStream) {
			this.inputStream = newProcess.getErrorStream();
		} else {
			inputStream = this.unWrap((BufferedInputStream) newProcess.getInputStream());
		}

		this.consoleController = welraVelController;
		this.setDaemon(true);
		this.start();
	}

	/**
	 * Looks only at public fields named in; when none matches, the given buffered stream is
	 * returned unchanged.
	 */
	protected InputStream unWrap(BufferedInputStream inputStream) {
		for (Field f : inputStream.getClass().getFields()) {
			if (f.getName().equals("in")) {
				boolean old = f.isAccessible();
				try {
					f.setAccessible(true);

					try {
						return (InputStream) f.get(inputStream);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}

				} finally {
					f.setAccessible(old);
				}
			}
		}

		return inputStream;
	}

	private void print(byte[] bufferArray, final int len) {
		final char[] charArray = WelraVelController.toCharArray(bufferArray, len);

		// Decoding happens on the reader thread before the next read reuses buf, so only the
		// finished char array crosses to the display thread.
		consoleController.getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				InputStreamController.this.consoleController.print(charArray, len);
			}
		});
	}

	/**
	 * The loop tests running only before each read, so a read already in progress is not ended by
	 * the flag.
	 */
	public void quit() {
		running = false;

		this.interrupt();
		this.yield();
	}

	@Override
	public void run() {
		try {
			byte[] buf = new byte[65536]; // 64KB
			int len;
			while (running && (len = inputStream.read(buf)) >= 0) {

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
