/*
 * Turns a simulation project into an FMU archive through stages that one job runs in order. run
 * builds the project and reads the simulated component's inputs and outputs. It writes the shipped
 * FMI source and a generated variable table to a temporary folder, compiles them with the
 * project's C sources into a shared library through gcc, and zips modelDescription.xml and the
 * library into the target folder. modelDescription and variablesSource must list the variables in
 * the same order, inputs then outputs, because a value reference is an index into the generated C
 * array. findSources and resolveIncludePaths turn workspace resources into file system paths for
 * the compiler, and the temporary folder is removed whatever the outcome.
 */
package core.autosar30;

import com.calveria.ab.asim.Activator;
import com.geensoft.cdt.project.CDTProjectManager;

import core.common.TargetFiles;
import core.common.projectCreation.SimulationProjectCreationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.cdt.ui.newui.CDTPropertyManager;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;

import util.autosar30.ModelAnalysis;
import util.common.FileManagement;
import util.common.SystemUtil;

/**
 * Generates an FMU (FMI 2.0 for co-simulation) of the component that an AUTOSAR 3.x simulation
 * project simulates, as the file <code>&lt;component&gt;.fmu</code> of a folder: a zip archive
 * holding
 * <ul>
 * <li><code>modelDescription.xml</code>: the model named after the short name of the simulated
 * component, a new GUID, the co-simulation element and one Real variable per input (causality
 * input, start 0) and output (causality output) that {@link ModelAnalysis#findInputs(IProject)}
 * and {@link ModelAnalysis#findOutputs(IProject)} give, inputs first;</li>
 * <li><code>binaries/linux64/&lt;component&gt;.so</code> (<code>linux32</code> on a 32 bits
 * machine): the C files under <code>SWC_Sources</code>, the generated <code>ASim_Rte.c</code> and
 * the FMI entry points shipped with the plug-in (<code>fmu/ASim_Fmi2.c</code>), compiled by gcc
 * with the include paths of the project, in the build environment of the project.</li>
 * </ul>
 * The project is built first, so that its generated target code is up to date.
 */
public class GenerateFMU extends Job {

	/** The FMI entry points, shipped beside this class. */
	private static final String FMI_SOURCE = "ASim_Fmi2.c";

	/** The generated table of the FMU variables. */
	private static final String VARIABLES_SOURCE = "ASim_FmuVariables.c";

	private final IProject project;
	/**
	 * A file system path. The FMU is written there directly, and no workspace refresh follows.
	 */
	private final IPath directory;

	/**
	 * @param project the simulation project
	 * @param directory the folder (file system path) that receives the FMU
	 */
	public GenerateFMU(IProject project, IPath directory) {
		super("FMU generation of " + project.getName());
		this.project = project;
		this.directory = directory;
	}

