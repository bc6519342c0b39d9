/*
 * Runs the wizard's three finish steps as one workspace job: first the AUTOSAR page, then the
 * scenario page that builds the test-case project, then the source page that builds the simulation
 * project. Values captured in the constructor are pushed into each page through its setters just
 * before that page's performFinish. Any exception ends the job with an error status carrying its
 * message, and pages that already finished are not undone.
 */
package garraRex;

import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

public class GarraRexJob extends WorkspaceJob
{
	/**
	 * The wizard supplies the page instances, and the other fields hold the settings copied in at
	 * construction.
	 */
	private NewGarraRexWizard	wizard;
	private String					componentName;
	private String					projectName;
	private String					projectScenarioName;
	private String					projectSimulationName;
	private boolean					enableCoverage;
	private boolean					enableProfiling;
	private String					toolChain;

	public GarraRexJob(String name, NewGarraRexWizard wizard,
			String componentName,
			String projectName, String projectScenarioName,
			String projectSimulationName, boolean enableCoverage,
			boolean enableProfiling, String toolChain)
	{
		super(name);
		this.wizard = wizard;
		this.componentName = componentName;
		this.projectName = projectName;
		this.projectScenarioName = projectScenarioName;
		this.projectSimulationName = projectSimulationName;
		this.enableCoverage = enableCoverage;
		this.enableProfiling = enableProfiling;
		this.toolChain = toolChain;
	}

	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException
	{
		try
		{
			// Parent ticks 1 + 4 + 5 add up to the 10 declared here. Each sub-monitor prepends the
			// main task label to its subtask names.
			monitor.beginTask("Configure GarraRex", 10);

			// The AUTOSAR page receives only the project name, and the same name later becomes the
			// simulation project's source project.
			ASimArxmlPage autosarPage = wizard.getAutosarPage();
			autosarPage.setProjectName(projectName);
			autosarPage.performFinish(wizard, new SubProgressMonitor(monitor,
					1, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK));

			// Cancellation is checked between pages. A page that has started runs to its end, but
			// the scenario page stops importing its sources.
			if (monitor.isCanceled())
			{
				return Status.CANCEL_STATUS;
			}

			// The component name and tool chain go to both the scenario page and the source page,
			// so both projects share them.
			ASimScenarioCPage scenarioPage = wizard.getScenarioPage();
			scenarioPage.setProjectScenarioName(projectScenarioName);
			scenarioPage.setComponentName(componentName);
			scenarioPage.setToolChain(toolChain);
			scenarioPage.performFinish(wizard, new SubProgressMonitor(monitor,
					4, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK));

			if (monitor.isCanceled())
			{
				return Status.CANCEL_STATUS;
			}

			ASimSourcePage sourcePage = wizard.getSourcePage();
			sourcePage.setComponentName(componentName);
			sourcePage.setProjectSimulationName(projectSimulationName);
			sourcePage.setProjectSourceName(projectName);
			sourcePage.setEnableCoverage(enableCoverage);
			sourcePage.setEnableProfiling(enableProfiling);
			sourcePage.setToolChain(toolChain);
			sourcePage.performFinish(wizard, new SubProgressMonitor(monitor,
					5, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK));

			monitor.done();
		}
		catch (Exception e)
		{
			// Any exception from a page, checked or not, lands here, which skips all later pages
			// and returns an ERROR status under the plugin id.
			e.printStackTrace();
			return new Status(IStatus.ERROR, com.calveria.ab.asim.ui.Activator.PLUGIN_ID,
					"Configure GarraRex failed: " + e.getMessage(), e);
		}

		return Status.OK_STATUS;
	}
}
