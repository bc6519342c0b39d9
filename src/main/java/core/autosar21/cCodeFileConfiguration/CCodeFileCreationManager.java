/*
 * Writes C skeletons for AUTOSAR 2.1 runnables as a workspace job. runInWorkspace first groups the
 * runnables by target file and notes each runnable's implementation. For each file it then calls
 * writeFile and refreshes the workspace copies; when creating, it also links the file into a
 * project and records it on the runnable. The projects touched are saved once at the end, and
 * writeFile merges into existing text, so a rerun adds nothing already present.
 */
package core.autosar21.cCodeFileConfiguration;

import autosar21.swcomponent.implementation.Implementation;
import autosar21.swcomponent.internalbehavior.RunnableEntity;

import com.calveria.ab.asim.Activator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.artop.ecl.emf.util.CodeBlock;
import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Job that writes the C skeleton of AUTOSAR 2.1 runnables: for each runnable, in the file its
 * description names, the include of its component's Rte header and the runnable's function
 * (<code>void Name(void)</code>, its declaration in a <code>.h</code> file). A file given to
 * several runnables gets all their functions. A file that exists keeps its text: only the missing
 * include and functions are added. When creating, each file is then reached from the project of
 * the implementation's model file (see {@link CCodeFileLinkManager}) and recorded as an Xfile of
 * its runnable in the implementation's code descriptor, and the model is saved; when updating,
 * the model is left as it is.
 */
public class CCodeFileCreationManager extends WorkspaceJob {

	/**
	 * Where the C code of one runnable goes.
	 */
	public static class CCodeDescription {

		/** The file system folder of the file. */
		public String sourceFolder;

		/** The file's name, e.g. <code>Run.c</code>. */
		public String filename;

		/**
		 * @param sourceFolder the file system folder of the file
		 * @param filename the file's name
		 */
		public CCodeDescription(String sourceFolder, String filename) {
			this.sourceFolder = sourceFolder;
			this.filename = filename;
		}
	}

	/**
	 * The fallback project for linking and saving when an implementation has no model file.
	 */
	private final IProject project;

	private final Map<Implementation, Map<RunnableEntity, CCodeDescription>> implementationsToGenerate;

	/**
	 * Chooses both the job name and whether files are linked, recorded and saved.
	 */
	private final boolean create;

	/**
	 * @param project the project of the implementations, where the files are recorded when an
	 *            implementation has no model file
	 * @param implementationsToGenerate the runnables to write, with their file, per implementation
	 * @param create true to create the files and record them in the model, false to update files
	 *            the model already records
	 */
	public CCodeFileCreationManager(IProject project, Map<Implementation, Map<RunnableEntity, CCodeDescription>> implementationsToGenerate, boolean create) {
		super(create ? "Create C code files" : "Update C code files");
		this.project = project;
		this.implementationsToGenerate = implementationsToGenerate;
		this.create = create;
	}

