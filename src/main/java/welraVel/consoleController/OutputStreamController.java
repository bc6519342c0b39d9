/*
 * Wraps the child process's standard input so console commands can be sent to it. write encodes
 * the chars as cp850 and flushes after each call, so the process receives the line at once; quit
 * closes the stream.
 */
package welraVel.consoleController;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

public class OutputStreamController  {


	private OutputStream outputStream;

	public OutputStreamController(Process newProcess ) {
		
		this.outputStream = newProcess.getOutputStream();
	}

	/**
	 * Looks only at public fields named in; when none matches, the given stream is returned
	 * unchanged.
	 */
	protected OutputStream unWrap(BufferedOutputStream outputStream) {
		for (Field f : outputStream.getClass().getFields()) {
			if (f.getName().equals("in")) {
				boolean old = f.isAccessible();
				try {
					f.setAccessible(true);

					try {
						return (OutputStream) f.get(outputStream);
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

		return outputStream;
	}
	
	public void write(char[]charArray,int len){
		byte[] byteArray = WelraVelController.toByteArray(charArray, len);

		try {
			outputStream.write(byteArray);
			outputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void quit() {

		try {
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
