/*
 * Checks that generating target code is a step of its own, apart from building the target. With
 * workspace auto-building off, the test loads the simulation project's model. It then runs only
 * the build-spec command whose builder id matches the ASim builder, passing that command's own
 * arguments. It expects the generated files in ASim_Target, and it expects the project manager not
 * to report a generated target.
 */
package cli;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.artop.ecl.emf.workspace.loading.ModelLoadManager;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import com.geensoft.cdt.project.CDTProjectManager;

import core.common.SimulationProjects;
import core.common.projectCreation.CCodeProjects;

/**
 * The GenerateTarget script from the first line after the licence check: what GenerateTarget's main does with a
 * simulation project, loading its model and running only the ASim builder of its build spec, writes
 * the target code (ASim_Target) and builds nothing else (no target executable).
 */
public class GenerateTargetTest {

	@Test
	public void onlyTheASimBuilderGeneratesTheTargetCode() throws Exception {
		// Auto-building would run every builder of the new projects on its own, so it is switched
		// off here. The finally block switches it back on even when an assertion fails.
		CCodeProjects.setAutoBuilding(false);
		try {
			IProject source = SimulationProjects.createSourceProject("GenTgtSrc");
			IProject simulation = SimulationProjects.createSimulationProject("GenTgtSim", source);
			NullProgressMonitor monitor = new NullProgressMonitor();

			ModelLoadManager.INSTANCE.loadProject(simulation, true, false, monitor);
			for (ICommand command : simulation.getDescription().getBuildSpec()) {
				if ("com.calveria.ab.asim.asimBuilder".equals(command.getBuilderName()))
					simulation.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, "com.calveria.ab.asim.asimBuilder", command.getArguments(), monitor);
			}
			assertTrue(simulation.getFolder("ASim_Target").getFile("ASim_Rte.c").exists());
			assertTrue(simulation.getFolder("ASim_Target").getFile("Rte_EngineCtrl.h").exists());
			assertFalse(CDTProjectManager.eINSTANCE.isTargetGenerated(simulation));

			simulation.delete(true, null);
			source.delete(true, null);
		} finally {
			CCodeProjects.setAutoBuilding(true);
		}
	}
}
