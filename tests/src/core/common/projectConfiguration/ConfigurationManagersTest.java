/*
 * Builds and runs a small C project with coverage and profiling off. It then switches the coverage
 * and profiling configuration managers on and off for that same project and checks the effect on
 * disk. Coverage is judged by the .gcno file beside the object, read after a workspace refresh.
 * Profiling is judged by whether a fresh run of the target leaves gmon.out in an empty folder. At
 * the end the project is deleted and the workspace's automatic build, which buildAndRun leaves
 * off, is switched back on.
 */
package core.common.projectConfiguration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.junit.jupiter.api.Test;

import com.geensoft.cdt.project.CDTProjectManager;

import core.common.projectCreation.CCodeProjects;

/**
 * Enable Coverage and Enable Profiling (behind the licence, from the managers on): switching coverage on makes the next
 * build instrumented (a .gcno beside the object), off removes it; switching profiling on makes
 * the target write gmon.out when it runs, off stops it.
 */
public class ConfigurationManagersTest {

	@Test
	public void coverageAndProfilingSwitchTheBuild() throws Exception {
		IProject project = CCodeProjects.buildAndRun("Switch", false, false);
		String gcno = "Debug/SWC_Sources/main.gcno";
		assertFalse(project.getFile(gcno).exists());
		assertFalse(runWritesGmon(project));

		new ConfigurationForCoverageManager(project, true).runInWorkspace(null);
		// Files written by the build are unknown to the workspace until it is refreshed, so
		// without this exists() would still report the state from before the switch.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		assertTrue(project.getFile(gcno).exists());
		new ConfigurationForCoverageManager(project, false).runInWorkspace(null);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		assertFalse(project.getFile(gcno).exists());

		new ConfigurationForProfilingManager(project, true).runInWorkspace(null);
		// No refresh is needed here, because runWritesGmon looks at the file system directly
		// rather than through the workspace.
		assertTrue(runWritesGmon(project));
		new ConfigurationForProfilingManager(project, false).runInWorkspace(null);
		assertFalse(runWritesGmon(project));
		project.delete(true, null);
		CCodeProjects.setAutoBuilding(true);
	}

	/** Runs the built target in an empty folder and tells whether it wrote gmon.out. */
	private static boolean runWritesGmon(IProject project) throws Exception {
		// Each call gets a new temporary folder, so a gmon.out left by an earlier run can never
		// make the result true.
		File dir = Files.createTempDirectory("run").toFile();
		Process run = new ProcessBuilder(CDTProjectManager.eINSTANCE.getTargetFile(project).getLocation().toOSString())
				.directory(dir).start();
		// A nonzero exit code fails the test here instead of being reported as false.
		assertEquals(0, run.waitFor());
		return new File(dir, "gmon.out").exists();
	}
}
