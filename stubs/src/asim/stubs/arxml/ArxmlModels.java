// Stand-in support for Artop's AUTOSAR 2.1 / 3.x workspace models: the model of each project, read from its .arxml files.
package asim.stubs.arxml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.natures.AutosarNature;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IResourceProxyVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

import autosar21.util.Autosar21ReleaseDescriptor;

/**
 * The loaded models, one {@link ResourceSet} per project of the AUTOSAR nature, one
 * {@link ArxmlResource} per .arxml file of the project (URI platform:/resource/...), read per the
 * project's release. A model is read when first asked for, and read again when the project's
 * .arxml files or release changed since (as the workspace synchronizer reloads changed files);
 * files this class writes itself do not count as changed.
 */
public final class ArxmlModels {

	/** The model of one project. */
	private static final class ProjectModel {

		/** The resources of the model. */
		final ResourceSet resourceSet = new ResourceSetImpl();

		/** The .arxml files read, with their modification stamps. */
		Map<IFile, Long> stamps;

		/** The release read. */
		AutosarReleaseDescriptor release;
	}

	/** The models by project. */
	private static final Map<IProject, ProjectModel> MODELS = new HashMap<IProject, ProjectModel>();

	/**
	 * Only static members.
	 */
	private ArxmlModels() {
	}

	/**
	 * Reads the model of a project unless it is loaded and up to date.
	 *
	 * @param project a project
	 * @return the resources of the project's model; none if the project is closed or not of the
	 *         AUTOSAR nature
	 */
	public static synchronized ResourceSet load(IProject project) {
		Map<IFile, Long> stamps = arxmlFiles(project);
		AutosarReleaseDescriptor release = project.isAccessible() ? AutosarPreferenceUtil.getAutosarRelease(project) : null;
		ProjectModel model = MODELS.get(project);
		if (model == null || !model.stamps.equals(stamps) || model.release != release) {
			model = read(stamps, release);
			MODELS.put(project, model);
		}
		return model.resourceSet;
	}

	/**
	 * @param project a project
	 * @return the resources of the project's model, loaded if needed
	 */
	public static synchronized List<Resource> getResources(IProject project) {
		return Collections.unmodifiableList(new ArrayList<Resource>(load(project).getResources()));
	}

	/**
	 * @param file an .arxml file
	 * @return the resource of the file in its project's model, loaded if needed, or null
	 */
	public static synchronized Resource getResource(IFile file) {
		URI uri = URI.createPlatformResourceURI(file.getFullPath().toString(), true);
		for (Resource resource : load(file.getProject()).getResources()) {
			if (uri.equals(resource.getURI())) {
				return resource;
			}
		}
		return null;
	}

	/**
	 * Writes back the files of the project's model whose model changed since read or last written.
	 * A model not loaded has nothing to save. The files are written outside this class's lock, so
	 * that a thread holding a workspace rule can read models meanwhile.
	 *
	 * @param project a project
	 * @param monitor the progress monitor, may be null
	 * @throws CoreException if a file cannot be written
	 */
	public static void save(IProject project, IProgressMonitor monitor) throws CoreException {
		Map<ArxmlResource, byte[]> changed = new LinkedHashMap<ArxmlResource, byte[]>();
		ProjectModel model;
		synchronized (ArxmlModels.class) {
			model = MODELS.get(project);
			if (model == null) {
				return;
			}
			for (Resource resource : model.resourceSet.getResources()) {
				if (resource instanceof ArxmlResource) {
					byte[] content = ((ArxmlResource) resource).serialize();
					if (content != null && !Arrays.equals(content, ((ArxmlResource) resource).savedContent)) {
						changed.put((ArxmlResource) resource, content);
					}
				}
			}
		}
		for (Map.Entry<ArxmlResource, byte[]> entry : changed.entrySet()) {
			IFile file = WorkspaceSynchronizer.getFile(entry.getKey());
			if (file.exists()) {
				file.setContents(new ByteArrayInputStream(entry.getValue()), IResource.FORCE | IResource.KEEP_HISTORY, monitor);
			} else {
				file.create(new ByteArrayInputStream(entry.getValue()), IResource.FORCE, monitor);
			}
			synchronized (ArxmlModels.class) {
				entry.getKey().savedContent = entry.getValue();
				model.stamps.put(file, Long.valueOf(file.getModificationStamp()));
			}
		}
	}

