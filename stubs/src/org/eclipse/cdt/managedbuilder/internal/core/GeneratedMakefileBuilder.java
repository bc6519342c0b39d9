/*
 * Stand-in for Eclipse CDT's managed build builder (builder id
 * org.eclipse.cdt.managedbuilder.core.genmakebuilder,
 * org.eclipse.cdt.managedbuilder.internal.core.GeneratedMakefileBuilder), which no registry serves: it
 * compiles the C files of a project with Debian's gcc into the project's target executable and turns
 * gcc's errors and warnings into C problem markers.
 */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.cdt.internal.core.settings.model.CProjectDescription;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

import com.geensoft.cdt.project.CDTProjectManager;

/**
 * Builds a C project: every <code>.c</code> file of the project (linked folders such as
 * <code>SWC_Sources</code> included, read at their location) is compiled by gcc into an object
 * under the build folder <code>Debug/</code>, at the file's project-relative path (so
 * <code>SWC_Sources/a.c</code> gives <code>Debug/SWC_Sources/a.o</code>, and a coverage run
 * writes <code>Debug/SWC_Sources/a.gcda</code>), then the objects are linked into the target
 * named by {@link CDTProjectManager#getTargetFile(IProject)}. The include paths come from the
 * project description; <code>--coverage</code> and <code>-pg</code> are added when the
 * properties <code>ENABLE_COVERAGE</code> and <code>ENABLE_PROFILING</code> of the project's
 * <code>ASim.properties</code> are "true". gcc's errors and warnings become markers of type
 * {@link #PROBLEM_MARKER} on the file and line they name. A failed compilation leaves no target.
 */
public class GeneratedMakefileBuilder extends IncrementalProjectBuilder {

	/** The id of this builder. */
	public static final String BUILDER_ID = "org.eclipse.cdt.managedbuilder.core.genmakebuilder";

	/** The type of the markers of compilation problems. */
	public static final String PROBLEM_MARKER = "org.eclipse.cdt.core.problem";

	/** The folder of the project that receives the objects and the target. */
	public static final String BUILD_FOLDER = "Debug";

	private static final String PROPERTIES_FILE_NAME = "ASim.properties";

	/**
	 * A full build compiles and links everything. Other builds do so only when a C or header file,
	 * the project description or the ASim properties changed outside the build folder, when no
	 * earlier build state is known, or, when asked for explicitly (not an auto-build), when the
	 * target is missing.
	 */
	@Override
	protected IProject[] build(int kind, Map<String, String> args, IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		if (kind != FULL_BUILD) {
			IResourceDelta delta = getDelta(project);
			boolean needed = delta == null || sourcesChanged(delta)
					|| (kind != AUTO_BUILD && !CDTProjectManager.eINSTANCE.isTargetGenerated(project));
			if (!needed) {
				return null;
			}
		}
		compileAndLink(project, monitor);
		return null;
	}

	/**
	 * Removes the objects (with their <code>.gcno</code> notes), the target and the problem
	 * markers of the project.
	 */
	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		project.deleteMarkers(PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
		IPath location = project.getFolder(BUILD_FOLDER).getLocation();
		if (location != null) {
			deleteObjects(location.toFile());
		}
		IPath target = CDTProjectManager.eINSTANCE.getTargetFile(project).getLocation();
		if (target != null) {
			target.toFile().delete();
		}
		project.getFolder(BUILD_FOLDER).refreshLocal(IResource.DEPTH_INFINITE, null);
	}

