/*
 * Runs one TargetParameters object through three error cases, changing only the scenario fields
 * between them. The first case uses a C scenario file that does not exist, and the second a C
 * scenario that does not compile. The third uses an ISN scenario that sets an unknown data name.
 * In each case GenerateWrapper runs directly through runInWorkspace; then a SimulateTarget in
 * Automatic mode simulates the project, and its log is read from the configured folder.
 */
package core.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.model.IProcess;
import org.junit.jupiter.api.Test;

import core.autosar30.GenerateWrapper;
import util.common.TargetParameters;
import util.common.TargetTypeEnum;

/**
 * ASim launch error paths on the 3.x test model: a missing scenario file makes the wrapper generation
 * return its error status; a C scenario that does not compile makes the simulation end with the
 * build error and no run; an unknown data name in an ISN scenario gives a check line of state
 * ERROR in the run's log, in the form SimulationAnalyser reads.
 */
public class SimulationErrorsTest {

	@Test
	public void errorsEndAsTheCodeReportsThem() throws Exception {
		IProject source = SimulationProjects.createSourceProject("ErrSrc");
		IProject simulation = SimulationProjects.createSimulationProject("ErrSim", source);
		IProject scenarios = SimulationProjects.createScenarioProject("ErrScn", source);
		TargetParameters tp = new TargetParameters();
		tp.setProject(simulation);
		tp.setTargetType(TargetTypeEnum.Automatic);
		tp.setLogEnable(true);
		tp.setLogDirectory("logs");
		tp.setDefaultFileName("log.txt");
		// The ISN fields start out empty, so only the C scenario fields drive the first two cases.
		tp.setScenarioIsnMatrix("");
		tp.setScenarioIsnMap("");

		tp.setScenarioCMatrix("{{Missing}}");
		tp.setScenarioCMap("Missing>/nowhere/Missing.c;");
		IStatus missing = new GenerateWrapper(tp).runInWorkspace(new NullProgressMonitor());
		assertEquals(IStatus.ERROR, missing.getSeverity());
		// The message is compared exactly, double space included.
		assertEquals("scenario \"/nowhere/Missing.c\" does  not exist", missing.getMessage());

		IFile broken = create(scenarios, "Broken.c", "void ASim_Scenario_Broken(void)\n{\n\tnot C at all\n}\n");
		tp.setScenarioCMatrix("{{Broken}}");
		tp.setScenarioCMap("Broken>" + broken.getLocation().toPortableString() + ";");
		// Wrapper generation still returns OK_STATUS for the broken scenario. The compile failure
		// surfaces only when simulate builds the target.
		assertSame(Status.OK_STATUS, new GenerateWrapper(tp).runInWorkspace(new NullProgressMonitor()));
		SimulateTarget notBuilt = new SimulateTarget(simulation, TargetTypeEnum.Automatic);
		IStatus buildError = notBuilt.simulate(new NullProgressMonitor());
		assertEquals(IStatus.ERROR, buildError.getSeverity());
		assertEquals("The target of project ErrSim could not be built", buildError.getMessage());
		// No simulation is launched after the build error, so getLaunchedSimulation stays null.
		assertEquals(null, notBuilt.getSimulator().getLaunchedSimulation());

		IFile unknown = create(scenarios, "Unknown.isn", "set Foo 3\n");
		// The C fields are cleared so that only the ISN scenario runs in the third case.
		tp.setScenarioCMatrix("");
		tp.setScenarioCMap("");
		tp.setScenarioIsnMatrix("{{Unknown}}");
		tp.setScenarioIsnMap("Unknown>" + unknown.getLocation().toPortableString() + ";");
		assertSame(Status.OK_STATUS, new GenerateWrapper(tp).runInWorkspace(new NullProgressMonitor()));
		SimulateTarget run = new SimulateTarget(simulation, TargetTypeEnum.Automatic);
		assertTrue(run.simulate(new NullProgressMonitor()).isOK());
		assertNotNull(run.getSimulator().getLaunchedSimulation());
		IProcess process = run.getSimulator().getLaunchedSimulation().getProcesses()[0];
		// The empty loop body only waits, up to 60 s in 200 ms steps, for the simulator to end
		// before its log is read.
		for (long until = System.currentTimeMillis() + 60000; !process.isTerminated() && System.currentTimeMillis() < until; Thread.sleep(200)) {
		}
		String log = Files.readString(simulation.getFolder("logs").getLocation().append("log.txt").toFile().toPath());
		// The log is logs/log.txt under the project, as the parameters set it. The check names the
		// scenario by its full portable path.
		assertTrue(log.contains(" Check Unknown data name Foo - ERROR - Scenario:" + unknown.getLocation().toPortableString() + "|1"), log);

		for (IProject project : new IProject[] { simulation, scenarios, source }) {
			project.delete(true, null);
		}
	}

	private static IFile create(IProject project, String name, String content) throws Exception {
		IFile file = project.getFile(name);
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}
}
