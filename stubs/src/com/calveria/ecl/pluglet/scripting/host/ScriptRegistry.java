// Stand-in for the vendor's scripting framework (com.calveria.ecl.pluglet.scripting): reads the
// scripts, providers and batch scripts registered on the extension point asim.stubs.scripts.
package com.calveria.ecl.pluglet.scripting.host;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;

import com.calveria.ecl.pluglet.scripting.CLIApplication.AbstractBatchScript;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScriptProvider;

/**
 * Access to the extension point {@code asim.stubs.scripts}: elements {@code provider} (class of an
 * {@link IActionScriptProvider}), {@code script} (class of an {@link IActionScript}) and
 * {@code batchScript} (name and class of an {@link AbstractBatchScript}).
 */
public final class ScriptRegistry {

	/** Id of the extension point. */
	public static final String EXTENSION_POINT = "asim.stubs.scripts";

	private static List<Object> ruleHolders;

	private ScriptRegistry() {
	}

	private static IConfigurationElement[] elements() {
		return Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT);
	}

	/**
	 * Gets the scripts to offer for a selection, in registration order: the scripts each provider
	 * lists, and the scripts registered alone. Each call makes new instances.
	 *
	 * @param context the context of the selection, handed to the providers
	 * @return the scripts, not yet initialized
	 */
	public static List<IActionScript> getScripts(ActionScriptContext context) {
		List<IActionScript> scripts = new ArrayList<IActionScript>();
		for (IConfigurationElement element : elements()) {
			try {
				if ("provider".equals(element.getName())) {
					List<IActionScript> actions = ((IActionScriptProvider) element.createExecutableExtension("class")).getActions(context);
					if (actions != null) {
						scripts.addAll(actions);
					}
				} else if ("script".equals(element.getName())) {
					scripts.add((IActionScript) element.createExecutableExtension("class"));
				}
			} catch (CoreException e) {
				Platform.getLog(ScriptRegistry.class).log(e.getStatus());
			}
		}
		return scripts;
	}

	/**
	 * Gets one instance of each registered script class, the holders of the validation rules.
	 *
	 * @return the instances, made on the first call
	 */
	public static synchronized List<Object> getRuleHolders() {
		if (ruleHolders == null) {
			ruleHolders = new ArrayList<Object>();
			for (IConfigurationElement element : elements()) {
				if ("script".equals(element.getName())) {
					try {
						ruleHolders.add(element.createExecutableExtension("class"));
					} catch (CoreException e) {
						Platform.getLog(ScriptRegistry.class).log(e.getStatus());
					}
				}
			}
		}
		return ruleHolders;
	}

	/**
	 * @return the names of the registered batch scripts
	 */
	public static List<String> getBatchScriptNames() {
		List<String> names = new ArrayList<String>();
		for (IConfigurationElement element : elements()) {
			if ("batchScript".equals(element.getName())) {
				names.add(element.getAttribute("name"));
			}
		}
		return names;
	}

	/**
	 * Makes the batch script registered under a name.
	 *
	 * @param name the registered name
	 * @return a new instance, or null when no batch script has that name
	 * @throws CoreException if the class cannot be instantiated
	 */
	public static AbstractBatchScript createBatchScript(String name) throws CoreException {
		for (IConfigurationElement element : elements()) {
			if ("batchScript".equals(element.getName()) && name.equals(element.getAttribute("name"))) {
				return (AbstractBatchScript) element.createExecutableExtension("class");
			}
		}
		return null;
	}
}