	/**
	 * Builds the project, then compiles the library of the FMU and writes the FMU.
	 * @param monitor the progress monitor
	 * @return {@link Status#OK_STATUS} when the FMU is written, an error status otherwise
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Three units: build, compile and archive.
		monitor.beginTask(getName(), 3);
		File workFolder = null;
		try {
			// The build comes before anything is read, so ASim_Rte.c and the target folder hold
			// current code.
			project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, new SubProgressMonitor(monitor, 1));
			String component = FileManagement.getProperty(project, "SIMULATED_COMPONENT");
			// The last segment of the qualified name, e.g. /Pkg/Swc gives Swc; without the
			// property, the project name is used. This one name gives the .so, the .fmu and the
			// modelIdentifier.
			String modelName = component != null ? new Path(component).lastSegment() : project.getName();
			List<String> inputs = ModelAnalysis.eINSTANCE.findInputs(project);
			List<String> outputs = ModelAnalysis.eINSTANCE.findOutputs(project);
			// Inputs first, then outputs: the order of the value references used by
			// modelDescription.
			List<String> variables = new ArrayList<String>(inputs);
			variables.addAll(outputs);

			// A new temporary folder for each run, so the files of different runs never mix.
			workFolder = Files.createTempDirectory("asim-fmu").toFile();
			File fmiSource = new File(workFolder, FMI_SOURCE);
			// A missing resource throws IOException, which ends in an error status.
			Files.write(fmiSource.toPath(), readResource("fmu/" + FMI_SOURCE));
			File variablesSource = new File(workFolder, VARIABLES_SOURCE);
			Files.write(variablesSource.toPath(), variablesSource(modelName, variables).getBytes(StandardCharsets.UTF_8));
			File library = new File(workFolder, modelName + ".so");

			List<String> commandLine = new ArrayList<String>();
			// gcc -shared -fPIC, one -I per include path, -o library, then the component sources,
			// the FMI source and the variable table.
			commandLine.add("gcc");
			commandLine.add("-shared");
			commandLine.add("-fPIC");
			for (String includePath : resolveIncludePaths()) {
				commandLine.add("-I" + includePath);
			}
			commandLine.add("-o");
			commandLine.add(library.getPath());
			commandLine.addAll(findSources());
			commandLine.add(fmiSource.getPath());
			commandLine.add(variablesSource.getPath());
			SystemUtil.out.println(String.join(" ", commandLine));
			// gcc runs in the project folder, with the environment that getEnvVariable gives for
			// the project.
			Process process = DebugPlugin.exec(commandLine.toArray(new String[commandLine.size()]), project.getLocation().toFile(),
					CDTProjectManager.eINSTANCE.getEnvVariable(project));
			// Standard input is closed, so gcc never waits for input.
			process.getOutputStream().close();
			// Both streams are read to their end before waitFor; the error text comes first in
			// output.
			String output = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8)
					+ new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			SystemUtil.out.print(output);
			// A non-zero exit returns the compiler output in the status, and no FMU is written;
			// the finally block still removes the work folder.
			if (process.waitFor() != 0) {
				SystemUtil.err.println("The library of the FMU " + modelName + " could not be built.");
				return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "The library of the FMU " + modelName + " could not be built:\n" + output);
			}
			monitor.worked(1);

			// Taken from the JVM's architecture: amd64 contains 64 and gives linux64, while x86
			// gives linux32.
			String platform = "linux" + (System.getProperty("os.arch").contains("64") ? "64" : "32");
			// An existing FMU of the same name is overwritten.
			File fmu = directory.append(modelName + ".fmu").toFile();
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fmu));
			try {
				zip.putNextEntry(new ZipEntry("modelDescription.xml"));
				zip.write(modelDescription(modelName, inputs, outputs).getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
				// The library entry carries modelName, matching the modelIdentifier in
				// modelDescription.xml.
				zip.putNextEntry(new ZipEntry("binaries/" + platform + "/" + modelName + ".so"));
				zip.write(Files.readAllBytes(library.toPath()));
				zip.closeEntry();
			} finally {
				// Closed in finally, so the archive file is released even when a write fails.
				zip.close();
			}
			monitor.worked(1);
			SystemUtil.out.println("FMU written: " + fmu.getPath());
			return Status.OK_STATUS;
		} catch (CoreException e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "FMU generation of " + project.getName() + " failed: " + e.getMessage(), e);
		} catch (IOException e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "FMU generation of " + project.getName() + " failed: " + e.getMessage(), e);
		} catch (InterruptedException e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID, "FMU generation of " + project.getName() + " interrupted", e);
		} finally {
			if (workFolder != null) {
				// Only files lying directly in the work folder are deleted before the folder; run
				// writes nothing deeper.
				for (File file : workFolder.listFiles()) {
					file.delete();
				}
				workFolder.delete();
			}
			monitor.done();
		}
	}

	/**
	 * @param modelName the name of the model
	 * @param inputs the input names
	 * @param outputs the output names
	 * @return the content of <code>modelDescription.xml</code>; the value reference of a variable
	 *         is its index, inputs first
	 */
	private static String modelDescription(String modelName, List<String> inputs, List<String> outputs) {
		StringBuilder text = new StringBuilder();
		text.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		text.append("<fmiModelDescription fmiVersion=\"2.0\" modelName=\"").append(modelName).append("\" guid=\"{")
				.append(UUID.randomUUID()).append("}\" generationTool=\"ASim\" variableNamingConvention=\"flat\" numberOfEventIndicators=\"0\">\n");
		text.append("\t<CoSimulation modelIdentifier=\"").append(modelName).append("\" canHandleVariableCommunicationStepSize=\"true\"/>\n");
		text.append("\t<ModelVariables>\n");
		// One counter across both lists: 2 inputs and 1 output give 0 and 1 to the inputs and 2 to
		// the output.
		int valueReference = 0;
		for (String input : inputs) {
			text.append("\t\t<ScalarVariable name=\"").append(input).append("\" valueReference=\"").append(valueReference++)
					.append("\" causality=\"input\">\n\t\t\t<Real start=\"0\"/>\n\t\t</ScalarVariable>\n");
		}
		for (String output : outputs) {
			text.append("\t\t<ScalarVariable name=\"").append(output).append("\" valueReference=\"").append(valueReference++)
					.append("\" causality=\"output\">\n\t\t\t<Real/>\n\t\t</ScalarVariable>\n");
		}
		text.append("\t</ModelVariables>\n");
		text.append("\t<ModelStructure>\n");
		// The Outputs element is left out when there are no outputs.
		if (!outputs.isEmpty()) {
			text.append("\t\t<Outputs>\n");
			// The index of a variable in ModelVariables, from 1.
			for (int index = inputs.size() + 1; index <= inputs.size() + outputs.size(); index++) {
				text.append("\t\t\t<Unknown index=\"").append(index).append("\"/>\n");
			}
			text.append("\t\t</Outputs>\n");
		}
		text.append("\t</ModelStructure>\n");
		text.append("</fmiModelDescription>\n");
		return text.toString();
	}

