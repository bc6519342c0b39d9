package core.autosar30.projectCreation;

import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.components.PPortPrototype;
import autosar3x.swcomponent.components.PortPrototype;
import autosar3x.swcomponent.components.RPortPrototype;
import autosar3x.swcomponent.composition.CompositionType;
import autosar3x.swcomponent.portinterface.DataElementPrototype;
import autosar3x.swcomponent.portinterface.PortInterface;
import autosar3x.swcomponent.portinterface.SenderReceiverInterface;
import autosar3x.util.Autosar3xReleaseDescriptor;

import com.calveria.ab.asim.ui.Activator;

import core.autosar30.configuration.model.CompositionGenerator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.artop.aal.workspace.natures.AutosarNature;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.artop.ecl.emf.workspace.loading.ModelLoadManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

import util.autosar30.ModelAnalysis;
import util.common.FileManagement;
import util.common.ProjectManagement;

/**
 * Creates an ASim scenario project for a component of an AUTOSAR 3.x source project: a project of
 * the AUTOSAR nature (release 3.x) and of the scenario nature, that references the source
 * project, names the component in its <code>ASim.properties</code> (SIMULATED_COMPONENT,
 * COMPILER_ID) and holds the C scenario API of the component (see
 * {@link #generateScenarioAPI(IProject, CompositionType, IProgressMonitor)}).
 */
public class ScenarioProjectCreationManager extends WorkspaceJob {

	/** The nature of scenario projects. */
	private static final String SCENARIO_NATURE_ID = "com.calveria.ab.asim.asimScenarioNature";

	/** The temporary model file that {@link CompositionGenerator} writes. */
	private static final String COMPOSITION_FILE_NAME = "ASim_Composition.arxml";

	/** The header of the scenario API, at the root of the scenario project. */
	private static final String API_HEADER_NAME = "ASim_ScenarioAPI.h";

	/** The source of the scenario API, at the root of the scenario project. */
	private static final String API_SOURCE_NAME = "ASim_ScenarioAPI.c";

	private final String projectName;
	private final IPath location;
	private final String componentName;
	private final String[] sourceProjectNames;
	private final String toolChainId;

	/**
	 * @param projectName the name of the scenario project
	 * @param location the folder the project folder is made in; the workspace location (or an
	 *            empty path) gives the default location
	 * @param componentName the fully qualified name of the component the scenarios are written for
	 * @param sourceProjectNames the AUTOSAR projects the scenario project references
	 * @param toolChainId the tool chain id, <code>"CygwinToolchain"</code> or
	 *            <code>"MinGWToolchain"</code>
	 */
	public ScenarioProjectCreationManager(String projectName, IPath location, String componentName,
			String[] sourceProjectNames, String toolChainId) {
		super("Create ASim Scenario Project \"" + projectName + "\"");
		this.projectName = projectName;
		this.location = location;
		this.componentName = componentName;
		this.sourceProjectNames = sourceProjectNames;
		this.toolChainId = toolChainId;
	}

	/**
	 * Creates the scenario project and its scenario API. An application (or sensor/actuator)
	 * component is first wrapped in a temporary composition, deleted once the API is written.
	 * @param monitor the progress monitor
	 * @return {@link Status#OK_STATUS}, or an error status naming what failed
	 */
	@Override
	public IStatus runInWorkspace(IProgressMonitor monitor) {
		SubMonitor subMonitor = SubMonitor.convert(monitor, getName(), 5);
		try {
			IProject project = ProjectManagement.eINSTANCE.createProject(projectName, location, sourceProjectNames,
					new String[] { AutosarNature.ID, SCENARIO_NATURE_ID }, new String[0], subMonitor.split(2));
			AutosarPreferenceUtil.setAutosarRelease(project, Autosar3xReleaseDescriptor.INSTANCE);
			FileManagement.setProperty(project, "SIMULATED_COMPONENT", componentName);
			FileManagement.setProperty(project, "COMPILER_ID", toolChainId);

			ModelLoadManager.INSTANCE.loadProject(project, true, false, subMonitor.split(1));
			CompositionType compositionType = ModelAnalysis.eINSTANCE.findComposition(project, componentName);
			AtomicSoftwareComponentType component = ModelAnalysis.eINSTANCE.findApplicationSoftwareComponent(project, componentName);
			if (component == null) {
				component = ModelAnalysis.eINSTANCE.findSensorActuatorSoftwareComponentType(project, componentName);
			}
			if (component != null) {
				CompositionGenerator compositionGenerator = new CompositionGenerator(project, component);
				IStatus status = compositionGenerator.generate(subMonitor.split(1));
				if (!status.isOK()) {
					return status;
				}
				compositionType = compositionGenerator.getCompositionType();
			}

			IStatus status = generateScenarioAPI(project, compositionType, subMonitor.split(1));
			IFile compositionFile = project.getFile(COMPOSITION_FILE_NAME);
			if (compositionFile.exists()) {
				compositionFile.delete(true, null);
			}
			return status;
		} catch (CoreException e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Creation of the scenario project " + projectName + " failed: " + e.getMessage(), e);
		} catch (IOException e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Creation of the scenario API of " + projectName + " failed: " + e.getMessage(), e);
		} finally {
			if (monitor != null) {
				monitor.done();
			}
		}
	}

