/*
 * Runs ProjectManagement.updateSWC_CCodeLink several times on a C project created over temporary
 * files and checks the links under SWC_Sources after each run. Between runs,
 * SystemUtil.setSourceList records which sources the project now holds. Automatic building is off
 * for the duration, and the test turns it back on at its end.
 */
package util.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import core.common.projectCreation.CCodeProjects;

/**
 * Rule under the SWC sources page: relinking changed sources keeps what stays, removes the links of dropped
 * files, numbers a second file of a taken name, and leaves include folders linked, with their C
 * files only while they are sources too.
 */
public class ProjectManagementTest {

	@Test
	public void relinksOnlyTheChangedSources() throws Exception {
		// Turned off so that no workspace build runs while links are being changed.
		CCodeProjects.setAutoBuilding(false);
		File code = Files.createTempDirectory("relink").toFile();
		// Two files named x.c in different folders, plus y.c at the top level, give one name clash
		// and one new name.
		String first = CCodeProjects.write(new File(code, "a"), "x.c", "int a;\n").getPath();
		String second = CCodeProjects.write(new File(code, "b"), "x.c", "int b;\n").getPath();
		String third = CCodeProjects.write(code, "y.c", "int c;\n").getPath();
		String include = new File(code, "a").getPath();
		IProject project = CCodeProjects.create("Relink", List.of(first, second), List.of(include), false, false);
		IFolder swcSources = project.getFolder("SWC_Sources");
		// The second x.c is linked as x_2.c because x.c is already taken by the first.
		assertEquals(second, swcSources.getFile("x_2.c").getLocation().toOSString());

		// The first file is dropped, the second kept and the third added.
		ProjectManagement.eINSTANCE.updateSWC_CCodeLink(project, List.of(second, third), new NullProgressMonitor());
		assertFalse(swcSources.getFile("x.c").exists());
		// The kept file keeps its numbered name even though x.c is now free.
		assertEquals(second, swcSources.getFile("x_2.c").getLocation().toOSString());
		assertTrue(swcSources.getFile("y.c").isLinked());
		assertTrue(swcSources.getFolder("a").isLinked());
		// Records the sources that are linked now, before the next update runs.
		SystemUtil.eINSTANCE.setSourceList(project, List.of(second, third));

		ProjectManagement.eINSTANCE.updateSWC_CCodeLink(project, new ArrayList<>(), new NullProgressMonitor());
		// After an empty source list, only the include folder remains under SWC_Sources.
		assertEquals(1, swcSources.members().length);
		assertFalse(swcSources.getFile("a/x.c").exists());

		// The include folder shows its C files while it is a source too, and hides them again after.
		ProjectManagement.eINSTANCE.updateSWC_CCodeLink(project, List.of(include), new NullProgressMonitor());
		assertTrue(swcSources.getFile("a/x.c").exists());
		SystemUtil.eINSTANCE.setSourceList(project, List.of(include));
		ProjectManagement.eINSTANCE.updateSWC_CCodeLink(project, new ArrayList<>(), new NullProgressMonitor());
		assertFalse(swcSources.getFile("a/x.c").exists());
		project.delete(true, null);
		CCodeProjects.setAutoBuilding(true);
	}
}
