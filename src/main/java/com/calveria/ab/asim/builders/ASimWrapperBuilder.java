/*
 * Copies the shipped run-time into a simulation project on every build, and writes a default
 * wrapper only while none exists, so this builder never replaces a wrapper written by other means.
 */
package com.calveria.ab.asim.builders;

import core.common.TargetFiles;
import core.common.WrapperGeneration;

import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

import util.common.TargetParameters;
import util.common.TargetTypeEnum;

/**
 * The ASim wrapper builder (<code>com.calveria.ab.asim.asimWrapperBuilder</code>): keeps the
 * run-time shipped with the plug-in up to date in the folder {@link TargetFiles#TARGET_FOLDER}
 * of a simulation project and, when the project has no wrapper yet, writes one without scenario,
 * so that the target links; the launch and the <code>GenerateWrapper</code> script write the
 * wrapper of the scenarios to run. A clean removes the run-time, the wrapper and the files of the
 * C scenarios.
 */
public class ASimWrapperBuilder extends IncrementalProjectBuilder {

	/** The id of this builder. */
	public static final String BUILDER_ID = "com.calveria.ab.asim.asimWrapperBuilder";

	@SuppressWarnings("rawtypes")
	@Override
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		monitor.beginTask("Generation of the wrapper of " + project.getName(), 1);
		TargetFiles.copyRuntime(project, monitor);
		// The existence test keeps a wrapper that the launch or the GenerateWrapper script wrote
		// for chosen scenarios.
		if (!TargetFiles.getTargetFolder(project).getFile(TargetFiles.WRAPPER_FILE).exists()) {
			// The defaults are the automatic target type, logging off and an empty log directory
			// and file name; generate then runs without the validator that GenerateWrapper passes.
			TargetParameters tp = new TargetParameters();
			tp.setProject(project);
			tp.setTargetType(TargetTypeEnum.Automatic);
			tp.setLogEnable(false);
			tp.setLogDirectory("");
			tp.setDefaultFileName("");
			WrapperGeneration.generate(tp, monitor);
		}
		monitor.done();
		return null;
	}

	/**
	 * Removes the run-time, the wrapper and the files of the C scenarios.
	 */
	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		// Passing true, where the target builder's clean passes false, widens the clean to the
		// run-time and the wrapper.
		TargetFiles.clean(getProject(), true, monitor);
	}
}
