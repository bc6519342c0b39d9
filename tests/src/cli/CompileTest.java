package cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.junit.jupiter.api.Test;

import com.geensoft.cdt.project.CDTProjectManager;

import core.common.projectCreation.CCodeProjects;

/**
 * The Compile script behind the licence (BatchScriptsTest shows a script stopping there): the code of Compile
 * after the check, the full build of the project's CDT builder and the reading of the C problem
 * markers, reports a compile error, then success once the error is mended.
 */
public class CompileTest {

	private static final String BUILDER = "org.eclipse.cdt.managedbuilder.core.genmakebuilder";

	@Test
	public void compileBuildsAndReportsTheErrors() throws Exception {
		CCodeProjects.setAutoBuilding(false);
		File code = Files.createTempDirectory("compile").toFile();
		File main = CCodeProjects.write(code, "main.c", "int main(void)\n{\n\treturn undefined;\n}\n");
		IProject project = CCodeProjects.create("CompileMe", List.of(main.getPath()), List.of(), false, false);

		assertEquals(IMarker.SEVERITY_ERROR, buildAsCompileDoes(project));
		project.getFile("SWC_Sources/main.c").setContents(new ByteArrayInputStream("int main(void)\n{\n\treturn 0;\n}\n".getBytes()), true, false, null);
		assertEquals(-1, buildAsCompileDoes(project));
		assertTrue(CDTProjectManager.eINSTANCE.isTargetGenerated(project));
		project.delete(true, null);
		CCodeProjects.setAutoBuilding(true);
	}

	/** The lines of Compile.main after the licence check: the builds, then the worst problem. */
	private static int buildAsCompileDoes(IProject project) throws Exception {
		for (ICommand command : project.getDescription().getBuildSpec()) {
			if (BUILDER.equals(command.getBuilderName())) {
				project.build(IncrementalProjectBuilder.FULL_BUILD, BUILDER, command.getArguments(), null);
			}
		}
		return project.findMaxProblemSeverity("org.eclipse.cdt.core.problem", true, IResource.DEPTH_INFINITE);
	}
}
