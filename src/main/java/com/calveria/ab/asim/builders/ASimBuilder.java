/*
 * Turns the AUTOSAR model of a simulation project into C target code, rebuilt from the model at
 * each build with no state kept between builds. build asks findComponents for the atomic
 * components; findComponents picks the 2.1 or 3.x reader from the project's release. Both readers
 * resolve the simulated element, walk the internal behaviors of its implementations and merge
 * ports and runnables into a map keyed by name through getComponent. componentHeader then runs
 * once per component and rteSource once over all of them, while typeHeader is fixed text, and
 * TargetFiles writes the results.
 */
package com.calveria.ab.asim.builders;

import autosar21.util.Autosar21ReleaseDescriptor;

import autosar3x.util.Autosar3xReleaseDescriptor;

import core.common.TargetFiles;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.ecore.EObject;

import util.common.FileManagement;

/**
 * The ASim target builder (<code>com.calveria.ab.asim.asimBuilder</code>): generates, from the
 * AUTOSAR model, the target code of the component that a simulation project simulates (its
 * <code>SIMULATED_COMPONENT</code>: a composition, an atomic component type, a SW-component-to-ECU
 * mapping or, when the model has no such element, every implemented component), into the folder
 * {@link TargetFiles#TARGET_FOLDER}:
 * <ul>
 * <li><code>Rte_Type.h</code>: the platform types;</li>
 * <li><code>Rte_&lt;component&gt;.h</code> for each atomic component: the runnables and the Rte
 * calls of its ports, <code>Rte_Read_/Rte_Receive_&lt;port&gt;_&lt;data&gt;(&amp;v)</code> and
 * <code>Rte_IRead_&lt;runnable&gt;_&lt;port&gt;_&lt;data&gt;()</code> for require ports,
 * <code>Rte_Write_/Rte_Send_&lt;port&gt;_&lt;data&gt;(v)</code> and
 * <code>Rte_IWrite_&lt;runnable&gt;_&lt;port&gt;_&lt;data&gt;(v)</code> for provide ports, each
 * on the buffer <code>ASim_Data_&lt;port&gt;_&lt;data&gt;</code>;</li>
 * <li><code>ASim_Rte.c</code>: the buffers, the table of the data (named
 * <code>&lt;port&gt;_&lt;data&gt;</code>, as scenarios name them) and the table of the runnables,
 * which the run-time calls; a runnable whose name ends with "Init" runs once when a serie
 * starts, the others at each simulation step.</li>
 * </ul>
 * A clean removes these files.
 */
public class ASimBuilder extends IncrementalProjectBuilder {

	/** The id of this builder. */
	public static final String BUILDER_ID = "com.calveria.ab.asim.asimBuilder";

	/**
	 * An atomic component as the target code needs it.
	 */
	static class TargetComponent {
		/** The short name of the component type. */
		String name;
		/** The data of the require ports, <code>port_data</code>. */
		Set<String> inputs = new LinkedHashSet<String>();
		/** The data of the provide ports, <code>port_data</code>. */
		Set<String> outputs = new LinkedHashSet<String>();
		/** The short names of the runnables. */
		Set<String> runnables = new LinkedHashSet<String>();
	}

	/**
	 * Generates the target code at every build kind, as the model may have changed in another
	 * project.
	 */
	@SuppressWarnings("rawtypes")
	@Override
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {
		IProject project = getProject();
		monitor.beginTask("Generation of the target of " + project.getName(), 1);
		// The list may be empty, for instance when the release is neither 2.1 nor 3.x; then no
		// component header is written, but Rte_Type.h and ASim_Rte.c still are, the latter with
		// empty tables and counts of 0.
		List<TargetComponent> components = findComponents(project);
		for (TargetComponent component : components) {
			// Each component's header is named from its short name, e.g. SwcA gives Rte_SwcA.h,
			// the header that the C skeletons of its runnables include.
			TargetFiles.write(TargetFiles.getTargetFolder(project).getFile("Rte_" + component.name + ".h"), componentHeader(component), monitor);
		}
		TargetFiles.write(TargetFiles.getTargetFolder(project).getFile("Rte_Type.h"), typeHeader(), monitor);
		TargetFiles.write(TargetFiles.getTargetFolder(project).getFile("ASim_Rte.c"), rteSource(components), monitor);
		TargetFiles.addIncludePath(project);
		monitor.done();
		// Returning null asks for no deltas of other projects; none are needed because every build
		// kind regenerates everything.
		return null;
	}

