package garraRex;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implemented by pages whose performFinish GarraRexJob calls with a sub-monitor.
 */
public interface ASimWizardPage
{
	void performFinish(NewGarraRexWizard newGarraRexWizard,
			IProgressMonitor monitor) throws Exception;
}
