package galviren;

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
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.debug.core.DebugPlugin;

import util.common.FileManagement;

public class GProfManager {

	/**
	 * Runs gprof on the project's target and stores its output in the project
	 * 
	 * @param outputFile
	 * 			A file of the project
	 * @return The generated gprof file
	 */
	public IFile generateGProfFile(IFile outputFile) {
		IProject project = outputFile.getProject();
		IFile targetFile = CDTProjectManager.eINSTANCE.getTargetFile(project);
		String compilerId = FileManagement.getProperty(project, "COMPILER_ID");
		
		// Project-relative path, used both for writing the file and for the stored property.
		String gprofFilePath = "gmon/gprof.txt";
		String[] cmdLine = null;
		if ("MinGWToolchain".equals(compilerId)) {
			// File drops the slash that the URL path puts before a Windows drive, as in "/C:/eclipse/".
			String mingwFolder = new File(Platform.getInstallLocation().getURL().getPath()).getPath() + "/mingw/";
			// "@gmon/gmons.txt" is read as a file of extra arguments; like the other relative
			// paths it resolves against the project folder, the working directory given to exec.
			cmdLine = new String[]{mingwFolder + "bin/" + "gprof", targetFile.getLocation().toOSString(), "-F", "Run1",
					"-F", "Run2", "-E", "getModel", "-E", "getCurrentTime", "-E", "PreTaskHook", "-E", "PostTaskHook",
					"-E", "tpl_call_counter_tick", "-E", "scheduler_from_idle", "-E", "getReturnCode", "-E", "getLogs",
					"-E", "getLevelDescLog", "-E", "getDefaultLog", "-E", "getLevelDescDefaultLog", "-E", "printLogUsingLevelDesc",
					"-E", "getValueMapUInt2UInt", "-E", "vprintLog", "-a", "-b", "@gmon/gmons.txt"};
		} else if ("CygwinToolchain".equals(compilerId)) {
			String cygwinFolder = new File(Platform.getInstallLocation().getURL().getPath()).getPath() + "/cygwin/";
			cmdLine = new String[]{cygwinFolder + "bin/" + "gprof", targetFile.getLocation().toOSString(), "-f", "Run1",
					"-f", "Run2", "-e", "getModel", "-e", "getCurrentTime",
					"-e", "PreTaskHook", "-e", "PostTaskHook", "-e", "tpl_call_counter_tick", "-e", "scheduler_from_idle",
					"-e", "getReturnCode", "-e", "getLogs", "-e", "getLevelDescLog", "-e", "getDefaultLog", "-e", "getLevelDescDefaultLog",
					"-e", "printLogUsingLevelDesc", "-e", "getValueMapUInt2UInt", "-e", "vprintLog", "-a", "-b", "@gmon/gmons.txt"};
		}

		try {
			Process proc= DebugPlugin.exec(cmdLine, project.getLocation().toFile(), CDTProjectManager.eINSTANCE.getEnvVariable(project));
			// Closing stdin gives gprof end of input at once.
			proc.getOutputStream().close();

			/**
			 * A thread responsible for copying an input stream to a output stream.
			 */
			class Pumper extends Thread
			{
				InputStream is;
				OutputStream os;
				byte[] buf;
				public Pumper(InputStream is, OutputStream os)
				{
					this.is = is;
					this.os = os;
					this.buf = new byte[4096];
					// Daemon so a copy thread never keeps the JVM alive.
					setDaemon(true);
					setName("Pumper");
					this.start();
				}
				public void run()
				{
					// Read errors are ignored and copying resumes until end of stream
					while (true)
					{
						try
						{
							while (true)
							{
								int len = is.read(buf);
								if(len < 0)
									return;
								os.write(buf, 0, len);
							}
						}
						catch(Exception e)
						{
						}
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream(), err;
			// Both streams are drained at the same time so gprof cannot block on a full pipe.
			Pumper pIn = new Pumper(proc.getInputStream(), out);
			Pumper pErr = new Pumper(proc.getErrorStream(), err = new ByteArrayOutputStream());
			proc.waitFor();
			// Joining after waitFor ensures all output is in the buffers before they are read.
			pIn.join();
			pErr.join();

			// Error text is only printed; the file is still written from standard output.
			if (!err.toString().trim().isEmpty()) {
				System.err.println(err.toString().trim());
			}
			createGProfFile(project.getFile(gprofFilePath), out.toByteArray(), 0, out.size());
			// Records where the output lives under the GalviRen GPROF_FILE key.
			project.setPersistentProperty(new QualifiedName("GalviRen", "GPROF_FILE"), gprofFilePath);
			project.refreshLocal(IProject.DEPTH_INFINITE, null);
		} catch (Exception e) {
			PlatformLogUtil.logAsError(Activator.getDefault(), e);
		}

		// Returned even when generation failed, so the file may not exist.
		return project.getFile(gprofFilePath);
	}

	/**
	 * Create the gprof file
	 * 
	 * @param gprofFile
	 * 			The gprof file
	 * @param buffer
	 * 			The file contents
	 * @throws CoreException
	 * 			When the file cannot be written, for example when its folder does not exist
	 */
	private void createGProfFile(IFile gprofFile, byte[] buffer, int off, int len) throws CoreException {
		if (gprofFile.exists()) {
			// Force writes even if the workspace is out of sync with the disk; the previous
			// content is kept in local history.
			gprofFile.setContents(new ByteArrayInputStream(buffer), true, true, new NullProgressMonitor());					
		} else {
			gprofFile.create(new ByteArrayInputStream(buffer), true, new NullProgressMonitor());					
		}
	}

}
