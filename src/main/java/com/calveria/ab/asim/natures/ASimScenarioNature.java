/*
 * Marks a project as a scenario project; configure and deconfigure change nothing, so adding or
 * removing the nature leaves the build spec as it is.
 */
package com.calveria.ab.asim.natures;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Nature of a scenario project: it holds the C and ISN scenarios of a component and its scenario
 * API. It has no builder of its own.
 */
public class ASimScenarioNature implements IProjectNature {

	/** The nature id. */
	public static final String NATURE_ID = "com.calveria.ab.asim.asimScenarioNature";

	/**
	 * The platform sets this through setProject, and getProject only returns it.
	 */
	private IProject project;

	/**
	 * {@inheritDoc}
	 */
	public void configure() throws CoreException {
	}

	/**
	 * {@inheritDoc}
	 */
	public void deconfigure() throws CoreException {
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
}
