// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the C model's manager:
// handle creation, the parse cache and the translation of resource changes into element deltas.
package org.eclipse.cdt.internal.core.model;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ElementChangedEvent;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementDelta;
import org.eclipse.cdt.core.model.IElementChangedListener;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Creates element handles for resources, keeps the functions parsed per file (until the file's
 * modification stamp changes), and, while element listeners are registered, turns each workspace
 * change into a delta of the model root sent to them.
 */
public class CModelManager implements IResourceChangeListener {

	/** Plug-in id used in statuses. */
	public static final String PLUGIN_ID = "org.eclipse.cdt.core";

	private static final CModelManager INSTANCE = new CModelManager();

	private final CModel cModel = new CModel();
	private final List<IElementChangedListener> listeners = new CopyOnWriteArrayList<IElementChangedListener>();
	private final Map<IFile, Parsed> parsed = new ConcurrentHashMap<IFile, Parsed>();

	private record Parsed(long stamp, List<CFunctionParser.FunctionInfo> functions) {
	}

	/**
	 * The manager.
	 */
	public static CModelManager getDefault() {
		return INSTANCE;
	}

	/**
	 * Whether a resource is a translation unit: a file named *.c or *.h.
	 */
	public static boolean isTranslationUnit(IResource resource) {
		String extension = resource.getFileExtension();
		// Decided by file extension alone; CDT uses content types, so C++ sources and headers also
		// become translation units there.
		return resource.getType() == IResource.FILE && ("c".equals(extension) || "h".equals(extension));
	}

	/**
	 * The C project of a workspace project.
	 */
	public CProject create(IProject project) {
		return new CProject(cModel, project);
	}

	/**
	 * The element of a resource: the model root for the workspace root, the C project for a
	 * project, a container for a folder, a translation unit for a .c or .h file; null for other
	 * files.
	 */
	public ICElement create(IResource resource) {
		if (resource instanceof IWorkspaceRoot) {
			return cModel;
		} else if (resource instanceof IProject) {
			return create((IProject) resource);
		} else if (resource instanceof IFolder) {
			return new CContainer(containerOf(resource), (IFolder) resource);
		} else if (isTranslationUnit(resource)) {
			return new TranslationUnit(containerOf(resource), (IFile) resource);
		}
		return null;
	}

	/** The element of a resource's parent folder: a container, or the source root for the project. */
	private ICElement containerOf(IResource resource) {
		IContainer parent = resource.getParent();
		if (parent instanceof IProject) {
			return new SourceRoot(create((IProject) parent), parent);
		}
		return create(parent);
	}

	/**
	 * The functions defined in a file, parsed again when the file changed since the last parse.
	 */
	public List<CFunctionParser.FunctionInfo> getFunctions(IFile file) throws CModelException {
		long stamp = file.getModificationStamp();
		Parsed entry = parsed.get(file);
		if (entry == null || entry.stamp() != stamp) {
			entry = new Parsed(stamp, CFunctionParser.parse(read(file)));
			parsed.put(file, entry);
		}
		return entry.functions();
	}

	/** The saved text of a file in its charset. */
	private static String read(IFile file) throws CModelException {
		// Reads only the saved file, while CDT's model also reflects unsaved editor text through
		// working copies.
		try (InputStream in = file.getContents(true)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString(file.getCharset());
		} catch (CoreException e) {
			throw new CModelException(e);
		} catch (IOException e) {
			throw new CModelException(new Status(IStatus.ERROR, PLUGIN_ID, "Cannot read " + file.getFullPath(), e));
		}
	}

	/**
	 * Registers a listener; the first one starts listening to the workspace.
	 */
	public synchronized void addElementChangedListener(IElementChangedListener listener) {
		if (listeners.isEmpty()) {
			// The workspace is listened to only while element listeners are registered, unlike
			// CDT, whose model manager listens from plug-in start.
			ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes a listener; without listeners the workspace is no longer listened to.
	 */
	public synchronized void removeElementChangedListener(IElementChangedListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty()) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
		}
	}

