/*
 * Installs and removes the three ASim builders in a simulation project's build spec, behavior that
 * both simulation natures inherit. configure and deconfigure each read the project description,
 * rebuild its command list and write it back. hasBuilder keeps configure from adding a builder
 * twice, and newCommand makes a command for a builder id.
 */
package com.calveria.ab.asim.natures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Common part of the two simulation natures (VFB and SA): a simulation project is built by the ASim
 * target builder, then the wrapper builder, then the C builder, and its coverage and profiling
 * results are made by the gcov file generation builder.
 */
public abstract class ASimSimulationNature implements IProjectNature {

	/** Id of the builder that generates the target code of the simulated component. */
	public static final String ASIM_BUILDER_ID = "com.calveria.ab.asim.asimBuilder";

	/** Id of the builder that generates the wrapper running the scenarios. */
	public static final String ASIM_WRAPPER_BUILDER_ID = "com.calveria.ab.asim.asimWrapperBuilder";

	/** Id of the builder that turns coverage and profiling data into results. */
	public static final String GCOV_FILE_GENERATION_BUILDER_ID = "com.calveria.ab.asim.ui.gcovFileGenerationBuilder";

	private IProject project;

	/**
	 * Adds the ASim target and wrapper builders in front of the build spec and the gcov file
	 * generation builder at its end, each only when the project does not list it yet.
	 */
	public void configure() throws CoreException {
		IProjectDescription description = project.getDescription();
		List<ICommand> commands = new ArrayList<ICommand>(Arrays.asList(description.getBuildSpec()));
		// index is where the next front builder goes: the target builder at 0, then the wrapper
		// right after it, e.g. a spec holding only the C builder becomes target, wrapper, C
		// builder, gcov.
		int index = 0;
		if (!hasBuilder(commands, ASIM_BUILDER_ID)) {
			commands.add(index++, newCommand(description, ASIM_BUILDER_ID));
		}
		if (!hasBuilder(commands, ASIM_WRAPPER_BUILDER_ID)) {
			commands.add(index, newCommand(description, ASIM_WRAPPER_BUILDER_ID));
		}
		// Added without an index, the gcov builder goes after every other builder, so it runs
		// last.
		if (!hasBuilder(commands, GCOV_FILE_GENERATION_BUILDER_ID)) {
			commands.add(newCommand(description, GCOV_FILE_GENERATION_BUILDER_ID));
		}
		description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
		// Nothing takes effect until the description is set back on the project; the null means no
		// progress monitor is passed.
		project.setDescription(description, null);
	}

	/**
	 * Removes the ASim target, wrapper and gcov file generation builders from the build spec.
	 */
	public void deconfigure() throws CoreException {
		IProjectDescription description = project.getDescription();
		List<ICommand> commands = new ArrayList<ICommand>();
		// Every other command keeps its order, and every copy of the three builders is dropped.
		for (ICommand command : description.getBuildSpec()) {
			String name = command.getBuilderName();
			if (!ASIM_BUILDER_ID.equals(name) && !ASIM_WRAPPER_BUILDER_ID.equals(name)
					&& !GCOV_FILE_GENERATION_BUILDER_ID.equals(name)) {
				commands.add(command);
			}
		}
		description.setBuildSpec(commands.toArray(new ICommand[commands.size()]));
		project.setDescription(description, null);
	}

	/**
	 * {@inheritDoc}
	 */
	public IProject getProject() {
		return project;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * Only builder names are compared; a command whose name is null never matches.
	 */
	private static boolean hasBuilder(List<ICommand> commands, String builderId) {
		for (ICommand command : commands) {
			if (builderId.equals(command.getBuilderName())) {
				return true;
			}
		}
		return false;
	}

	private static ICommand newCommand(IProjectDescription description, String builderId) {
		ICommand command = description.newCommand();
		command.setBuilderName(builderId);
		return command;
	}
}
