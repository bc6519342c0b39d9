/*
 * Runs as a workspace job that flips the ENABLE_COVERAGE project property and then brings the
 * build output in line with it. runInWorkspace returns at once if the stored value already
 * matches. Otherwise it notes whether the C target was built, writes the property, and lets
 * gcovFilesManagement add the generation builder and clear old coverage output. It then cleans the
 * CDT build and rebuilds only if a target existed before. The shared build helper runs a builder
 * only when the project's build spec lists it, and addBuilder is also used by the profiling job.
 */
package core.common.projectConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import com.geensoft.cdt.project.CDTProjectManager;

import util.common.FileManagement;

/**
 * Switches the coverage of a simulation project on or off: stores the flag in the
 * <code>ENABLE_COVERAGE</code> property (which makes the C build add <code>--coverage</code>),
 * puts the gcov file generation builder in the build spec when coverage is on, removes the
 * coverage data of the former build and builds the C code again if it was built.
 */
public class ConfigurationForCoverageManager extends WorkspaceJob {

	/** The id of the builder that turns coverage and profiling data into results. */
	private static final String GCOV_FILE_GENERATION_BUILDER_ID = "com.calveria.ab.asim.ui.gcovFileGenerationBuilder";

	/** The id of the CDT managed build builder. */
	private static final String CDT_BUILDER_ID = "org.eclipse.cdt.managedbuilder.core.genmakebuilder";

	private final IProject project;
	private final boolean enableCoverage;

	/**
	 * @param project a simulation project
	 * @param enableCoverage <code>true</code> to switch coverage on, <code>false</code> to switch
	 *            it off
	 */
	public ConfigurationForCoverageManager(IProject project, boolean enableCoverage) {
		super((enableCoverage ? "Enable" : "Disable") + " coverage of " + project.getName());
		this.project = project;
		this.enableCoverage = enableCoverage;
	}

	/**
	 * Switches the coverage. Nothing is done when the project is already in the asked state.
	 * @param monitor the progress monitor
	 * @return {@link Status#OK_STATUS}
	 */
	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		// Three units: the gcov cleanup, the CDT clean and the optional rebuild. When there is no
		// rebuild, the last unit is never used.
		SubMonitor subMonitor = SubMonitor.convert(monitor, getName(), 3);
		String value = enableCoverage ? "true" : "false";
		// A missing property compares unequal to both values, so a project that never had the flag
		// is always processed.
		if (value.equals(FileManagement.getProperty(project, "ENABLE_COVERAGE"))) {
			return Status.OK_STATUS;
		}
		// Read before anything is cleaned, because the CDT clean below would remove the target and
		// this check would then always answer false.
		boolean targetGenerated = CDTProjectManager.eINSTANCE.isTargetGenerated(project);
		FileManagement.setProperty(project, "ENABLE_COVERAGE", value);
		gcovFilesManagement(subMonitor.split(1));
		// The clean makes every object compile again, so the next build follows the new flag
		// instead of reusing objects built under the old one.
		build(IncrementalProjectBuilder.CLEAN_BUILD, CDT_BUILDER_ID, subMonitor.split(1));
		if (targetGenerated) {
			build(IncrementalProjectBuilder.FULL_BUILD, CDT_BUILDER_ID, subMonitor.split(1));
		}
		return Status.OK_STATUS;
	}

	/**
	 * Brings the coverage files of the project in line with its sources and flag: with coverage
	 * on, the gcov file generation builder is added at the end of the build spec if missing; then
	 * the results of the former runs are removed (the clean of that builder: markers, coverage and
	 * profiling data, objects) together with the <code>.gcov</code> files.
	 * @param monitor the progress monitor
	 */
	public void gcovFilesManagement(IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, 2);
		try {
			// Switching coverage off does not remove the builder from the spec; it only stops
			// adding it, so its clean still runs for projects that already list it.
			if (enableCoverage) {
				addBuilder(project, GCOV_FILE_GENERATION_BUILDER_ID);
			}
			build(IncrementalProjectBuilder.CLEAN_BUILD, GCOV_FILE_GENERATION_BUILDER_ID, subMonitor.split(1));
			// The visitor returns true so it descends into every folder, and it deletes each file
			// whose extension is exactly the lowercase gcov, wherever it lies in the project.
			project.accept(new IResourceVisitor() {
				public boolean visit(IResource resource) throws CoreException {
					if (resource.getType() == IResource.FILE && "gcov".equals(resource.getFileExtension())) {
						resource.delete(true, null);
					}
					return true;
				}
			});
			subMonitor.worked(1);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs one builder of the build spec, if the spec lists it, with its arguments.
	 */
	private void build(int kind, String builderId, IProgressMonitor monitor) throws CoreException {
		// A builder listed twice runs twice, and one that is not listed is skipped silently, so
		// the clean and rebuild steps do nothing for projects without it.
		for (ICommand command : project.getDescription().getBuildSpec()) {
			if (builderId.equals(command.getBuilderName())) {
				project.build(kind, builderId, command.getArguments(), monitor);
			}
		}
	}

	/**
	 * Adds a builder at the end of the build spec of a project that does not list it yet.
	 */
	static void addBuilder(IProject project, String builderId) throws CoreException {
		// The spec array is copied into a list so a command can be appended. The description is
		// written back only when the builder was missing, so repeated calls leave a single entry.
		IProjectDescription description = project.getDescription();
		List<ICommand> commands = new ArrayList<ICommand>(Arrays.asList(description.getBuildSpec()));
		for (ICommand command : commands) {
			if (builderId.equals(command.getBuilderName())) {
				return;
			}
		}
		ICommand command = description.newCommand();
		command.setBuilderName(builderId);
		commands.add(command);
		description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
		project.setDescription(description, null);
	}
}
