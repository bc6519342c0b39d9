/*
 * Works like the coverage job, but for the ENABLE_PROFILING property. runInWorkspace returns early
 * when the stored value already matches. Otherwise it records whether the C target exists and
 * writes the property, adding the generation builder through the coverage job's addBuilder when
 * switching on. It then cleans that builder and the CDT build, and rebuilds if a target existed.
 * Its build helper runs a builder only if the build spec lists it.
 */
package core.common.projectConfiguration;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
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
 * Switches the profiling of a simulation project on or off: stores the flag in the
 * <code>ENABLE_PROFILING</code> property (which makes the C build add <code>-pg</code>), puts
 * the gcov file generation builder (which also runs gprof) in the build spec when profiling is
 * on, removes the results of the former build and builds the C code again if it was built.
 */
public class ConfigurationForProfilingManager extends WorkspaceJob {

	/** The id of the builder that turns coverage and profiling data into results. */
	private static final String GCOV_FILE_GENERATION_BUILDER_ID = "com.calveria.ab.asim.ui.gcovFileGenerationBuilder";

	/** The id of the CDT managed build builder. */
	private static final String CDT_BUILDER_ID = "org.eclipse.cdt.managedbuilder.core.genmakebuilder";

	private final IProject project;
	private final boolean enableProfiling;

	/**
	 * @param project a simulation project
	 * @param enableProfiling <code>true</code> to switch profiling on, <code>false</code> to
	 *            switch it off
	 */
	public ConfigurationForProfilingManager(IProject project, boolean enableProfiling) {
		super((enableProfiling ? "Enable" : "Disable") + " profiling of " + project.getName());
		this.project = project;
		this.enableProfiling = enableProfiling;
	}

	/**
	 * Switches the profiling. Nothing is done when the project is already in the asked state.
	 * @param monitor the progress monitor
	 * @return {@link Status#OK_STATUS}
	 */
	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		SubMonitor subMonitor = SubMonitor.convert(monitor, getName(), 3);
		String value = enableProfiling ? "true" : "false";
		// An absent property never equals true or false, so such a project is always processed.
		if (value.equals(FileManagement.getProperty(project, "ENABLE_PROFILING"))) {
			return Status.OK_STATUS;
		}
		// Taken before the cleans below remove the target, which would otherwise make the rebuild
		// test always false.
		boolean targetGenerated = CDTProjectManager.eINSTANCE.isTargetGenerated(project);
		FileManagement.setProperty(project, "ENABLE_PROFILING", value);
		if (enableProfiling) {
			// Turning profiling off leaves the builder in the spec, so its clean below still runs.
			ConfigurationForCoverageManager.addBuilder(project, GCOV_FILE_GENERATION_BUILDER_ID);
		}
		// The clean of the gcov file generation builder removes the gmon files, gprof results and
		// profiling infos of the former build (and its coverage data, which the new objects make
		// stale as well).
		build(IncrementalProjectBuilder.CLEAN_BUILD, GCOV_FILE_GENERATION_BUILDER_ID, subMonitor.split(1));
		// Cleaning the CDT build makes every object compile again, so the next build follows the
		// new flag instead of reusing objects built under the old one.
		build(IncrementalProjectBuilder.CLEAN_BUILD, CDT_BUILDER_ID, subMonitor.split(1));
		if (targetGenerated) {
			build(IncrementalProjectBuilder.FULL_BUILD, CDT_BUILDER_ID, subMonitor.split(1));
		}
		return Status.OK_STATUS;
	}

	/**
	 * Runs one builder of the build spec, if the spec lists it, with its arguments.
	 */
	private void build(int kind, String builderId, IProgressMonitor monitor) throws CoreException {
		// Each matching command runs with its own arguments; with no match nothing runs and no
		// error is raised.
		for (ICommand command : project.getDescription().getBuildSpec()) {
			if (builderId.equals(command.getBuilderName())) {
				project.build(kind, builderId, command.getArguments(), monitor);
			}
		}
	}
}
