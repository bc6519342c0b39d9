/*
 * Creates workspace projects and keeps the SWC_Sources folder of a simulation project in step with
 * the C sources and include folders chosen for it. The public update methods read the recorded
 * lists from SystemUtil project properties. They then call relink, which deletes members no longer
 * chosen and links in new paths through link, and then filterIncludeFolders, which adds or drops a
 * C-file exclusion filter on each include folder. findMember maps a file system path to the member
 * holding it, by link location first and then by name. Scenario and simulation projects are
 * matched through their first referenced project and the SIMULATED_COMPONENT property.
 */
package util.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.FileInfoMatcherDescription;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceFilterDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.SubMonitor;

import com.calveria.ab.asim.natures.ASimSASimuNature;
import com.calveria.ab.asim.natures.ASimVFBSimuNature;

/**
 * Relations and states of ASim projects. A simulation project and a scenario project both
 * reference the AUTOSAR source project they were made from, and both name the component they are
 * for in their <code>SIMULATED_COMPONENT</code> property.
 */
public class ProjectManagement {

	/** The shared instance. */
	public static final ProjectManagement eINSTANCE = new ProjectManagement();

	/** The folder of a simulation project that holds the C code of the simulated component. */
	private static final String SWC_SOURCES_FOLDER = "SWC_Sources";

	/** The session property that holds the generation state of a project. */
	private static final QualifiedName GENERATE_STATE = new QualifiedName("com.calveria.ab.asim", "generateState");

	/**
	 * Private so that eINSTANCE stays the only instance.
	 */
	private ProjectManagement() {
	}

	/**
	 * Creates and opens a new project, referencing other projects, with its natures and builders.
	 * @param projectName the name of the project
	 * @param location the folder that holds the project folder; null, empty or the workspace root
	 *            for the workspace
	 * @param referencedProjectNames the projects it references
	 * @param natureIds its natures
	 * @param builderIds its builders, in their order
	 * @param monitor the progress monitor
	 * @return the open project
	 * @throws CoreException when the project cannot be created
	 */
	public IProject createProject(String projectName, IPath location, String[] referencedProjectNames, String[] natureIds,
			String[] builderIds, IProgressMonitor monitor) throws CoreException {
		// Three units of work: create, open, then write the references, builders and natures.
		SubMonitor subMonitor = SubMonitor.convert(monitor, 3);
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProject project = root.getProject(projectName);

		IProjectDescription description = workspace.newProjectDescription(projectName);
		// A null, empty or workspace-root location leaves the description without a location, so
		// the project gets the default folder under the workspace; otherwise the folder is the
		// location plus the name, e.g. C:/work and P give C:/work/P.
		if (location != null && !location.isEmpty() && !location.equals(root.getLocation())) {
			// getAbsolutePath resolves a relative location against the working directory of the
			// JVM.
			description.setLocation(Path.fromOSString(location.toFile().getAbsolutePath()).append(projectName));
		}
		project.create(description, subMonitor.split(1));
		project.open(subMonitor.split(1));

		// The description is read again from the created, open project, and all later changes go
		// back in one setDescription call.
		description = project.getDescription();
		IProject[] referencedProjects = new IProject[referencedProjectNames.length];
		for (int i = 0; i < referencedProjectNames.length; i++) {
			// getProject only makes a handle, so a name of a project that does not exist is still
			// recorded as a reference.
			referencedProjects[i] = root.getProject(referencedProjectNames[i]);
		}
		description.setReferencedProjects(referencedProjects);
		ICommand[] buildSpec = new ICommand[builderIds.length];
		// The build spec keeps the order of builderIds, which is the order the builders run in.
		for (int i = 0; i < builderIds.length; i++) {
			buildSpec[i] = description.newCommand();
			buildSpec[i].setBuilderName(builderIds[i]);
		}
		description.setBuildSpec(buildSpec);
		description.setNatureIds(natureIds);
		project.setDescription(description, subMonitor.split(1));
		return project;
	}

