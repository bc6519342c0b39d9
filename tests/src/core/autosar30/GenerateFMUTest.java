/*
 * Runs the GenerateFMU job for the EngineCtrl simulation project into a temporary folder, waits
 * for it, and opens EngineCtrl.fmu as a zip. The model description is checked for FMI 2.0, the
 * model name, and an input and an output variable. The shared library for 32- or 64-bit Linux is
 * extracted. A C harness is compiled with gcc against libdl; it loads the library and prints the
 * output after one step.
 */
package core.autosar30;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.junit.jupiter.api.Test;

import core.common.SimulationProjects;

/**
 * FMU Component behind the licence (the job FMUGenerationAction schedules): GenerateFMU writes, for the
 * simulation project of EngineCtrl, EngineCtrl.fmu holding a model description with the
 * component's input and output and the shared library built with gcc, which loads and, once its
 * input is set, moves its output in a step.
 */
public class GenerateFMUTest {

	@Test
	public void writesTheFmuOfTheSimulatedComponent() throws Exception {
		IProject source = SimulationProjects.createSourceProject("FmuSrc");
		IProject simulation = SimulationProjects.createSimulationProject("FmuSim", source);
		File folder = Files.createTempDirectory("fmu").toFile();

		GenerateFMU job = new GenerateFMU(simulation, new Path(folder.getPath()));
		job.schedule();
		job.join();
		// The job's message becomes the assertion text, so a failed generation shows its reason.
		assertEquals(IStatus.OK, job.getResult().getSeverity(), job.getResult().getMessage());

		try (ZipFile fmu = new ZipFile(new File(folder, "EngineCtrl.fmu"))) {
			ZipEntry description = fmu.getEntry("modelDescription.xml");
			assertNotNull(description);
			String xml = new String(fmu.getInputStream(description).readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(xml.contains("fmiVersion=\"2.0\"") && xml.contains("modelName=\"EngineCtrl\""), xml);
			// The (?s) flag lets .* cross line breaks. The order in the pattern requires the
			// SpeedIn_Speed input declaration to come before the TorqueOut_Torque output.
			assertTrue(xml.matches("(?s).*name=\"SpeedIn_Speed\"[^>]*causality=\"input\".*name=\"TorqueOut_Torque\"[^>]*causality=\"output\".*"), xml);
			ZipEntry library = fmu.stream().filter(e -> e.getName().matches("binaries/linux(64|32)/EngineCtrl\\.so")).findFirst().orElse(null);
			assertNotNull(library);
			File so = new File(folder, "EngineCtrl.so");
			Files.copy(fmu.getInputStream(library), so.toPath());
			// The library loads, and a step after the speed is set to 5 gives a torque of 10.
			File harness = new File(folder, "fmu_step");
			assertEquals(0, new ProcessBuilder("gcc", "-o", harness.getPath(), SimulationProjects.data("fmu/fmu_step.c").getPath(), "-ldl")
					.inheritIO().start().waitFor());
			Process step = new ProcessBuilder(harness.getPath(), so.getPath()).start();
			// The harness prints one number, and trimming drops its line ending before it is
			// compared with 10.
			assertEquals("10", new String(step.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
			assertEquals(0, step.waitFor());
		}
		simulation.delete(true, null);
		source.delete(true, null);
	}
}
