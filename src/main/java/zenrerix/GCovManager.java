/*
 * Runs gcov on the object beside a coverage data file and stores the annotated output in the
 * project. The gcov executable is chosen from the COMPILER_ID property and the install location.
 * It runs in the project folder with the project's environment, and two Pumper threads collect its
 * output and error text. The collected output is then written, byte for byte, into a .gcov file
 * beside the data file in the workspace.
 */
package zenrerix;

import com.geensoft.cdt.project.CDTProjectManager;
import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.common.PlatformLogUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;

import util.common.FileManagement;

/**
 * Runs gcov on the object of a coverage data file and stores its output in the project.
 */
public class GCovManager {

	/**
	 * Runs gcov of the project's tool chain on the object of a <code>.gcda</code> file and stores
	 * the annotated source (<code>count:line:source</code>) beside it, e.g.
	 * <code>Debug/SWC_Sources/a.gcda</code> gives <code>Debug/SWC_Sources/a.gcov</code>.
	 * 
	 * @param gcdaFile
	 * 			A coverage data file written by a run of the instrumented target
	 * @param monitor
	 * 			The progress monitor
	 * @return The generated gcov file
	 */
	public IFile generateGCovFile(IFile gcdaFile, IProgressMonitor monitor) {
		IProject project = gcdaFile.getProject();
		// Only the MinGW and Cygwin tool chains set a command line below.
		String compilerId = FileManagement.getProperty(project, "COMPILER_ID");

		// gcov reads a.gcno and a.gcda beside the object a.o that the build compiled.
		String objectPath = gcdaFile.getLocation().removeFileExtension().addFileExtension("o").toOSString();
		// The workspace path mirrors the data file, so the file lands beside it in the same
		// project.
		IFile gcovFile = project.getFile(gcdaFile.getProjectRelativePath().removeFileExtension().addFileExtension("gcov"));
		String[] cmdLine = null;
		// Same tool folders under the install location as GProfManager. "-t" writes the annotated
		// source on standard output instead of a file in the working directory.
		if ("MinGWToolchain".equals(compilerId)) {
			// Going through File turns the URL path into a file system path string.
			String mingwFolder = new File(Platform.getInstallLocation().getURL().getPath()).getPath() + "/mingw/";
			cmdLine = new String[]{mingwFolder + "bin/" + "gcov", "-t", objectPath};
		} else if ("CygwinToolchain".equals(compilerId)) {
			String cygwinFolder = new File(Platform.getInstallLocation().getURL().getPath()).getPath() + "/cygwin/";
			cmdLine = new String[]{cygwinFolder + "bin/" + "gcov", "-t", objectPath};
		}

		try {
			// Relative source names in the notes file resolve against the project folder, where
			// the build runs the compiler.
			Process proc = DebugPlugin.exec(cmdLine, project.getLocation().toFile(), CDTProjectManager.eINSTANCE.getEnvVariable(project));
			// Closing standard input means gcov can never wait for input.
			proc.getOutputStream().close();

			ByteArrayOutputStream out = new ByteArrayOutputStream(), err;
			// Both streams are drained at the same time so gcov cannot block on a full pipe.
			Pumper pIn = new Pumper(proc.getInputStream(), out);
			Pumper pErr = new Pumper(proc.getErrorStream(), err = new ByteArrayOutputStream());
			// The process is awaited first and then both threads are joined, so all output is in
			// the buffers before they are read.
			proc.waitFor();
			pIn.join();
			pErr.join();

			// Error text is only printed; the file is still written from standard output.
			if (!err.toString().trim().isEmpty()) {
				System.err.println(err.toString().trim());
			}
			// Whatever gcov printed is written, even empty output.
			createGCovFile(gcovFile, out.toByteArray(), monitor);
		} catch (Exception e) {
			// Any failure is logged to the platform log, and no file is written.
			PlatformLogUtil.logAsError(Activator.getDefault(), e);
		}

		// Returned even when generation failed, so the file may not exist.
		return gcovFile;
	}

	/**
	 * Create or replace the gcov file
	 * 
	 * @param gcovFile
	 * 			The gcov file
	 * @param buffer
	 * 			The file contents
	 * @param monitor
	 * 			The progress monitor
	 */
	private void createGCovFile(IFile gcovFile, byte[] buffer, IProgressMonitor monitor) {
		try {
			if (gcovFile.exists()) {
				// An existing file is overwritten with force set and no local history.
				gcovFile.setContents(new ByteArrayInputStream(buffer), true, false, monitor);
			} else {
				gcovFile.create(new ByteArrayInputStream(buffer), true, monitor);
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A thread copying an input stream to an output stream until its end.
	 */
	private static class Pumper extends Thread {

		private InputStream is;
		private OutputStream os;
		/**
		 * Each thread has its own buffer, so the two pumps share no state.
		 */
		private byte[] buf = new byte[4096];

		Pumper(InputStream is, OutputStream os) {
			this.is = is;
			this.os = os;
			// Daemon so a copy thread never keeps the JVM alive.
			setDaemon(true);
			setName("Pumper");
			// Starting in the constructor means copying begins as soon as the Pumper exists,
			// before the caller waits on the process.
			start();
		}

		public void run() {
			try {
				int len;
				// read returns -1 at end of stream, which ends the loop; writes into a byte array
				// stream never block.
				while ((len = is.read(buf)) >= 0) {
					os.write(buf, 0, len);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