	/**
	 * Removes the generated target code.
	 */
	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		// The false flag keeps the run-time, the wrapper and the C scenario files, which the
		// wrapper builder's clean removes by passing true.
		TargetFiles.clean(getProject(), false, monitor);
	}

	/**
	 * @param project a simulation project
	 * @return the atomic components of its simulated component, read from the model of the
	 *         release of the project
	 */
	private List<TargetComponent> findComponents(IProject project) {
		AutosarReleaseDescriptor release = AutosarPreferenceUtil.getAutosarRelease(project);
		// The same name is given to the composition and mapping lookups and compared with the
		// fully qualified name of each atomic type.
		String componentName = FileManagement.getProperty(project, "SIMULATED_COMPONENT");
		// Keyed by short name, the LinkedHashMap keeps components in the order they are first met
		// and lets getComponent merge the behaviors of one component type.
		Map<String, TargetComponent> components = new LinkedHashMap<String, TargetComponent>();
		if (Autosar21ReleaseDescriptor.INSTANCE.equals(release)) {
			findComponents21(project, componentName, components);
		} else if (Autosar3xReleaseDescriptor.INSTANCE.equals(release)) {
			findComponents30(project, componentName, components);
		}
		return new ArrayList<TargetComponent>(components.values());
	}

	/**
	 * Reads an AUTOSAR 2.1 model. The simulated element is looked up first as a composition, then
	 * as a SW-component-to-ECU mapping, then as an atomic type.
	 */
	private void findComponents21(IProject project, String componentName, Map<String, TargetComponent> components) {
		util.autosar21.ModelAnalysis analysis = util.autosar21.ModelAnalysis.eINSTANCE;
		autosar21.genericstructure.infrastructure.identifiable.Identifiable element = analysis.findComposition(project, componentName);
		if (element == null) {
			element = analysis.findSwCompToEcuMapping(project, componentName);
		}
		if (element == null) {
			for (autosar21.swcomponent.components.AtomicSoftwareComponentType type : analysis.findAtomicSoftwareComponentTypes(project)) {
				// There is no break, so if several atomic types match the name, the last one in
				// the lookup's order is kept.
				if (analysis.getFullyQualifiedName(type).equals(componentName)) {
					element = type;
				}
			}
		}
		// A found element limits the implementations to those of its composition type; a name that
		// none of the three lookups knows takes every implementation in the project.
		List<autosar21.swcomponent.implementation.Implementation> implementations = element != null
				? analysis.getImplementationListForCompositionType(project, element) : analysis.findImplementations(project);
		for (autosar21.swcomponent.implementation.Implementation implementation : implementations) {
			autosar21.swcomponent.internalbehavior.InternalBehavior behavior = implementation.getBehavior();
			// An implementation without a behavior, or a behavior without a component, gives
			// nothing to generate.
			if (behavior == null || behavior.getComponent() == null) {
				continue;
			}
			// Keying by the component's short name merges several implementations of one type into
			// one TargetComponent, whose sets drop repeated ports and runnables.
			TargetComponent component = getComponent(components, behavior.getComponent().getShortName());
			// Only direct children of the component type are scanned, and a port counts only when
			// its interface is sender-receiver, so other ports give no Rte call.
			for (EObject port : behavior.getComponent().eContents()) {
				if (port instanceof autosar21.swcomponent.components.RPortPrototype
						&& ((autosar21.swcomponent.components.RPortPrototype) port).getRequiredInterface() instanceof autosar21.swcomponent.portinterface.SenderReceiverInterface) {
					autosar21.swcomponent.components.RPortPrototype rPort = (autosar21.swcomponent.components.RPortPrototype) port;
					for (autosar21.swcomponent.portinterface.DataElementPrototype data : ((autosar21.swcomponent.portinterface.SenderReceiverInterface) rPort.getRequiredInterface()).getDataElements()) {
						// Each data element becomes port_data, e.g. port Speed with element Value
						// gives Speed_Value, the suffix of the Rte macros and of the ASim_Data_
						// buffer.
						component.inputs.add(rPort.getShortName() + "_" + data.getShortName());
					}
				} else if (port instanceof autosar21.swcomponent.components.PPortPrototype
						&& ((autosar21.swcomponent.components.PPortPrototype) port).getProvidedInterface() instanceof autosar21.swcomponent.portinterface.SenderReceiverInterface) {
					autosar21.swcomponent.components.PPortPrototype pPort = (autosar21.swcomponent.components.PPortPrototype) port;
					for (autosar21.swcomponent.portinterface.DataElementPrototype data : ((autosar21.swcomponent.portinterface.SenderReceiverInterface) pPort.getProvidedInterface()).getDataElements()) {
						component.outputs.add(pPort.getShortName() + "_" + data.getShortName());
					}
				}
			}
			// Every runnable of the behavior is listed, whether or not the C code defines it;
			// rteSource declares each one weak.
			for (autosar21.swcomponent.internalbehavior.RunnableEntity runnable : behavior.getRunnables()) {
				component.runnables.add(runnable.getShortName());
			}
		}
	}

	/**
	 * Does the same reading for an AUTOSAR 3.x model, where the mapping lookup is
	 * findSwcToEcuMapping.
	 */
	private void findComponents30(IProject project, String componentName, Map<String, TargetComponent> components) {
		util.autosar30.ModelAnalysis analysis = util.autosar30.ModelAnalysis.eINSTANCE;
		autosar3x.genericstructure.infrastructure.identifiable.Identifiable element = analysis.findComposition(project, componentName);
		if (element == null) {
			element = analysis.findSwcToEcuMapping(project, componentName);
		}
		if (element == null) {
			for (autosar3x.swcomponent.components.AtomicSoftwareComponentType type : analysis.findAtomicSoftwareComponentTypes(project)) {
				if (analysis.getFullyQualifiedName(type).equals(componentName)) {
					element = type;
				}
			}
		}
		// Behaviors are gathered first, because the whole-project list holds implementations of
		// every kind and only SwcImplementation has a behavior here.
		List<autosar3x.swcomponent.swcinternalbehavior.InternalBehavior> behaviors = new ArrayList<autosar3x.swcomponent.swcinternalbehavior.InternalBehavior>();
		if (element != null) {
			for (autosar3x.swcomponent.swcimplementation.SwcImplementation implementation : analysis.getImplementationListForCompositionType(project, element)) {
				behaviors.add(implementation.getBehavior());
			}
		} else {
			for (autosar3x.commonstructure.implementation.Implementation implementation : analysis.findImplementations(project)) {
				if (implementation instanceof autosar3x.swcomponent.swcimplementation.SwcImplementation) {
					behaviors.add(((autosar3x.swcomponent.swcimplementation.SwcImplementation) implementation).getBehavior());
				}
			}
		}
		for (autosar3x.swcomponent.swcinternalbehavior.InternalBehavior behavior : behaviors) {
			if (behavior == null || behavior.getComponent() == null) {
				continue;
			}
			TargetComponent component = getComponent(components, behavior.getComponent().getShortName());
			for (EObject port : behavior.getComponent().eContents()) {
				if (port instanceof autosar3x.swcomponent.components.RPortPrototype
						&& ((autosar3x.swcomponent.components.RPortPrototype) port).getRequiredInterface() instanceof autosar3x.swcomponent.portinterface.SenderReceiverInterface) {
					autosar3x.swcomponent.components.RPortPrototype rPort = (autosar3x.swcomponent.components.RPortPrototype) port;
					for (autosar3x.swcomponent.portinterface.DataElementPrototype data : ((autosar3x.swcomponent.portinterface.SenderReceiverInterface) rPort.getRequiredInterface()).getDataElements()) {
						component.inputs.add(rPort.getShortName() + "_" + data.getShortName());
					}
				} else if (port instanceof autosar3x.swcomponent.components.PPortPrototype
						&& ((autosar3x.swcomponent.components.PPortPrototype) port).getProvidedInterface() instanceof autosar3x.swcomponent.portinterface.SenderReceiverInterface) {
					autosar3x.swcomponent.components.PPortPrototype pPort = (autosar3x.swcomponent.components.PPortPrototype) port;
					for (autosar3x.swcomponent.portinterface.DataElementPrototype data : ((autosar3x.swcomponent.portinterface.SenderReceiverInterface) pPort.getProvidedInterface()).getDataElements()) {
						component.outputs.add(pPort.getShortName() + "_" + data.getShortName());
					}
				}
			}
			for (autosar3x.swcomponent.swcinternalbehavior.RunnableEntity runnable : behavior.getRunnables()) {
				component.runnables.add(runnable.getShortName());
			}
		}
	}

	/**
	 * Returns the TargetComponent with that short name, creating and registering an empty one on
	 * first use, so later behaviors of the same component add to it.
	 */
	private static TargetComponent getComponent(Map<String, TargetComponent> components, String name) {
		TargetComponent component = components.get(name);
		if (component == null) {
			component = new TargetComponent();
			component.name = name;
			components.put(name, component);
		}
		return component;
	}

	/**
	 * @return the content of <code>Rte_Type.h</code>
	 */
	private static String typeHeader() {
		StringBuilder text = new StringBuilder();
		text.append("/* Generated by ASim: the types of the target code. */\n");
		text.append("#ifndef RTE_TYPE_H\n#define RTE_TYPE_H\n\n");
		// ASim_Runtime.h comes first because ASim_RteOk below takes an ASim_DataType, which the
		// generated code does not define.
		text.append("#include \"ASim_Runtime.h\"\n\n");
		text.append("typedef unsigned char boolean;\n");
		text.append("typedef unsigned char uint8;\ntypedef unsigned short uint16;\ntypedef unsigned int uint32;\n");
		text.append("typedef signed char sint8;\ntypedef signed short sint16;\ntypedef signed int sint32;\n");
		text.append("typedef float float32;\ntypedef double float64;\n");
		text.append("typedef uint8 Std_ReturnType;\n\n");
		// TRUE and FALSE are defined only when nothing included earlier has defined them.
		text.append("#ifndef TRUE\n#define TRUE 1\n#endif\n#ifndef FALSE\n#define FALSE 0\n#endif\n");
		text.append("#define E_OK ((Std_ReturnType) 0)\n#define E_NOT_OK ((Std_ReturnType) 1)\n");
		text.append("#define RTE_E_OK ((Std_ReturnType) 0)\n\n");
		text.append("/* The result of an Rte call, once its data is copied. */\n");
		// The Rte macros pass an assignment as the argument, so the copy happens when the argument
		// is evaluated and the call yields RTE_E_OK; the cast to void only marks the parameter as
		// used.
		text.append("static inline Std_ReturnType ASim_RteOk(ASim_DataType copied)\n{\n\t(void) copied;\n\treturn RTE_E_OK;\n}\n\n");
		text.append("#endif\n");
		return text.toString();
	}

	/**
	 * @param component an atomic component
	 * @return the content of its <code>Rte_&lt;component&gt;.h</code>
	 */
	private static String componentHeader(TargetComponent component) {
		StringBuilder text = new StringBuilder();
		// The include guard is built from the upper-cased short name, e.g. SwcA gives RTE_SWCA_H.
		String guard = "RTE_" + component.name.toUpperCase() + "_H";
		text.append("/* Generated by ASim: the Rte of the component ").append(component.name).append(". */\n");
		text.append("#ifndef ").append(guard).append("\n#define ").append(guard).append("\n\n");
		text.append("#include \"Rte_Type.h\"\n\n");
		text.append("/* Runnables */\n");
		for (String runnable : component.runnables) {
			text.append("void ").append(runnable).append("(void);\n");
		}
		text.append("\n/* Data buffers */\n");
		// Inputs and outputs are only declared extern here; ASim_Rte.c defines each buffer once
		// for all components.
		for (String data : component.inputs) {
			text.append("extern ASim_DataType ASim_Data_").append(data).append(";\n");
		}
		for (String data : component.outputs) {
			text.append("extern ASim_DataType ASim_Data_").append(data).append(";\n");
		}
		text.append("\n/* Require ports */\n");
		for (String data : component.inputs) {
			// Rte_Read and Rte_Receive store the buffer through the pointer, e.g.
			// Rte_Read_Speed_Value(&v) expands to ASim_RteOk(*(&v) = ASim_Data_Speed_Value).
			text.append("#define Rte_Read_").append(data).append("(data) ASim_RteOk(*(data) = ASim_Data_").append(data).append(")\n");
			text.append("#define Rte_Receive_").append(data).append("(data) ASim_RteOk(*(data) = ASim_Data_").append(data).append(")\n");
			// There is one implicit-read macro per runnable and input, so 3 runnables and 2 inputs
			// give 6 Rte_IRead macros, each simply the buffer's value.
			for (String runnable : component.runnables) {
				text.append("#define Rte_IRead_").append(runnable).append("_").append(data).append("() (ASim_Data_").append(data).append(")\n");
			}
		}
		text.append("\n/* Provide ports */\n");
		for (String data : component.outputs) {
			// Rte_Write and Rte_Send take the value itself and assign it to the buffer, then
			// return RTE_E_OK through ASim_RteOk.
			text.append("#define Rte_Write_").append(data).append("(data) ASim_RteOk(ASim_Data_").append(data).append(" = (data))\n");
			text.append("#define Rte_Send_").append(data).append("(data) ASim_RteOk(ASim_Data_").append(data).append(" = (data))\n");
			for (String runnable : component.runnables) {
				text.append("#define Rte_IWrite_").append(runnable).append("_").append(data).append("(data) ((void) (ASim_Data_").append(data).append(" = (data)))\n");
			}
		}
		text.append("\n#endif\n");
		return text.toString();
	}

	/**
	 * @param components the atomic components
	 * @return the content of <code>ASim_Rte.c</code>
	 */
	private static String rteSource(List<TargetComponent> components) {
		// Maps each datum name to whether some component reads it; the insertion order fixes the
		// order of both the buffers and the table.
		Map<String, Boolean> data = new LinkedHashMap<String, Boolean>();
		Set<String> runnables = new LinkedHashSet<String>();
		for (TargetComponent component : components) {
			for (String input : component.inputs) {
				// An input always sets TRUE, even over an output recorded earlier, and a put on an
				// existing key keeps that key's place.
				data.put(input, Boolean.TRUE);
			}
			for (String output : component.outputs) {
				// An output is added only when absent, so it never clears TRUE; e.g. one
				// component's output Speed_Value and another's input Speed_Value give one buffer
				// flagged 1.
				if (!data.containsKey(output)) {
					data.put(output, Boolean.FALSE);
				}
			}
			runnables.addAll(component.runnables);
		}
		StringBuilder text = new StringBuilder();
		text.append("/* Generated by ASim: the data and the runnables of the simulated component. */\n");
		text.append("#include \"ASim_Runtime.h\"\n\n");
		for (String name : data.keySet()) {
			text.append("ASim_DataType ASim_Data_").append(name).append(" = 0;\n");
		}
		text.append("\nconst ASim_Data ASim_DataTable[] = {\n");
		for (Map.Entry<String, Boolean> entry : data.entrySet()) {
			// Each row holds the name a scenario uses, the buffer's address, and 1 for a datum
			// some component reads or 0 for one that is only written.
			text.append("\t{ \"").append(entry.getKey()).append("\", &ASim_Data_").append(entry.getKey()).append(", ")
					.append(entry.getValue().booleanValue() ? 1 : 0).append(" },\n");
		}
		text.append("\t{ 0, 0, 0 }\n};\n");
		text.append("const int ASim_DataCount = ").append(data.size()).append(";\n\n");
		text.append("/* A runnable that the C code of the component does not define is skipped. */\n");
		for (String runnable : runnables) {
			// The weak attribute, a GCC extension, lets the file link when the component's C code
			// lacks the function; the function's address is then null, and the generated comment
			// states that such a runnable is skipped.
			text.append("extern void ").append(runnable).append("(void) __attribute__((weak));\n");
		}
		text.append("\nconst ASim_Runnable ASim_Runnables[] = {\n");
		for (String runnable : runnables) {
			// The flag is 1 when the short name ends with Init, e.g. SwcA_Init or just Init, and 0
			// for a name such as SwcA_Initialize.
			text.append("\t{ \"").append(runnable).append("\", ").append(runnable).append(", ")
					.append(runnable.endsWith("Init") ? 1 : 0).append(" },\n");
		}
		text.append("\t{ 0, 0, 0 }\n};\n");
		text.append("const int ASim_RunnableCount = ").append(runnables.size()).append(";\n");
		return text.toString();
	}
}
