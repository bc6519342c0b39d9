/*
 * Records, for each runnable of an implementation, the files it is built from, after making each
 * file reachable inside the project. runInWorkspace walks the runnable map: linkFile turns each
 * listed path into a project file (the file itself or a link in Src_C), and getProjectRelativeUri
 * turns that file into a relative URI. setXfiles then replaces the runnable's Xfiles with those
 * URIs inside a read-write model block. addXfile and getUri use the ABSOLUTE_NAME extension as the
 * only tie between an Xfile and its file, and the owning runnable is found back through
 * ModelAnalysis. The project is saved once, after every runnable is handled.
 */
package core.autosar21.cCodeFileConfiguration;

import autosar21.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar21.swcomponent.implementation.Code;
import autosar21.swcomponent.implementation.Implementation;
import autosar21.swcomponent.internalbehavior.RunnableEntity;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.artop.ecl.emf.util.CodeBlock;
import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

import util.autosar21.ModelAnalysis;

/**
 * Job that links existing C, header or object files to the runnables of one AUTOSAR 2.1
 * implementation. Each file is reached from the project: a file inside the project as it is, any
 * other file through a link of the same name in the project's <code>Src_C</code> folder. The
 * implementation's code descriptor then holds one Xfile per runnable and file, named after the
 * runnable, whose <code>com.calveria.ab.asim.AbsoluteName</code> extension is the file's
 * project-relative URI (e.g. <code>Src_C/a.c</code>). The files listed for a runnable replace
 * those it had; the model is saved at the end.
 */
public class CCodeFileLinkManager extends WorkspaceJob {

	/** The key of the Xfile extension that holds the file's project-relative URI. */
	static final String ABSOLUTE_NAME = "com.calveria.ab.asim.AbsoluteName";

	/** The project folder that holds the links to files outside the project. */
	static final String LINK_FOLDER = "Src_C";

	/**
	 * The files of one runnable.
	 */
	public static class CCodeDescription {

		/** The file system locations of the runnable's files, slash-separated. */
		public List<String> filePathList = new ArrayList<String>();

		/**
		 * Makes an empty description.
		 */
		public CCodeDescription() {
		}
	}

	private final IProject project;

	private final Implementation implementation;

	/**
	 * Read only by runInWorkspace; its iteration order sets the order in which runnables are
	 * linked and written.
	 */
	private final Map<RunnableEntity, CCodeDescription> cCodeDescriptionMap;

	/**
	 * @param project the project of the implementation, where the links are made
	 * @param implementation the implementation whose code descriptor records the files
	 * @param cCodeDescriptionMap the files of each runnable; a runnable left out keeps its files
	 */
	public CCodeFileLinkManager(IProject project, Implementation implementation, Map<RunnableEntity, CCodeDescription> cCodeDescriptionMap) {
		super("Link C code files");
		this.project = project;
		this.implementation = implementation;
		this.cCodeDescriptionMap = cCodeDescriptionMap;
	}

