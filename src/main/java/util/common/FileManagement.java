/*
 * Reads and writes the key/value settings of an ASim project and offers small workspace helpers
 * for its files. Both property calls go through loadProperties, which reads the properties file
 * afresh each time, so no settings are held between calls. setProperty reads the whole file,
 * changes one key and writes every key back. The other helpers map a model element to its project,
 * locate the simulation report, normalise path separators, open a file in an editor on the UI
 * thread, and ask the workspace to make a file writable.
 */
package util.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * File helpers of ASim. Each ASim project keeps its settings (simulated component, compiler,
 * coverage and profiling flags...) as key/value pairs in the file <code>ASim.properties</code>
 * at its root; {@link #getProperty(IProject, String)} and
 * {@link #setProperty(IProject, String, String)} read and write them.
 */
public class FileManagement {

	/** The shared instance. */
	public static final FileManagement eINSTANCE = new FileManagement();

	/** The name of the properties file at the root of an ASim project. */
	private static final String PROPERTIES_FILE_NAME = "ASim.properties";

	/** The name of the report file that a simulation writes at the root of its project. */
	private static final String REPORT_FILE_NAME = "ASim.report";

	/**
	 * Private so that eINSTANCE is the only instance; the property methods are static and need
	 * none.
	 */
	private FileManagement() {
	}

	/**
	 * Reads a property of an ASim project.
	 * @param project the ASim project
	 * @param key the name of the property
	 * @return the value of the property, <code>null</code> if the project has no such property
	 */
	public static synchronized String getProperty(IProject project, String key) {
		return loadProperties(project).getProperty(key);
	}

	/**
	 * Writes a property of an ASim project, creating the properties file if needed.
	 * @param project the ASim project
	 * @param key the name of the property
	 * @param value the new value
	 */
	public static synchronized void setProperty(IProject project, String key, String value) {
		// Both property methods synchronize on the class, so within this JVM two setProperty calls
		// cannot interleave their read-change-write and lose each other's key.
		Properties properties = loadProperties(project);
		// Properties throws NullPointerException for a null key or value.
		properties.setProperty(key, value);
		IFile file = project.getFile(PROPERTIES_FILE_NAME);
		try {
			// The properties are first stored into memory because the workspace calls take an
			// InputStream; store also writes a timestamp comment line.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			properties.store(out, null);
			InputStream in = new ByteArrayInputStream(out.toByteArray());
			if (file.exists()) {
				// force true lets the write go ahead even when the workspace is out of sync with
				// the disk, and false keeps no local history.
				file.setContents(in, true, false, null);
			} else {
				file.create(in, true, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing file or a failed read gives an empty Properties, so getProperty then answers null
	 * for every key.
	 */
	private static Properties loadProperties(IProject project) {
		Properties properties = new Properties();
		IFile file = project.getFile(PROPERTIES_FILE_NAME);
		if (file.exists()) {
			try {
				// true forces the read even when the file is out of sync with the file system; the
				// finally closes the stream even when load fails.
				InputStream in = file.getContents(true);
				try {
					properties.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		return properties;
	}

	/**
	 * Gives the workspace project that holds the resource of a model element.
	 * @param eObject an element of a model loaded from the workspace
	 * @return the project of the element, <code>null</code> if the element does not come from a
	 *         workspace resource
	 */
	public IProject getProject(EObject eObject) {
		Resource resource = eObject.eResource();
		if (resource == null) {
			return null;
		}
		URI uri = resource.getURI();
		if (uri.isPlatformResource()) {
			// For platform:/resource/My%20Proj/model.arxml the segments are resource, My%20Proj
			// and model.arxml, so decoding segment 1 gives the project name My Proj. The handle
			// returned may name a project that does not exist.
			return ResourcesPlugin.getWorkspace().getRoot().getProject(URI.decode(uri.segment(1)));
		}
		if (uri.isFile()) {
			// A file URI is mapped back through its absolute location. getFileForLocation gives
			// null for a location outside the workspace, and then null is returned.
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(uri.toFileString()));
			if (file != null) {
				return file.getProject();
			}
		}
		return null;
	}

	/**
	 * Gives the report of the last simulation of a project. The simulation writes it at
	 * the root of the project under <code>ASim.report</code>; the file may not exist (yet).
	 * @param project the simulation project
	 * @return the absolute file system path of the report, the empty path if the project has no
	 *         location
	 */
	public IPath getReportPath(IProject project) {
		IPath location = project.getLocation();
		if (location == null) {
			// getLocation can be null, for instance for a project that does not exist, and the
			// empty path is returned instead of null.
			return Path.EMPTY;
		}
		return location.append(REPORT_FILE_NAME);
	}

	/**
	 * Turns the back slashes of a path into slashes.
	 * @param path a file path
	 * @return the path with slashes only
	 */
	public String convertToPortablePath(String path) {
		// Only the separator changes, so C:\a\b becomes C:/a/b.
		return path.replace('\\', '/');
	}

	/**
	 * Opens a file in its editor in the active workbench page; runs on the UI thread.
	 * @param file the file to open
	 * @param monitor the progress monitor
	 */
	public void doOpenFile(final IFile file, IProgressMonitor monitor) {
		monitor.beginTask("Open " + file.getName(), 1);
		Display display = PlatformUI.getWorkbench().getDisplay();
		// syncExec blocks the calling thread until the runnable has finished on the UI thread, so
		// the monitor is marked done only afterwards.
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
				// With no active window or page nothing is opened, but the monitor is still
				// completed.
				if (window == null) {
					return;
				}
				IWorkbenchPage page = window.getActivePage();
				if (page == null) {
					return;
				}
				try {
					// true activates the editor, bringing it to the front.
					IDE.openEditor(page, file, true);
				} catch (PartInitException e) {
					e.printStackTrace();
				}
			}
		});
		monitor.worked(1);
		monitor.done();
	}

	/**
	 * Asks the workspace (and the team provider of the file, if any) to make a file writable, so
	 * that it can be generated again.
	 * @param file the file
	 */
	public void validate(IFile file) {
		// The null context passes no UI context with the request.
		ResourcesPlugin.getWorkspace().validateEdit(new IFile[] { file }, null);
	}
}
