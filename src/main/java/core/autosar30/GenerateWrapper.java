package core.autosar30;

import com.calveria.ab.asim.Activator;

import core.common.WrapperGeneration;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import util.autosar30.ModelAnalysis;
import util.common.SystemUtil;
import util.common.TargetParameters;

/**
 * Generates the wrapper of an AUTOSAR 3.x simulation project: validates the model first when
 * asked, then writes the wrapper that runs the series of scenarios of the target parameters (see
 * {@link WrapperGeneration}).
 */
public class GenerateWrapper extends WorkspaceJob {

	private final TargetParameters tp;

	/**
	 * @param tp the project, scenarios and log settings of the generation
	 */
	public GenerateWrapper(TargetParameters tp) {
		super("ASim wrapper generation");
		this.tp = tp;
	}

	/**
	 * Generates the wrapper.
	 * @param monitor the progress monitor
	 * @return {@link Status#OK_STATUS} itself on success, an error status otherwise
	 * @throws CoreException when a file cannot be written
	 */
	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		IProject project = tp.getProject();
		monitor.beginTask("Generation of the wrapper of " + project.getName(), 1);
		try {
			// The model of the project is that of the source projects it references.
			if (tp.isValidateModel() && !ModelAnalysis.eINSTANCE.validateProject(project)) {
				return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "The model of project " + project.getName() + " is not valid");
			}
			IStatus status = WrapperGeneration.generate(tp, monitor);
			if (!status.isOK()) {
				SystemUtil.err.println(status.getMessage());
			}
			return status;
		} finally {
			monitor.done();
		}
	}
}