	/**
	 * Links the files, records them in the code descriptor and saves the model.
	 */
	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		// One unit per runnable, plus one for the final save; three runnables give four units.
		monitor.beginTask("Link C code files", cCodeDescriptionMap.size() + 1);
		for (final Map.Entry<RunnableEntity, CCodeDescription> entry : cCodeDescriptionMap.entrySet()) {
			// URIs are gathered before the model block, so links are made outside the model write.
			// A CoreException from linkFile ends the job before this runnable's Xfiles change, and
			// the save is not reached.
			final List<URI> uris = new ArrayList<URI>();
			for (String filePath : entry.getValue().filePathList) {
				uris.add(getProjectRelativeUri(linkFile(project, filePath, monitor)));
			}
			// The final loop variable entry is what lets the anonymous block reach the runnable.
			new CodeBlock.ReturnVoid(implementation) {

				@Override
				public void block() {
					setXfiles(implementation, entry.getKey(), uris);
				}
			}.execRW("Link C code files");
			monitor.worked(1);
		}
		// Reached only when every runnable succeeded, so a failure earlier leaves the model
		// changes unsaved.
		EcorePlatformUtil.saveProject(project, false, monitor);
		monitor.done();
		return Status.OK_STATUS;
	}

	/**
	 * Gives the project file through which the project reaches a file of the file system: the
	 * file itself if it lies in the project, else a link in the <code>Src_C</code> folder with
	 * the same name (made or pointed anew at the file).
	 *
	 * @param project the project
	 * @param filePath the file's location
	 * @param monitor the progress monitor
	 * @return the project file
	 * @throws CoreException if the folder or link cannot be made
	 */
	static IFile linkFile(IProject project, String filePath, IProgressMonitor monitor) throws CoreException {
		IPath location = new Path(filePath);
		// isPrefixOf compares whole segments: /ws/proj/src/a.c lies inside /ws/proj, but
		// /ws/project2/a.c does not.
		if (project.getLocation().isPrefixOf(location)) {
			// Drops the project location's segments and the device, so C:/ws/proj/src/a.c in a
			// project at C:/ws/proj gives src/a.c. No link is made for such a file.
			return project.getFile(location.removeFirstSegments(project.getLocation().segmentCount()).setDevice(null));
		}
		IFolder folder = project.getFolder(LINK_FOLDER);
		// Src_C is created on first use only.
		if (!folder.exists()) {
			folder.create(true, true, monitor);
		}
		// Only the last segment names the link, so x/a.c and y/a.c share Src_C/a.c, and the later
		// call points it at its own file.
		IFile file = folder.getFile(location.lastSegment());
		// REPLACE lets an existing link of that name be repointed instead of failing.
		file.createLink(location, IResource.REPLACE, monitor);
		return file;
	}

	/**
	 * @param file a file of a project
	 * @return the file's path in the project as a relative URI, e.g. <code>Src_C/a.c</code>
	 */
	static URI getProjectRelativeUri(IFile file) {
		// The URI has no scheme, e.g. Src_C/a.c, so it stays relative to the project.
		return URIUtil.toURI(file.getProjectRelativePath());
	}

	/**
	 * @param xfile a file of an implementation's code
	 * @return the project-relative URI the Xfile holds, null if none or malformed
	 */
	static URI getUri(Xfile xfile) {
		Object value = xfile.getExtensions().get(ABSOLUTE_NAME);
		// An absent key and a value that is not a String both give null, as does text that is not
		// a valid URI.
		if (!(value instanceof String)) {
			return null;
		}
		try {
			return new URI((String) value);
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * Adds to the implementation's code descriptor (made if missing) an Xfile of the runnable for
	 * the URI, unless the runnable has one already.
	 *
	 * @param implementation the implementation
	 * @param runnable a runnable of the implemented behaviour
	 * @param uri the project-relative URI of the file
	 */
	static void addXfile(Implementation implementation, RunnableEntity runnable, URI uri) {
		Code code = implementation.getCodeDescriptor();
		// A missing descriptor is made with short name "Code", so the first file of any runnable
		// has a place to go.
		if (code == null) {
			code = new Code();
			code.setShortName("Code");
			implementation.setCodeDescriptor(code);
		}
		// Names of all Xfiles are collected, whatever runnable owns them, so the new name clashes
		// with none.
		List<String> names = new ArrayList<String>();
		for (Xfile xfile : code.getXfiles()) {
			// A duplicate needs both the same URI and the same runnable; the same file for another
			// runnable gets its own Xfile.
			if (uri.equals(getUri(xfile)) && runnable.equals(ModelAnalysis.eINSTANCE.getRunnableEntity(xfile))) {
				return;
			}
			names.add(xfile.getShortName());
		}
		// The runnable is found back from the name: its short name, then "_1", "_2"... when taken.
		String name = runnable.getShortName();
		// With Xfiles Run and Run_1 present, a runnable Run gets Run_2.
		for (int i = 1; names.contains(name); i++) {
			name = runnable.getShortName() + "_" + i;
		}
		Xfile xfile = new Xfile();
		xfile.setShortName(name);
		// Stored as text, which getUri parses back.
		xfile.getExtensions().put(ABSOLUTE_NAME, uri.toString());
		code.getXfiles().add(xfile);
	}

	/**
	 * Makes the given URIs the files of the runnable: its other Xfiles are removed, the missing
	 * ones added.
	 *
	 * @param implementation the implementation
	 * @param runnable a runnable of the implemented behaviour
	 * @param uris the project-relative URIs of the runnable's files
	 */
	static void setXfiles(Implementation implementation, RunnableEntity runnable, List<URI> uris) {
		Code code = implementation.getCodeDescriptor();
		// Without a descriptor there is nothing to remove; addXfile makes one if a URI is given.
		if (code != null) {
			for (Iterator<Xfile> iterator = code.getXfiles().iterator(); iterator.hasNext();) {
				Xfile xfile = iterator.next();
				if (runnable.equals(ModelAnalysis.eINSTANCE.getRunnableEntity(xfile)) && !uris.contains(getUri(xfile))) {
					// Removal goes through the iterator because the list is being walked. Xfiles
					// of other runnables are never touched.
					iterator.remove();
				}
			}
		}
		// Adding after removal keeps the Xfiles already present under their names; an empty list
		// only clears the runnable's files.
		for (URI uri : uris) {
			addXfile(implementation, runnable, uri);
		}
	}
}