	private void deleteObjects(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteObjects(file);
			} else if (file.getName().endsWith(".o") || file.getName().endsWith(".gcno")) {
				file.delete();
			}
		}
	}

	private boolean sourcesChanged(IResourceDelta delta) throws CoreException {
		final boolean[] changed = new boolean[1];
		delta.accept(new IResourceDeltaVisitor() {
			public boolean visit(IResourceDelta child) {
				IResource resource = child.getResource();
				if (resource.getType() == IResource.FOLDER && resource.getProjectRelativePath().equals(new Path(BUILD_FOLDER))) {
					return false;
				}
				if (resource.getType() == IResource.FILE) {
					String extension = resource.getFileExtension();
					String name = resource.getName();
					if ("c".equals(extension) || "h".equals(extension) || PROPERTIES_FILE_NAME.equals(name)
							|| CProjectDescription.SETTINGS_FILE_NAME.equals(name)) {
						changed[0] = true;
					}
				}
				return !changed[0];
			}
		});
		return changed[0];
	}

	private void compileAndLink(IProject project, IProgressMonitor monitor) throws CoreException {
		project.deleteMarkers(PROBLEM_MARKER, true, IResource.DEPTH_INFINITE);
		Properties properties = readProperties(project);
		boolean coverage = "true".equals(properties.getProperty("ENABLE_COVERAGE"));
		boolean profiling = "true".equals(properties.getProperty("ENABLE_PROFILING"));
		File projectFolder = project.getLocation().toFile();
		File buildFolder = new File(projectFolder, BUILD_FOLDER);
		List<String> includePaths = resolveIncludePaths(project);
		List<IFile> sources = collectSources(project);
		File target = CDTProjectManager.eINSTANCE.getTargetFile(project).getLocation().toFile();
		target.delete();

		monitor.beginTask("Building " + project.getName(), sources.size() + 1);
		Set<String> reported = new HashSet<String>();
		boolean failed = false;
		List<String> objects = new ArrayList<String>();
		for (IFile source : sources) {
			monitor.subTask(source.getProjectRelativePath().toString());
			File object = new File(buildFolder, source.getProjectRelativePath().removeFileExtension().addFileExtension("o").toOSString());
			object.getParentFile().mkdirs();
			List<String> command = GccToolChain.compileCommand(source.getLocation().toOSString(), object.getPath(), includePaths, coverage, profiling);
			if (!runAndReport(project, command, projectFolder, reported)) {
				failed = true;
			}
			objects.add(object.getPath());
			monitor.worked(1);
		}
		if (!failed) {
			target.getParentFile().mkdirs();
			runAndReport(project, GccToolChain.linkCommand(objects, target.getPath(), coverage, profiling), projectFolder, reported);
		}
		monitor.worked(1);
		project.getFolder(BUILD_FOLDER).refreshLocal(IResource.DEPTH_INFINITE, null);
		monitor.done();
	}

	/**
	 * Runs one gcc command, echoes it and its output on the standard output, and marks its
	 * diagnostics. A failure that names no error is marked on the project.
	 *
	 * @return whether the command succeeded
	 */
	private boolean runAndReport(IProject project, List<String> command, File directory, Set<String> reported) throws CoreException {
		System.out.println(String.join(" ", command));
		GccToolChain.Result result;
		try {
			result = GccToolChain.run(command, directory);
		} catch (IOException e) {
			createMarker(project, e.getMessage(), true, -1, null);
			return false;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			createMarker(project, "Build interrupted", true, -1, null);
			return false;
		}
		System.out.print(result.output);
		System.out.flush();
		boolean errorMarked = false;
		for (GccToolChain.Diagnostic diagnostic : GccToolChain.parseDiagnostics(result.output)) {
			errorMarked |= diagnostic.error;
			// A header included by several files reports the same problem each time.
			if (reported.add(diagnostic.toString())) {
				IResource resource = findResource(project, diagnostic.file, directory);
				createMarker(resource, diagnostic.message, diagnostic.error, diagnostic.line,
						resource == project ? diagnostic.file : null);
			}
		}
		if (result.exitValue != 0 && !errorMarked) {
			createMarker(project, failureMessage(result.output), true, -1, null);
		}
		return result.exitValue == 0;
	}

	/**
	 * @return the first line naming a link problem, else the last line printed
	 */
	private String failureMessage(String output) {
		String last = "gcc failed";
		for (String line : output.split("\\r?\\n")) {
			if (line.contains("undefined reference") || line.contains("multiple definition")) {
				return line.trim();
			}
			if (!line.trim().isEmpty()) {
				last = line.trim();
			}
		}
		return last;
	}

	private void createMarker(IResource resource, String message, boolean error, int line, String location) throws CoreException {
		IMarker marker = resource.createMarker(PROBLEM_MARKER);
		marker.setAttribute(IMarker.MESSAGE, message);
		marker.setAttribute(IMarker.SEVERITY, error ? IMarker.SEVERITY_ERROR : IMarker.SEVERITY_WARNING);
		if (line > 0) {
			marker.setAttribute(IMarker.LINE_NUMBER, line);
		}
		if (location != null) {
			marker.setAttribute(IMarker.LOCATION, location + (line > 0 ? ":" + line : ""));
		}
	}

	/**
	 * @return the workspace file at the location gcc names, preferring one of this project; the
	 *         project itself when the file is outside the workspace
	 */
	private IResource findResource(IProject project, String fileName, File directory) {
		File file = new File(fileName);
		if (!file.isAbsolute()) {
			file = new File(directory, fileName);
		}
		IFile[] files = project.getWorkspace().getRoot().findFilesForLocationURI(file.toPath().normalize().toUri());
		IResource found = null;
		for (IFile candidate : files) {
			if (candidate.getProject().equals(project)) {
				return candidate;
			}
			if (found == null) {
				found = candidate;
			}
		}
		return found != null ? found : project;
	}

	/**
	 * @return every <code>.c</code> file of the project outside the build folder, linked ones
	 *         included
	 */
	private List<IFile> collectSources(final IProject project) throws CoreException {
		final List<IFile> sources = new ArrayList<IFile>();
		final IFolder buildFolder = project.getFolder(BUILD_FOLDER);
		project.accept(new IResourceVisitor() {
			public boolean visit(IResource resource) {
				if (resource.equals(buildFolder)) {
					return false;
				}
				if (resource.getType() == IResource.FILE && "c".equals(resource.getFileExtension()) && resource.getLocation() != null) {
					sources.add((IFile) resource);
				}
				return true;
			}
		});
		return sources;
	}

	/**
	 * Include paths of the project description as file system paths: a workspace path is taken
	 * at its location, any other path as a file system path (relative ones from the project).
	 */
	private List<String> resolveIncludePaths(IProject project) {
		IWorkspaceRoot root = project.getWorkspace().getRoot();
		File projectFolder = project.getLocation().toFile();
		List<String> resolved = new ArrayList<String>();
		for (String includePath : new CProjectDescription(project).getIncludePaths()) {
			IResource resource = root.findMember(new Path(includePath));
			if (resource != null && resource.getLocation() != null) {
				resolved.add(resource.getLocation().toOSString());
			} else {
				File file = new File(includePath);
				resolved.add(file.isAbsolute() ? file.getPath() : new File(projectFolder, includePath).getPath());
			}
		}
		return resolved;
	}

	private Properties readProperties(IProject project) {
		Properties properties = new Properties();
		File file = new File(project.getLocation().toFile(), PROPERTIES_FILE_NAME);
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return properties;
	}
}