	/**
	 * Writes the files, and when creating records them and saves the model.
	 */
	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		// The runnables of each file, in the order met, so a shared file is written once.
		Map<File, List<RunnableEntity>> runnablesByFile = new LinkedHashMap<File, List<RunnableEntity>>();
		// Maps each runnable to its implementation; a runnable listed under several
		// implementations keeps the last one.
		Map<RunnableEntity, Implementation> implementations = new LinkedHashMap<RunnableEntity, Implementation>();
		for (Map.Entry<Implementation, Map<RunnableEntity, CCodeDescription>> entry : implementationsToGenerate.entrySet()) {
			for (Map.Entry<RunnableEntity, CCodeDescription> runnableEntry : entry.getValue().entrySet()) {
				// Files are grouped by the path that folder and name join into, so two
				// descriptions share a file only when File.equals sees the same path.
				File file = new File(runnableEntry.getValue().sourceFolder, runnableEntry.getValue().filename);
				if (!runnablesByFile.containsKey(file)) {
					runnablesByFile.put(file, new ArrayList<RunnableEntity>());
				}
				runnablesByFile.get(file).add(runnableEntry.getKey());
				implementations.put(runnableEntry.getKey(), entry.getKey());
			}
		}
		// The projects whose model gets Xfiles, saved at the end.
		Set<IProject> projects = new LinkedHashSet<IProject>();
		monitor.beginTask(getName(), runnablesByFile.size() + 1);
		for (Map.Entry<File, List<RunnableEntity>> entry : runnablesByFile.entrySet()) {
			final File file = entry.getKey();
			monitor.subTask(file.getName());
			try {
				writeFile(file, entry.getValue(), implementations);
			} catch (IOException e) {
				// The job stops at the first file it cannot write: files written before stay
				// written, and no model is saved.
				return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Cannot write " + file.getAbsolutePath(), e);
			}
			// Every workspace file at that location is refreshed so the workspace sees the new
			// text; a file outside the workspace has no such copy.
			for (IFile workspaceFile : ResourcesPlugin.getWorkspace().getRoot().findFilesForLocationURI(file.toURI())) {
				workspaceFile.refreshLocal(IResource.DEPTH_ZERO, monitor);
			}
			if (create) {
				for (final RunnableEntity runnable : entry.getValue()) {
					final Implementation implementation = implementations.get(runnable);
					// The file is reached from the project of the implementation's model file,
					// which readers of the Xfile resolve it against.
					IFile modelFile = EcorePlatformUtil.getFile(implementation);
					IProject implementationProject = modelFile == null ? project : modelFile.getProject();
					// The set holds each touched project once, so each is saved once after all the
					// files.
					projects.add(implementationProject);
					final URI uri = CCodeFileLinkManager.getProjectRelativeUri(CCodeFileLinkManager.linkFile(implementationProject, file.getAbsolutePath(), monitor));
					// The Xfile is added inside a CodeBlock run with execRW, under the label
					// Create C code files.
					new CodeBlock.ReturnVoid(implementation) {

						@Override
						public void block() {
							CCodeFileLinkManager.addXfile(implementation, runnable, uri);
						}
					}.execRW("Create C code files");
				}
			}
			monitor.worked(1);
		}
		for (IProject changedProject : projects) {
			EcorePlatformUtil.saveProject(changedProject, false, monitor);
		}
		monitor.done();
		return Status.OK_STATUS;
	}

	/**
	 * Writes the skeleton of the runnables into the file, keeping the text it has.
	 *
	 * @param file the file
	 * @param runnables the runnables of the file
	 * @param implementations the implementation of each runnable
	 * @throws IOException if the file cannot be read or written
	 */
	private static void writeFile(File file, List<RunnableEntity> runnables, Map<RunnableEntity, Implementation> implementations) throws IOException {
		// A .h file gets declarations; any other file gets definitions with an empty body.
		boolean header = file.getName().endsWith(".h");
		StringBuilder text = new StringBuilder();
		if (file.exists()) {
			// Existing text is read as UTF-8 and kept whole, while a new file starts with a
			// one-line comment.
			text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} else {
			text.append("/* C code of runnables, written by ASim */\n");
		}
		StringBuilder includes = new StringBuilder();
		StringBuilder functions = new StringBuilder();
		for (RunnableEntity runnable : runnables) {
			// The include names the Rte header of the runnable's component, e.g. Rte_SwcA.h as
			// ASimBuilder names it, and is skipped if it is already in the file or already queued.
			String include = "#include \"Rte_" + implementations.get(runnable).getBehavior().getComponent().getShortName() + ".h\"";
			if (text.indexOf(include) < 0 && includes.indexOf(include) < 0) {
				includes.append(include).append('\n');
			}
			String name = runnable.getShortName();
			// The pattern matches a declaration or a definition: for Run, "void Run (void);"
			// matches but "void RunFast(" does not, because only spaces may come between the name
			// and the parenthesis; any match means no function is added.
			if (!Pattern.compile("\\bvoid\\s+" + Pattern.quote(name) + "\\s*\\(").matcher(text).find()) {
				functions.append('\n');
				if (header) {
					functions.append("void ").append(name).append("(void);\n");
				} else {
					functions.append("void ").append(name).append("(void)\n{\n\t/* Code of runnable ").append(name).append(" */\n}\n");
				}
			}
		}
		// The includes go after the leading comment or includes of the file, before its code.
		int at = 0;
		// Leading lines that are blank, comments or includes are skipped, and the first other line
		// ends the scan; the limit -1 keeps a trailing empty piece.
		for (String line : text.toString().split("\n", -1)) {
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("/*") || trimmed.startsWith("*") || trimmed.startsWith("//") || trimmed.startsWith("#include")) {
				at += line.length() + 1;
			} else {
				break;
			}
		}
		// The clamp is needed because each piece counts a newline: a new file's comment line of
		// length L gives L+1, and the empty piece after its newline adds 1, making L+2, past the
		// text's L+1 characters.
		at = Math.min(at, text.length());
		text.insert(at, includes);
		// A final newline is ensured so that the first added function, which starts with its own
		// newline, is set off by a blank line.
		if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
			text.append('\n');
		}
		text.append(functions);
		// The whole text is written back in UTF-8, replacing the file.
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}
}