	/**
	 * @param project a project
	 * @return the projects the project references, none if the project is not open
	 */
	public IProject[] getReferencedProjects(IProject project) {
		try {
			// Throws for a closed or missing project, which is turned into an empty array below.
			return project.getReferencedProjects();
		} catch (CoreException e) {
			return new IProject[0];
		}
	}

	/**
	 * @param project a project
	 * @return the names of the projects the project references
	 */
	public List<String> getReferencedProjectNames(IProject project) {
		List<String> names = new ArrayList<String>();
		for (IProject referenced : getReferencedProjects(project)) {
			names.add(referenced.getName());
		}
		return names;
	}

	/**
	 * Gives the simulation projects that simulate the component of a scenario project: the open
	 * projects with a VFB or SA simulation nature that reference the source project of the
	 * scenario project and have the same <code>SIMULATED_COMPONENT</code>.
	 * @param scenarioProject a scenario project
	 * @return the simulation projects, none if there is no match
	 */
	public IProject[] getSimulationProjects(IProject scenarioProject) {
		List<IProject> simulationProjects = new ArrayList<IProject>();
		IProject[] referencedProjects = getReferencedProjects(scenarioProject);
		// Without a referenced project or a component the result is empty.
		String component = FileManagement.getProperty(scenarioProject, "SIMULATED_COMPONENT");
		if (referencedProjects.length != 0 && component != null) {
			// Only the first referenced project is taken as the source project. Its referencing
			// projects include the scenario project itself, which is left out unless it also has a
			// simulation nature.
			for (IProject project : referencedProjects[0].getReferencingProjects()) {
				try {
					// isOpen is tested first because isNatureEnabled throws on a closed project.
					if (project.isOpen()
							&& (project.isNatureEnabled(ASimVFBSimuNature.NATURE_ID)
									|| project.isNatureEnabled(ASimSASimuNature.NATURE_ID))
							&& component.equals(FileManagement.getProperty(project, "SIMULATED_COMPONENT"))) {
						simulationProjects.add(project);
					}
				} catch (CoreException e) {
					// A project that fails is skipped and the search goes on with the others.
					e.printStackTrace();
				}
			}
		}
		return simulationProjects.toArray(new IProject[simulationProjects.size()]);
	}

