/*
 * Collects the menu scripts a project is offered by creating every class registered on the
 * asim.stubs.scripts extension point. A provider element adds the actions it returns for a
 * selection of the project, and a script element adds one script. Each script is initialised with
 * its own context selecting the project and kept only if it reports itself activable. It is
 * released whether kept or not. The tests create bare projects with a single nature and compare
 * the labels that come out.
 */
package com.calveria.ab.asim.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;

import autosar21.util.Autosar21ReleaseDescriptor;

/**
 * Script menus: for a selected simulation project the providers and scripts the
 * plug-in registers on the asim.stubs.scripts extension point, asked as the menu host asks them, give the simulation project scripts, in their
 * order, under the ASim menu, with separators, Simulate... marked "(no license)" as the licence
 * is refused; the scripts of other kinds of project are not offered. A 2.1 scenario project gets
 * Update Scenario API once.
 */
public class ScriptMenusTest {

	@Test
	public void simulationProjectScriptsAreListedWithTheirLabels() throws Exception {
		IProject project = project("MenuSim", "com.calveria.ab.asim.asimVFBSimuNature");
		List<String> labels = labels(project);
		// Every provider's separators are activable; the entries are those of the simulation project.
		assertTrue(labels.remove("ASim/---SeparationLabel---"));
		labels.removeIf(label -> label.equals("ASim/---SeparationLabel---"));
		assertEquals(List.of("ASim/Simulate... (no license)", "ASim/Select Autosar Source Project", "ASim/Select Target Compoment",
				"ASim/Select SWC sources", "ASim/ASim Properties"), labels);
		project.delete(true, null);
	}

	@Test
	public void scenarioProjectOf21OffersUpdateScenarioApiOnce() throws Exception {
		IProject project = project("MenuScn21", "com.calveria.ab.asim.asimScenarioNature");
		AutosarPreferenceUtil.setAutosarRelease(project, Autosar21ReleaseDescriptor.INSTANCE);
		// Counting labels by prefix across all providers and scripts checks that Update Scenario
		// API is offered exactly once for a scenario project of release 2.1.
		assertEquals(1, labels(project).stream().filter(label -> label.startsWith("ASim/Update Scenario API")).count());
		project.delete(true, null);
	}

	private static IProject project(String name, String nature) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		// The description is read, changed and set back because changing the returned description
		// alone does not alter the project. The project ends up with exactly one nature id.
		IProjectDescription description = project.getDescription();
		description.setNatureIds(new String[] { nature });
		project.setDescription(description, null);
		return project;
	}

	/** The labels of the activable scripts for a project, asked as the menu host asks them. */
	private static List<String> labels(IProject project) throws Exception {
		ActionScriptContext providerContext = new ActionScriptContext();
		providerContext.setSelection(new StructuredSelection(project));
		List<String> labels = new ArrayList<>();
		List<IActionScript> scripts = new ArrayList<>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("asim.stubs.scripts")) {
			if ("provider".equals(element.getName())) {
				scripts.addAll(((IActionScriptProvider) element.createExecutableExtension("class")).getActions(providerContext));
			} else if ("script".equals(element.getName())) {
				scripts.add((IActionScript) element.createExecutableExtension("class"));
			}
		}
		for (IActionScript script : scripts) {
			// Each script gets a new context, so a label set while one script initialises cannot
			// appear as another script's label.
			ActionScriptContext context = new ActionScriptContext();
			context.setSelection(new StructuredSelection(project));
			script.initialize(context);
			if (script.isActivable(context)) {
				labels.add(context.getLabel());
			}
			script.release(context);
		}
		return labels;
	}
}