	/**
	 * Writes the C scenario API of a scenario project: <code>ASim_ScenarioAPI.h</code> and
	 * <code>ASim_ScenarioAPI.c</code> at its root, replacing them. The inputs are
	 * <code>port_dataElement</code> for each data element of the sender-receiver interface of each
	 * require port of the composition, the outputs the same for its provide ports (the names ISN
	 * scenarios use). Without composition (a SW-component-to-ECU mapping or an ECU configuration
	 * is simulated), they are the inputs and outputs of the project's simulated component.
	 * <p>
	 * The API gives each ISN command as a C function: <code>ASim_set_&lt;input&gt;(value)</code>,
	 * <code>ASim_check_&lt;output&gt;(value)</code> (a macro that adds the scenario file and line),
	 * <code>ASim_runto(time)</code>, <code>ASim_runduring(duration)</code>,
	 * <code>ASim_pause(duration)</code>, <code>ASim_terminate()</code>,
	 * <code>ASim_printLog(text)</code>, <code>ASim_printConsole(text)</code>; values and times are
	 * <code>double</code>. Each calls the run-time function of the simulation that the header
	 * declares: <code>ASimRT_Set(data, value)</code>,
	 * <code>ASimRT_Check(data, value, scenario, line)</code>, <code>ASimRT_RunTo(time)</code>,
	 * <code>ASimRT_RunDuring(duration)</code>, <code>ASimRT_Pause(duration)</code>,
	 * <code>ASimRT_Terminate()</code>, <code>ASimRT_PrintLog(text)</code>,
	 * <code>ASimRT_PrintConsole(text)</code>. A C scenario <code>name.c</code> defines
	 * <code>void ASim_Scenario_name(void)</code>, which the simulation runs.
	 * @param project the scenario project
	 * @param compositionType the composition simulated, or <code>null</code>
	 * @param monitor the progress monitor, may be <code>null</code>
	 * @return {@link Status#OK_STATUS}, or an error status when the project cannot be refreshed
	 * @throws IOException when a file cannot be written
	 */
	public static IStatus generateScenarioAPI(IProject project, CompositionType compositionType, IProgressMonitor monitor) throws IOException {
		SubMonitor subMonitor = SubMonitor.convert(monitor, "Generate the scenario API of " + project.getName(), 2);
		List<String> inputs = new ArrayList<String>();
		List<String> outputs = new ArrayList<String>();
		String componentName;
		if (compositionType != null) {
			componentName = ModelAnalysis.eINSTANCE.getFullyQualifiedName(compositionType);
			for (PortPrototype port : compositionType.getPorts()) {
				if (port instanceof RPortPrototype) {
					addDataNames(inputs, port, ((RPortPrototype) port).getRequiredInterface());
				} else if (port instanceof PPortPrototype) {
					addDataNames(outputs, port, ((PPortPrototype) port).getProvidedInterface());
				}
			}
		} else {
			componentName = FileManagement.getProperty(project, "SIMULATED_COMPONENT");
			inputs = ModelAnalysis.eINSTANCE.findInputs(project);
			outputs = ModelAnalysis.eINSTANCE.findOutputs(project);
		}

		IPath location = project.getLocation();
		Files.write(location.append(API_HEADER_NAME).toFile().toPath(),
				apiHeader(componentName, inputs, outputs).getBytes(StandardCharsets.UTF_8));
		Files.write(location.append(API_SOURCE_NAME).toFile().toPath(),
				apiSource(componentName, inputs, outputs).getBytes(StandardCharsets.UTF_8));
		subMonitor.worked(1);
		try {
			project.refreshLocal(IResource.DEPTH_ONE, subMonitor.split(1));
		} catch (CoreException e) {
			return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
					"Refresh of " + project.getName() + " failed: " + e.getMessage(), e);
		}
		return Status.OK_STATUS;
	}

	/**
	 * Adds <code>port_dataElement</code> for each data element of a sender-receiver interface,
	 * each name once.
	 */
	private static void addDataNames(List<String> names, PortPrototype port, PortInterface portInterface) {
		if (portInterface instanceof SenderReceiverInterface) {
			for (DataElementPrototype dataElement : ((SenderReceiverInterface) portInterface).getDataElements()) {
				String name = port.getShortName() + "_" + dataElement.getShortName();
				if (!names.contains(name)) {
					names.add(name);
				}
			}
		}
	}

	/**
	 * @return the header of the scenario API
	 */
	private static String apiHeader(String componentName, List<String> inputs, List<String> outputs) {
		StringBuilder text = new StringBuilder();
		text.append("/*\n");
		text.append(" * ASim scenario API of the component ").append(componentName).append(".\n");
		text.append(" * Generated by ASim (Update Scenario API writes it again): do not edit.\n");
		text.append(" * A C scenario name.c includes this header, defines void ASim_Scenario_name(void)\n");
		text.append(" * and calls the ISN commands as functions; values and times are doubles.\n");
		text.append(" * The simulation running the scenarios provides the ASimRT_ functions.\n");
		text.append(" */\n");
		text.append("#ifndef ASIM_SCENARIO_API_H\n");
		text.append("#define ASIM_SCENARIO_API_H\n\n");
		text.append("/* Run-time of the simulation */\n");
		text.append("extern void ASimRT_Set(const char *data, double value);\n");
		text.append("extern void ASimRT_Check(const char *data, double value, const char *scenario, int line);\n");
		text.append("extern void ASimRT_RunTo(double time);\n");
		text.append("extern void ASimRT_RunDuring(double duration);\n");
		text.append("extern void ASimRT_Pause(double duration);\n");
		text.append("extern void ASimRT_Terminate(void);\n");
		text.append("extern void ASimRT_PrintLog(const char *text);\n");
		text.append("extern void ASimRT_PrintConsole(const char *text);\n\n");
		text.append("/* runto <time> */\n");
		text.append("void ASim_runto(double time);\n");
		text.append("/* runduring <duration> */\n");
		text.append("void ASim_runduring(double duration);\n");
		text.append("/* pause <duration> */\n");
		text.append("void ASim_pause(double duration);\n");
		text.append("/* terminate */\n");
		text.append("void ASim_terminate(void);\n");
		text.append("/* printLog <text> */\n");
		text.append("void ASim_printLog(const char *text);\n");
		text.append("/* printConsole <text> */\n");
		text.append("void ASim_printConsole(const char *text);\n\n");
		text.append("/* set <input> <value> */\n");
		for (String input : inputs) {
			text.append("void ASim_set_").append(input).append("(double value);\n");
		}
		text.append("\n/* check <output> <value> */\n");
		for (String output : outputs) {
			text.append("void ASim_check_").append(output).append("_at(double value, const char *scenario, int line);\n");
			text.append("#define ASim_check_").append(output).append("(value) ASim_check_").append(output)
					.append("_at((value), __FILE__, __LINE__)\n");
		}
		text.append("\n#endif /* ASIM_SCENARIO_API_H */\n");
		return text.toString();
	}

	/**
	 * @return the source of the scenario API
	 */
	private static String apiSource(String componentName, List<String> inputs, List<String> outputs) {
		StringBuilder text = new StringBuilder();
		text.append("/*\n");
		text.append(" * ASim scenario API of the component ").append(componentName).append(".\n");
		text.append(" * Generated by ASim (Update Scenario API writes it again): do not edit.\n");
		text.append(" */\n");
		text.append("#include \"").append(API_HEADER_NAME).append("\"\n\n");
		text.append("void ASim_runto(double time)\n{\n\tASimRT_RunTo(time);\n}\n\n");
		text.append("void ASim_runduring(double duration)\n{\n\tASimRT_RunDuring(duration);\n}\n\n");
		text.append("void ASim_pause(double duration)\n{\n\tASimRT_Pause(duration);\n}\n\n");
		text.append("void ASim_terminate(void)\n{\n\tASimRT_Terminate();\n}\n\n");
		text.append("void ASim_printLog(const char *text)\n{\n\tASimRT_PrintLog(text);\n}\n\n");
		text.append("void ASim_printConsole(const char *text)\n{\n\tASimRT_PrintConsole(text);\n}\n");
		for (String input : inputs) {
			text.append("\nvoid ASim_set_").append(input).append("(double value)\n{\n");
			text.append("\tASimRT_Set(\"").append(input).append("\", value);\n}\n");
		}
		for (String output : outputs) {
			text.append("\nvoid ASim_check_").append(output).append("_at(double value, const char *scenario, int line)\n{\n");
			text.append("\tASimRT_Check(\"").append(output).append("\", value, scenario, line);\n}\n");
		}
		return text.toString();
	}
}