	/**
	 * Records what a project is generating, e.g. <code>"WrapperGeneration"</code>, or
	 * <code>"none"</code> once the generation is over.
	 * @param project the simulation project
	 * @param state the generation state
	 */
	public void setGenerateState(IProject project, String state) {
		try {
			// Session properties live in memory only, so the state is lost when the workspace
			// closes.
			project.setSessionProperty(GENERATE_STATE, state);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Relinks the folder <code>SWC_Sources</code> of a simulation project to the given C files and
	 * folders: the members that hold a path of the project's former source list (see
	 * {@link SystemUtil#getSourceList(IProject)}) but no longer chosen are removed, unless they
	 * also hold an include folder of the project, and each chosen path that the folder does not
	 * hold yet is linked in. The folder is created when missing. An include folder shows its C
	 * files only while it is a source too.
	 * @param project a simulation project
	 * @param sourceList the chosen C files and folders (file system paths)
	 * @param monitor the progress monitor
	 */
	public void updateSWC_CCodeLink(IProject project, List<String> sourceList, IProgressMonitor monitor) {
		// The property must still hold the former list here, so callers record the new list with
		// setSourceList only after this call; otherwise old and new match and nothing is removed.
		List<String> oldSourceList = SystemUtil.eINSTANCE.getSourceList(project);
		List<String> includeList = SystemUtil.eINSTANCE.getIncludeList(project);
		try {
			// Include folders are passed as the kept list, so a source that is dropped but still
			// an include folder stays linked. Relinking runs before filtering so that newly linked
			// include folders get their filter.
			relink(project, oldSourceList, sourceList, includeList, monitor);
			filterIncludeFolders(project, sourceList, includeList, monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the include folders of a simulation project in its folder <code>SWC_Sources</code>
	 * and in its C settings: the former include folders no longer chosen are removed from the
	 * folder (unless they also hold a source of the project) and from the include paths, and the
	 * chosen ones are linked in and added to the include paths as workspace paths (such as
	 * <code>/P/SWC_Sources/inc</code>). The other include paths stay as they are.
	 * @param project a simulation project
	 * @param projectDescription the C settings of the project
	 * @param oldIncludeList the former include folders (file system paths)
	 * @param includeList the chosen include folders (file system paths)
	 * @param monitor the progress monitor
	 */
	public void updateIncludeFolderPath(IProject project, ICProjectDescription projectDescription,
			List<String> oldIncludeList, List<String> includeList, IProgressMonitor monitor) {
		// Removed include paths are collected before relinking, because relink deletes those
		// members and findMember could no longer give their workspace paths.
		IFolder swcSources = project.getFolder(SWC_SOURCES_FOLDER);
		List<String> removedPaths = new ArrayList<String>();
		for (String oldInclude : oldIncludeList) {
			IResource member = findMember(swcSources, oldInclude);
			if (!includeList.contains(oldInclude) && member != null) {
				removedPaths.add(member.getFullPath().toString());
			}
		}
		updateIncludeFolderPath(project, oldIncludeList, includeList, monitor);
		// Every entry equal to a removed path is taken out. Entries that did not come from
		// SWC_Sources are never in removedPaths and stay.
		List<String> includePaths = new ArrayList<String>(projectDescription.getIncludePaths());
		includePaths.removeAll(removedPaths);
		// This runs after relinking, so newly chosen folders now exist. Their path follows the
		// link name, e.g. /P/SWC_Sources/inc_2 when inc was taken, and a path already present is
		// not added twice.
		for (String include : includeList) {
			IResource member = findMember(swcSources, include);
			if (member != null && !includePaths.contains(member.getFullPath().toString())) {
				includePaths.add(member.getFullPath().toString());
			}
		}
		projectDescription.setIncludePaths(includePaths);
	}

	/**
	 * Replaces the include folders of a project in its folder <code>SWC_Sources</code>, for a
	 * project without C settings: the former include folders no longer chosen are removed (unless
	 * they also hold a source of the project) and the chosen ones are linked in, without their C
	 * files unless the include folder is a source too.
	 * @param project a simulation project
	 * @param oldIncludeList the former include folders (file system paths)
	 * @param includeList the chosen include folders (file system paths)
	 * @param monitor the progress monitor
	 */
	public void updateIncludeFolderPath(IProject project, List<String> oldIncludeList, List<String> includeList,
			IProgressMonitor monitor) {
		try {
			// The current sources act as the kept list, so an include folder that is also a source
			// is not unlinked.
			List<String> sourceList = SystemUtil.eINSTANCE.getSourceList(project);
			relink(project, oldIncludeList, includeList, sourceList, monitor);
			filterIncludeFolders(project, sourceList, includeList, monitor);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * An include folder serves its headers: its C files are built only when the folder is a source
	 * too. So each include folder in <code>SWC_Sources</code> hides its C files exactly when it is
	 * not a source.
	 */
	private void filterIncludeFolders(IProject project, List<String> sourceList, List<String> includeList,
			IProgressMonitor monitor) throws CoreException {
		for (String include : includeList) {
			// A path that is not linked gives null and is skipped.
			IResource member = findMember(project.getFolder(SWC_SOURCES_FOLDER), include);
			// For an include folder that is a source, every filter on it is deleted so its C files
			// are built.
			if (member instanceof IFolder && sourceList.contains(include)) {
				for (IResourceFilterDescription filter : ((IFolder) member).getFilters()) {
					filter.delete(IResource.NONE, monitor);
				}
			} else if (member instanceof IFolder && ((IFolder) member).getFilters().length == 0) {
				((IFolder) member).createFilter(IResourceFilterDescription.EXCLUDE_ALL | IResourceFilterDescription.FILES,
						new FileInfoMatcherDescription("org.eclipse.core.resources.regexFilterMatcher", ".*\\.c"), IResource.NONE, monitor);
			}
		}
	}

	/**
	 * Removes from <code>SWC_Sources</code> the members holding a path of the old list that is
	 * neither in the new list nor in the kept list, then links in each path of the new list that
	 * the folder does not hold yet. Paths that are neither files nor folders are skipped.
	 */
	private void relink(IProject project, List<String> oldList, List<String> newList, List<String> keptList,
			IProgressMonitor monitor) throws CoreException {
		// One unit for the folder check plus one for each old and each new path; every branch
		// below consumes exactly one.
		SubMonitor subMonitor = SubMonitor.convert(monitor, oldList.size() + newList.size() + 1);
		IFolder swcSources = project.getFolder(SWC_SOURCES_FOLDER);
		if (!swcSources.exists()) {
			// Created with force and local set and without progress reporting.
			swcSources.create(true, true, null);
		}
		subMonitor.worked(1);
		for (String oldPath : oldList) {
			IResource member = findMember(swcSources, oldPath);
			// Nothing is deleted when no member holds the path, when the path is still chosen, or
			// when it is in the kept list.
			if (member != null && !newList.contains(oldPath) && !keptList.contains(oldPath)) {
				// Deleting a link removes only the link and leaves the file system target;
				// deleting a copy removes that member's content.
				member.delete(true, subMonitor.split(1));
			} else {
				subMonitor.worked(1);
			}
		}
		for (String path : newList) {
			// A path already held is not linked again, so a path listed twice is linked only once,
			// because the second lookup finds the first link.
			if (findMember(swcSources, path) == null) {
				link(swcSources, path, subMonitor.split(1));
			} else {
				subMonitor.worked(1);
			}
		}
	}

	/**
	 * Gives the member of <code>SWC_Sources</code> that holds a file system path: the link to it,
	 * else a copy of it (a member of the same name that is not a link).
	 * @return the member, <code>null</code> if none holds the path
	 */
	private IResource findMember(IFolder swcSources, String path) {
		if (!swcSources.exists()) {
			return null;
		}
		// Relative paths are made absolute against the working directory so that they compare with
		// link locations.
		IPath location = Path.fromOSString(new File(path).getAbsolutePath());
		try {
			for (IResource member : swcSources.members()) {
				// Matching by location finds a link even under a suffixed name such as a_2.c.
				if (member.isLinked() && location.equals(member.getLocation())) {
					return member;
				}
			}
		} catch (CoreException e) {
			// On failure the search falls through to the name lookup.
			e.printStackTrace();
		}
		// The fallback goes by the last segment only. A link of the same name pointing elsewhere
		// is not returned.
		IResource copy = swcSources.findMember(location.lastSegment());
		if (copy != null && !copy.isLinked()) {
			return copy;
		}
		return null;
	}

	/**
	 * Links a file or a folder into a folder under its name, or under its name with "_2",
	 * "_3"... (before the extension of a file) when the name is taken.
	 */
	private void link(IFolder folder, String path, IProgressMonitor monitor) throws CoreException {
		File file = new File(path).getAbsoluteFile();
		IPath location = Path.fromOSString(file.getPath());
		String name = location.lastSegment();
		// A path that is neither a directory nor a file links nothing.
		if (file.isDirectory()) {
			IFolder link = folder.getFolder(name);
			// Folder names are tried as inc, inc_2, inc_3 and so on until a free one is found.
			for (int number = 2; link.exists(); number++) {
				link = folder.getFolder(name + "_" + number);
			}
			link.createLink(location, IResource.NONE, monitor);
		} else if (file.isFile()) {
			IFile link = folder.getFile(name);
			for (int number = 2; link.exists(); number++) {
				// The number goes before the last dot, so a.c gives a_2.c, then a_3.c. With no
				// dot, or only a leading one (dot 0), it is appended, so Makefile gives
				// Makefile_2.
				int dot = name.lastIndexOf('.');
				link = folder.getFile(dot > 0 ? name.substring(0, dot) + "_" + number + name.substring(dot) : name + "_" + number);
			}
			link.createLink(location, IResource.NONE, monitor);
		}
	}
}