	/**
	 * Translates a workspace change into a delta of the model root and sends it when some element
	 * changed. Projects opened or closed are added or removed; changed projects and folders carry
	 * their resource delta, with {@link ICElementDelta#F_CONTENT} when other files than .c and .h
	 * files changed right below them; .c and .h files are added, removed, or changed in content.
	 * Marker-only changes make no delta.
	 */
	@Override
	public void resourceChanged(IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		if (delta == null) {
			return;
		}
		CElementDelta root = new CElementDelta(cModel, ICElementDelta.CHANGED, 0);
		for (IResourceDelta projectDelta : delta.getAffectedChildren()) {
			IProject project = (IProject) projectDelta.getResource();
			CProject cProject = create(project);
			int kind = projectDelta.getKind();
			if (kind == IResourceDelta.ADDED || kind == IResourceDelta.REMOVED) {
				root.addChild(new CElementDelta(cProject, kind == IResourceDelta.ADDED ? ICElementDelta.ADDED
						: ICElementDelta.REMOVED, 0));
			} else if ((projectDelta.getFlags() & IResourceDelta.OPEN) != 0) {
				root.addChild(new CElementDelta(cProject, project.isOpen() ? ICElementDelta.ADDED
						: ICElementDelta.REMOVED, ICElementDelta.F_OPENED));
			} else if (project.isOpen()) {
				SourceRoot sourceRoot = new SourceRoot(cProject, project);
				CElementDelta rootDelta = containerDelta(sourceRoot, projectDelta);
				if (rootDelta != null) {
					CElementDelta projectElementDelta = new CElementDelta(cProject, ICElementDelta.CHANGED, 0);
					projectElementDelta.setResourceDelta(projectDelta);
					projectElementDelta.addChild(rootDelta);
					root.addChild(projectElementDelta);
				}
			}
		}
		if (root.getAffectedChildren().length == 0) {
			return;
		}
		ElementChangedEvent elementEvent = new ElementChangedEvent(root);
		for (IElementChangedListener listener : listeners) {
			listener.elementChanged(elementEvent);
		}
	}

	/**
	 * The CHANGED delta of a container whose resource changed, or null when only markers changed
	 * below it.
	 */
	private CElementDelta containerDelta(CContainer element, IResourceDelta resourceDelta) {
		CElementDelta result = new CElementDelta(element, ICElementDelta.CHANGED, 0);
		result.setResourceDelta(resourceDelta);
		boolean changed = false;
		for (IResourceDelta child : resourceDelta.getAffectedChildren()) {
			IResource resource = child.getResource();
			int kind = child.getKind() == IResourceDelta.ADDED ? ICElementDelta.ADDED
					: child.getKind() == IResourceDelta.REMOVED ? ICElementDelta.REMOVED : ICElementDelta.CHANGED;
			if (resource instanceof IFolder) {
				CContainer folder = new CContainer(element, (IFolder) resource);
				if (kind == ICElementDelta.CHANGED) {
					CElementDelta folderDelta = containerDelta(folder, child);
					if (folderDelta != null) {
						result.addChild(folderDelta);
					}
				} else {
					result.addChild(new CElementDelta(folder, kind, 0));
				}
			} else if (isTranslationUnit(resource)) {
				TranslationUnit unit = new TranslationUnit(element, (IFile) resource);
				if (kind != ICElementDelta.CHANGED) {
					result.addChild(new CElementDelta(unit, kind, 0));
				} else if ((child.getFlags() & (IResourceDelta.CONTENT | IResourceDelta.REPLACED)) != 0) {
					result.addChild(new CElementDelta(unit, kind, ICElementDelta.F_CONTENT));
				}
			} else if (kind != ICElementDelta.CHANGED || (child.getFlags() & ~IResourceDelta.MARKERS) != 0) {
				// A non-C resource changed: the container's resource delta tells which.
				changed = true;
			}
		}
		if (changed) {
			result.addFlags(ICElementDelta.F_CONTENT);
		}
		return changed || result.getAffectedChildren().length > 0 ? result : null;
	}
}
