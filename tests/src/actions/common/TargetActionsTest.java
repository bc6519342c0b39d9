package actions.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.WorkspaceJob;
import org.junit.jupiter.api.Test;

import core.common.SimulationProjects;
import core.common.projectCreation.CCodeProjects;

/**
 * Generate Target and Clean Target from the first line after the licence check: the Generate Target job of
 * GenerationTargetAction builds the simulation project, whose target builder writes the
 * ASim_Target files; the Clean Target job of CleanTargetAction removes them.
 */
public class TargetActionsTest {

	@Test
	public void generateTargetWritesAndCleanTargetRemovesTheTargetFiles() throws Exception {
		CCodeProjects.setAutoBuilding(false);
		try {
			IProject source = SimulationProjects.createSourceProject("ActSrc");
			IProject simulation = SimulationProjects.createSimulationProject("ActSim", source);
			IFolder target = simulation.getFolder("ASim_Target");

			GenerationTargetAction generate = new GenerationTargetAction();
			generate.project = simulation;
			run(generate.new BuildJob("GenerateTarget"));
			assertTrue(target.getFile("ASim_Rte.c").exists());
			assertTrue(target.getFile("Rte_EngineCtrl.h").exists());

			CleanTargetAction clean = new CleanTargetAction();
			clean.project = simulation;
			run(clean.new BuildJob("CleanTarget"));
			assertFalse(target.getFile("ASim_Rte.c").exists());
			assertFalse(target.getFile("Rte_EngineCtrl.h").exists());

			simulation.delete(true, null);
			source.delete(true, null);
		} finally {
			CCodeProjects.setAutoBuilding(true);
		}
	}

	private static void run(WorkspaceJob job) throws Exception {
		job.schedule();
		job.join();
	}
}
