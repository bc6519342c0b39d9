/*
 * Runs the wrapper generation of an AUTOSAR 3.x project as a workspace job, so its file writes
 * happen while the workspace batches resource changes. The job only holds the target parameters
 * until the job manager calls runInWorkspace, which hands all the work to WrapperGeneration.
 */
package core.autosar30;

import core.common.WrapperGeneration;

import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import util.autosar30.ModelAnalysis;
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
		// The 3.x model check is passed as a method reference, so WrapperGeneration decides
		// whether and when the project is validated.
		return WrapperGeneration.generate(tp, ModelAnalysis.eINSTANCE::validateProject, monitor);
	}
}
