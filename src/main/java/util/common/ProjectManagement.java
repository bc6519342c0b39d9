package util.common;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Relations and states of ASim projects. A simulation project and a scenario project both
 * reference the AUTOSAR source project they were made from, and both name the component they are
 * for in their <code>SIMULATED_COMPONENT</code> property.
 */
public class ProjectManagement {

	/** The shared instance. */
	public static final ProjectManagement eINSTANCE = new ProjectManagement();

	/** The session property that holds the generation state of a project. */
	private static final QualifiedName GENERATE_STATE = new QualifiedName("com.calveria.ab.asim", "generateState");

	private ProjectManagement() {
	}

	/**
	 * @param project a project
	 * @return the projects the project references, none if the project is not open
	 */
	public IProject[] getReferencedProjects(IProject project) {
		try {
			return project.getReferencedProjects();
		} catch (CoreException e) {
			return new IProject[0];
		}
	}

	/**
	 * @param project a project
	 * @return the names of the projects the project references
	 */
	public List<String> getReferencedProjectnames(IProject project) {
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
		String component = FileManagement.getProperty(scenarioProject, "SIMULATED_COMPONENT");
		if (referencedProjects.length != 0 && component != null) {
			for (IProject project : referencedProjects[0].getReferencingProjects()) {
				try {
					if (project.isOpen()
							&& (project.isNatureEnabled("com.calveria.ab.asim.asimVFBSimuNature")
									|| project.isNatureEnabled("com.calveria.ab.asim.asimSASimuNature"))
							&& component.equals(FileManagement.getProperty(project, "SIMULATED_COMPONENT"))) {
						simulationProjects.add(project);
					}
				} catch (CoreException e) {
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
			project.setSessionProperty(GENERATE_STATE, state);
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