	/**
	 * @param stamps the .arxml files to read
	 * @param release the release to read them as
	 * @return the new model
	 */
	private static ProjectModel read(Map<IFile, Long> stamps, AutosarReleaseDescriptor release) {
		ProjectModel model = new ProjectModel();
		model.stamps = stamps;
		model.release = release;
		ArxmlSchema schema = release == Autosar21ReleaseDescriptor.INSTANCE ? ArxmlSchema.RELEASE_21 : ArxmlSchema.RELEASE_3X;
		ArxmlReader reader = new ArxmlReader(schema);
		List<EObject> roots = new ArrayList<EObject>();
		for (IFile file : stamps.keySet()) {
			ArxmlResource resource = new ArxmlResource(URI.createPlatformResourceURI(file.getFullPath().toString(), true), schema);
			try {
				InputStream in = file.getContents(true);
				try {
					EObject root = reader.read(in, resource.rootAttributes);
					resource.getContents().add(root);
					roots.add(root);
				} finally {
					in.close();
				}
			} catch (CoreException e) {
				log(file, e);
				continue;
			} catch (IOException e) {
				log(file, e);
				continue;
			}
			model.resourceSet.getResources().add(resource);
		}
		reader.resolve(roots);
		for (Resource resource : model.resourceSet.getResources()) {
			((ArxmlResource) resource).savedContent = ((ArxmlResource) resource).serialize();
		}
		return model;
	}

	/**
	 * @param file a file that could not be read
	 * @param e why
	 */
	private static void log(IFile file, Exception e) {
		Platform.getLog(ArxmlModels.class).log(Status.error("Cannot read AUTOSAR file " + file.getFullPath(), e));
	}

	/**
	 * @param project a project
	 * @return its .arxml files by path, with their modification stamps; none if the project is not
	 *         open or not of the AUTOSAR nature
	 */
	private static Map<IFile, Long> arxmlFiles(IProject project) {
		final List<IFile> files = new ArrayList<IFile>();
		try {
			if (!project.isAccessible() || !project.hasNature(AutosarNature.ID)) {
				return new LinkedHashMap<IFile, Long>();
			}
			project.accept(new IResourceProxyVisitor() {
				public boolean visit(IResourceProxy proxy) {
					if (proxy.getType() == IResource.FILE && proxy.getName().toLowerCase().endsWith(".arxml")) {
						files.add((IFile) proxy.requestResource());
					}
					return true;
				}
			}, IResource.NONE);
		} catch (CoreException e) {
			return new LinkedHashMap<IFile, Long>();
		}
		Collections.sort(files, new Comparator<IFile>() {
			public int compare(IFile a, IFile b) {
				return a.getFullPath().toString().compareTo(b.getFullPath().toString());
			}
		});
		Map<IFile, Long> stamps = new LinkedHashMap<IFile, Long>();
		for (IFile file : files) {
			stamps.put(file, Long.valueOf(file.getModificationStamp()));
		}
		return stamps;
	}

	/**
	 * @param roots root objects
	 * @return their identifiable objects by /pkg/sub/Short path, the first one for a path
	 */
	static Map<String, EObject> index(List<EObject> roots) {
		Map<String, EObject> index = new HashMap<String, EObject>();
		for (EObject root : roots) {
			for (Iterator<EObject> it = root.eAllContents(); it.hasNext();) {
				EObject object = it.next();
				if (shortNameOf(object) != null && !index.containsKey(pathOf(object))) {
					index.put(pathOf(object), object);
				}
			}
		}
		return index;
	}

	/**
	 * @param object a model object
	 * @return its path: the short names of it and its containers, each after a '/'
	 */
	public static String pathOf(EObject object) {
		StringBuilder path = new StringBuilder();
		for (EObject o = object; o != null; o = o.eContainer()) {
			String name = shortNameOf(o);
			if (name != null) {
				path.insert(0, "/" + name);
			}
		}
		return path.toString();
	}

	/**
	 * @param object a model object
	 * @return its short name, or null if it has none
	 */
	public static String shortNameOf(EObject object) {
		if (object instanceof autosar21.genericstructure.infrastructure.identifiable.Identifiable) {
			return ((autosar21.genericstructure.infrastructure.identifiable.Identifiable) object).getShortName();
		}
		if (object instanceof autosar3x.genericstructure.infrastructure.identifiable.Identifiable) {
			return ((autosar3x.genericstructure.infrastructure.identifiable.Identifiable) object).getShortName();
		}
		return null;
	}
}
