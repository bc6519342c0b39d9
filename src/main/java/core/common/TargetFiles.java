/*
 * Manages the folder of generated C files of a simulation project. write stores text only when it
 * changed and marks the file derived; copyRuntime fills the folder from resources shipped beside
 * the class and registers the folder as an include path. clean deletes either the builder's files
 * or the wrapper's, picked by name. The name rules in clean must match the names the generators
 * write, or stale files survive a clean.
 */
package core.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.ui.newui.CDTPropertyManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The generated C files of a simulation project. They all live in the folder
 * {@link #TARGET_FOLDER} of the project, which is an include path of the project so that the C
 * code of the component finds its <code>Rte_&lt;component&gt;.h</code> header:
 * <ul>
 * <li>the target builder writes <code>Rte_Type.h</code>, one <code>Rte_&lt;component&gt;.h</code>
 * per atomic component and <code>ASim_Rte.c</code> (data buffers, data and runnable tables);</li>
 * <li>the wrapper builder copies the run-time <code>ASim_Runtime.c</code> and
 * <code>ASim_Runtime.h</code> shipped with the plug-in;</li>
 * <li>the wrapper generation writes <code>ASim_Wrapper.c</code> (the series, the log and report
 * files, <code>main</code>), one <code>ASim_Scenario_&lt;name&gt;.c</code> per C scenario and
 * <code>ASim_ScenarioAPI.c</code>, which compiles the scenario API they call.</li>
 * </ul>
 */
public class TargetFiles {

	/** The folder of the generated C files in a simulation project. */
	public static final String TARGET_FOLDER = "ASim_Target";

	/** The files of the run-time, shipped beside this class. */
	public static final String[] RUNTIME_FILES = { "ASim_Runtime.h", "ASim_Runtime.c" };

	/** The generated wrapper. */
	public static final String WRAPPER_FILE = "ASim_Wrapper.c";

	/** The prefix of the generated files that compile a C scenario. */
	public static final String SCENARIO_FILE_PREFIX = "ASim_Scenario_";

	/**
	 * Only static helpers, so no instances.
	 */
	private TargetFiles() {
	}

	/**
	 * @param project a simulation project
	 * @return the folder of its generated C files
	 */
	public static IFolder getTargetFolder(IProject project) {
		return project.getFolder(TARGET_FOLDER);
	}

	/**
	 * Writes a generated file, creating its folder if needed. A file whose content is already
	 * the same is left as it is, so that the C build does not compile it again.
	 * @param file the file
	 * @param content its content
	 * @param monitor the progress monitor
	 * @throws CoreException when the file cannot be written
	 */
	public static void write(IFile file, String content, IProgressMonitor monitor) throws CoreException {
		// Encoded in UTF-8 up front, the same charset read decodes with, so the comparison below
		// matches what was stored.
		byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
		// The cast expects the file to sit inside a folder, as files of the target folder do; only
		// that one folder is created when missing.
		IFolder folder = (IFolder) file.getParent();
		if (!folder.exists()) {
			folder.create(true, true, monitor);
		}
		// Refreshed so that a file changed or deleted outside the workspace is seen before exists
		// and read; a stale state could skip a needed write or make create fail on a file that is
		// already on disk.
		file.refreshLocal(IResource.DEPTH_ZERO, monitor);
		if (file.exists()) {
			// When read fails it returns null, equals is false and the file is rewritten; the
			// early return also skips setDerived, which the first write already set.
			if (content.equals(read(file))) {
				return;
			}
			// force true writes even when the resource is out of sync; false keeps no local
			// history of generated content.
			file.setContents(new ByteArrayInputStream(bytes), true, false, monitor);
		} else {
			file.create(new ByteArrayInputStream(bytes), true, monitor);
		}
		// Marked derived on every real write, so the file is flagged as generated even when it was
		// first made by hand.
		file.setDerived(true, monitor);
	}

	/**
	 * Copies the run-time into the target folder of a project and makes the folder an include
	 * path of the project.
	 * @param project a simulation project
	 * @param monitor the progress monitor
	 * @throws CoreException when a file cannot be written
	 */
	public static void copyRuntime(IProject project, IProgressMonitor monitor) throws CoreException {
		for (String name : RUNTIME_FILES) {
			// Each file goes through write, so an unchanged copy keeps its timestamp; a missing
			// resource throws IllegalStateException from readResource, which the declared
			// CoreException does not cover.
			write(getTargetFolder(project).getFile(name), readResource("runtime/" + name), monitor);
		}
		addIncludePath(project);
	}

	/**
	 * Makes the target folder an include path of the project, if it is not yet.
	 * @param project a simulation project
	 */
	public static void addIncludePath(IProject project) {
		ICProjectDescription description = CDTPropertyManager.getProjectDescription(project);
		// The workspace full path, e.g. "/<project>/ASim_Target"; the duplicate check compares
		// this exact string, so the same folder written another way would be added again.
		String includePath = getTargetFolder(project).getFullPath().toString();
		// The description's list is copied rather than changed in place, and setIncludePaths is
		// only called when a path was actually added.
		List<String> includePaths = new ArrayList<String>(description.getIncludePaths());
		if (!includePaths.contains(includePath)) {
			includePaths.add(includePath);
			description.setIncludePaths(includePaths);
		}
	}

	/**
	 * Deletes generated files of the target folder.
	 * @param project a simulation project
	 * @param wrapper <code>true</code> for the files of the wrapper (run-time, wrapper,
	 *        scenarios), <code>false</code> for those of the target builder
	 * @param monitor the progress monitor
	 * @throws CoreException when a file cannot be deleted
	 */
	public static void clean(IProject project, boolean wrapper, IProgressMonitor monitor) throws CoreException {
		IFolder folder = getTargetFolder(project);
		// A depth-one refresh so members() lists files created or removed outside the workspace.
		folder.refreshLocal(IResource.DEPTH_ONE, monitor);
		if (!folder.exists()) {
			return;
		}
		for (IResource member : folder.members()) {
			String name = member.getName();
			// The two name sets are disjoint: for example "Rte_Type.h" is deleted only when
			// wrapper is false and "ASim_Wrapper.c" only when it is true. Any other file in the
			// folder is never deleted.
			boolean wrapperFile = name.startsWith("ASim_Runtime.") || name.equals(WRAPPER_FILE) || name.startsWith(SCENARIO_FILE_PREFIX)
					|| name.equals(WrapperGeneration.SCENARIO_API_SOURCE);
			boolean targetFile = name.startsWith("Rte_") || name.equals("ASim_Rte.c");
			// Subfolders are skipped even when their names match.
			if (member.getType() == IResource.FILE && (wrapper ? wrapperFile : targetFile)) {
				member.delete(true, monitor);
			}
		}
	}

	/**
	 * @param file a workspace file
	 * @return its content, <code>null</code> when it cannot be read
	 */
	private static String read(IFile file) {
		try {
			// true reads the file even when it is out of sync with the file system.
			InputStream in = file.getContents(true);
			try {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (CoreException e) {
			// Null makes write treat the file as changed and rewrite it.
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * @param name a resource path relative to this class's package
	 * @return the content of the resource shipped with the plug-in
	 */
	private static String readResource(String name) {
		// Resolved relative to this class's package, so "runtime/ASim_Runtime.h" is looked up in a
		// runtime folder beside the class.
		InputStream in = TargetFiles.class.getResourceAsStream(name);
		if (in == null) {
			// Unchecked, so it passes through copyRuntime and the wrapper generation, which
			// declare only CoreException.
			throw new IllegalStateException("Missing resource " + name);
		}
		try {
			try {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read resource " + name, e);
		}
	}
}