	/**
	 * @param modelName the name of the model
	 * @param variables the variable names, by value reference
	 * @return the content of <code>ASim_FmuVariables.c</code>
	 */
	private static String variablesSource(String modelName, List<String> variables) {
		StringBuilder text = new StringBuilder();
		text.append("/* Generated by ASim: the variables of the FMU ").append(modelName).append(", by value reference. */\n");
		text.append("const char *const ASim_FmuVariables[] = {\n");
		for (String variable : variables) {
			text.append("\t\"").append(variable).append("\",\n");
		}
		// The array ends with a null entry that the count leaves out, so 3 names give a count of 3
		// and 4 entries.
		text.append("\t0\n};\n");
		text.append("const int ASim_FmuVariableCount = ").append(variables.size()).append(";\n");
		return text.toString();
	}

	/**
	 * @return the C files of the component (file system paths): those under
	 *         <code>SWC_Sources</code>, linked ones included, and the generated
	 *         <code>ASim_Rte.c</code>
	 * @throws CoreException when the folder cannot be visited
	 */
	private List<String> findSources() throws CoreException {
		final List<String> sources = new ArrayList<String>();
		IFolder swcSources = project.getFolder(SimulationProjectCreationManager.SWC_SOURCES_FOLDER);
		if (swcSources.exists()) {
			swcSources.accept(new IResourceVisitor() {
				public boolean visit(IResource resource) {
					// Only files whose extension is exactly "c" and that have a location are
					// taken. A linked file counts through its target's location.
					if (resource.getType() == IResource.FILE && "c".equals(resource.getFileExtension()) && resource.getLocation() != null) {
						sources.add(resource.getLocation().toOSString());
					}
					// Returning true descends into every subfolder.
					return true;
				}
			});
		}
		// ASim_Rte.c is always added, even when SWC_Sources is missing.
		sources.add(TargetFiles.getTargetFolder(project).getFile("ASim_Rte.c").getLocation().toOSString());
		return sources;
	}

	/**
	 * @return the include paths of the project as file system paths: a workspace path at its
	 *         location, any other path as a file system path (relative ones from the project)
	 */
	private List<String> resolveIncludePaths() {
		IWorkspaceRoot root = project.getWorkspace().getRoot();
		List<String> resolved = new ArrayList<String>();
		for (String includePath : CDTPropertyManager.getProjectDescription(project).getIncludePaths()) {
			// Each path is first tried as a workspace path, so /proj/inc becomes that folder's
			// location. Otherwise it is taken as a file system path, with relative ones joined to
			// the project location.
			IResource resource = root.findMember(new Path(includePath));
			if (resource != null && resource.getLocation() != null) {
				resolved.add(resource.getLocation().toOSString());
			} else {
				File file = new File(includePath);
				resolved.add(file.isAbsolute() ? file.getPath() : new File(project.getLocation().toFile(), includePath).getPath());
			}
		}
		return resolved;
	}

	/**
	 * @param name a resource path relative to this class's package
	 * @return the content of the resource shipped with the plug-in
	 * @throws IOException when the resource cannot be read
	 */
	private static byte[] readResource(String name) throws IOException {
		// The name is relative to GenerateFMU's package, e.g. fmu/ASim_Fmi2.c.
		InputStream in = GenerateFMU.class.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("Missing resource " + name);
		}
		try {
			return in.readAllBytes();
		} finally {
			// The stream is closed whether or not the read succeeds.
			in.close();
		}
	}
}
