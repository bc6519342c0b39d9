/*
 * Prepares simulation projects for tests. It first copies the tool folders kept under
 * stubs/install in the source tree into the platform's install location. It then writes a C
 * program to a temporary folder and creates a project that uses that file through the simulation
 * creation manager. The project is built with the managed make builder and its target is run.
 * Automatic building is switched off before anything else, and buildAndRun leaves it off. The
 * target runs inside the project's gmon folder, its output is listed in gmons.txt, and the project
 * is refreshed so the workspace sees both.
 */
package core.common.projectCreation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

import com.geensoft.cdt.project.CDTProjectManager;

import autosar3x.util.Autosar3xReleaseDescriptor;

/**
 * Test set-up: simulation projects made as the wizards make them, C files on the file system, and
 * the tool-chain stand-ins in the install location, where the product keeps its tool folders.
 */
public final class CCodeProjects {

	/**
	 * Holds static helpers only, so it is never instantiated.
	 */
	private CCodeProjects() {
	}

	/**
	 * Runs the creation job of a VFB simulation project of the MinGW tool chain, linking the files.
	 */
	public static IProject create(String name, List<String> sources, List<String> includes, boolean coverage,
			boolean profiling) throws Exception {
		// The creation job runs synchronously on the calling thread without a progress monitor.
		// Its returned status is the only sign of success.
		IStatus status = new SimulationProjectCreationManager(name, ResourcesPlugin.getWorkspace().getRoot().getLocation(),
				"/Demo/Components/EngineCtrl", new String[0], "MinGWToolchain", "VFBSimulation",
				Autosar3xReleaseDescriptor.INSTANCE, sources, includes, false, coverage, profiling).runInWorkspace(null);
		if (!status.isOK()) {
			// A status that is not OK fails the test with the job's own message.
			throw new AssertionError(status.getMessage());
		}
		// Only a handle is looked up by name here; the project exists because the creation job
		// made it.
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/** A small C program: Run1 calls Run2, which calls twice; line 19 never runs. */
	public static final String PROGRAM = "#include <stdio.h>\n\nint twice(int x)\n{\n\treturn 2 * x;\n}\n\n"
			+ "int Run2(int n)\n{\n\tint s = 0;\n\tfor (int i = 0; i < n; i++)\n\t\ts += twice(i);\n\treturn s;\n}\n\n"
			+ "int Run1(int n)\n{\n\tif (n < 0)\n\t\treturn -1;\n\treturn Run2(n);\n}\n\n"
			+ "int main(void)\n{\n\tint s = 0;\n\tfor (int k = 0; k < 2000; k++)\n\t\ts += Run1(10000);\n"
			+ "\tprintf(\"%d\\n\", s);\n\treturn 0;\n}\n";

	/**
	 * Makes an instrumented simulation project of {@link #PROGRAM} (its target is built by the C
	 * build alone, without the generated simulation code), runs the target by hand in the folder
	 * <code>gmon</code>, lists <code>gmon/gmon.out</code> in <code>gmon/gmons.txt</code> and
	 * refreshes the project. Automatic building is off afterwards; the caller switches it on again.
	 */
	public static IProject buildAndRun(String name, boolean coverage, boolean profiling) throws Exception {
		// Automatic building is off from the start, so the explicit full build below is the one
		// that produces the target.
		setAutoBuilding(false);
		// The tool folders must be in place before the build calls the tool chain.
		installToolStandIns();
		// Each call gets its own source folder, so main.c never clashes between tests.
		File code = Files.createTempDirectory("prog").toFile();
		// In PROGRAM, main calls Run1(10000) 2000 times, which gives 2000 × 10000 = 20,000,000
		// calls of twice. The n < 0 branch never runs.
		File main = write(code, "main.c", PROGRAM);
		IProject project = create(name, List.of(main.getPath()), List.of(), coverage, profiling);
		// Only the named make builder runs, not every builder of the project.
		project.build(IncrementalProjectBuilder.FULL_BUILD, "org.eclipse.cdt.managedbuilder.core.genmakebuilder", null, null);
		// A program built for gprof writes gmon.out into its working directory when it exits, so
		// the run uses the gmon folder as that directory.
		File gmon = new File(project.getLocation().toFile(), "gmon");
		gmon.mkdirs();
		// inheritIO sends the printed sum to the test's own console.
		Process run = new ProcessBuilder(CDTProjectManager.eINSTANCE.getTargetFile(project).getLocation().toOSString())
				.directory(gmon).inheritIO().start();
		if (run.waitFor() != 0) {
			throw new AssertionError("the target failed");
		}
		// The listed path is relative to the project, gmon/gmon.out.
		write(gmon, "gmons.txt", "gmon/gmon.out\n");
		// The files above were written through java.io, so the workspace only sees gmon and its
		// contents after this refresh.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		return project;
	}

	/**
	 * Writes a text file, making its folder.
	 */
	public static File write(File folder, String name, String text) throws IOException {
		File file = new File(folder, name);
		// The parent is the given folder, or deeper if name contains separators. mkdirs does
		// nothing when the folder already exists.
		file.getParentFile().mkdirs();
		// An existing file is overwritten, and the text is written as UTF-8.
		Files.writeString(file.toPath(), text);
		return file;
	}

	/**
	 * Switches the workspace's automatic build.
	 */
	public static void setAutoBuilding(boolean on) throws Exception {
		// The description is read, changed and handed back, because the workspace only takes the
		// setting through setDescription.
		IWorkspaceDescription description = ResourcesPlugin.getWorkspace().getDescription();
		description.setAutoBuilding(on);
		ResourcesPlugin.getWorkspace().setDescription(description);
	}

	/**
	 * Copies stubs/install/{cygwin,mingw}/bin of the source tree into the install location.
	 */
	public static void installToolStandIns() throws Exception {
		// The install location's URL path is used directly as a file path.
		File install = new File(Platform.getInstallLocation().getURL().getPath());
		File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
		// Walks up from the working directory to the first ancestor that holds stubs/install, so
		// tests work from the repository root or from any subfolder. If no ancestor has it, dir
		// ends as null, new File(null, "stubs/install") is a relative path, and Files.walk then
		// throws.
		while (dir != null && !new File(dir, "stubs/install").isDirectory()) {
			dir = dir.getParentFile();
		}
		Path from = new File(dir, "stubs/install").toPath();
		// Files.walk returns the root first and each folder before its contents, so every target
		// folder exists before files are copied into it. try-with-resources closes the stream.
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				// Example: stubs/install/mingw/bin/gcc maps to mingw/bin/gcc under the install
				// folder. For the root itself, relativize gives an empty path, so to is the
				// install folder.
				Path to = install.toPath().resolve(from.relativize(file).toString());
				// createDirectories does not fail on a folder that already exists, so repeated
				// installs are fine.
				if (Files.isDirectory(file)) {
					Files.createDirectories(to);
				} else {
					// As cp -a does: the gcc stand-in is a link to Debian's gcc.
					Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES, LinkOption.NOFOLLOW_LINKS);
				}
			}
		}
	}
}
