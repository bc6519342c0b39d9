// Stand-in for the vendor's scripting framework (com.calveria.ecl.pluglet.scripting): collects the
// @Rule/@FixRule methods of the registered scripts and runs them on selected model objects.
package com.calveria.ecl.pluglet.scripting.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListSelectionDialog;

import com.calveria.ecl.pluglet.scripting.iscript.FixRule;
import com.calveria.ecl.pluglet.scripting.iscript.Rule;

/**
 * Validation of model objects with the rules that registered scripts declare: a {@link Rule}
 * method {@code String m(T)} reports a problem by returning its message, the {@link FixRule}
 * method with the same id repairs it.
 */
public final class RuleRunner {

	/**
	 * A rule or a fix: the method and the script instance it is called on.
	 */
	private static class Check {
		Object holder;
		Method method;
		String id;
		String label;
		String category;
	}

	/**
	 * A problem a rule reported on an object.
	 */
	private static class Problem {
		Check rule;
		Check fix;
		EObject target;
		String message;

		@Override
		public String toString() {
			return "[" + rule.category + "] " + rule.label + ": " + message
					+ (fix == null ? "" : "  (fix: " + fix.label + ")");
		}
	}

	private RuleRunner() {
	}

	private static List<Check> collect(boolean fixes) {
		List<Check> checks = new ArrayList<Check>();
		for (Object holder : ScriptRegistry.getRuleHolders()) {
			for (Method method : holder.getClass().getMethods()) {
				if (method.getParameterCount() != 1) {
					continue;
				}
				Rule rule = method.getAnnotation(Rule.class);
				FixRule fixRule = method.getAnnotation(FixRule.class);
				Check check = new Check();
				check.holder = holder;
				check.method = method;
				if (!fixes && rule != null) {
					check.id = rule.id();
					check.label = rule.label();
					check.category = rule.category();
					checks.add(check);
				} else if (fixes && fixRule != null) {
					check.id = fixRule.id();
					check.label = fixRule.label();
					checks.add(check);
				}
			}
		}
		return checks;
	}

	/**
	 * @return true when a registered script declares at least one rule
	 */
	public static boolean hasRules() {
		return !collect(false).isEmpty();
	}

	/**
	 * Runs every rule on the model objects among the elements and on their contents, lists the
	 * problems found and calls the fixes of the problems the user checks.
	 *
	 * @param shell the parent of the dialogs
	 * @param elements the selected elements
	 */
	public static void validate(Shell shell, List<Object> elements) {
		List<Check> rules = collect(false);
		List<Check> fixes = collect(true);
		List<Problem> problems = new ArrayList<Problem>();
		for (Object element : elements) {
			if (!(element instanceof EObject)) {
				continue;
			}
			List<EObject> targets = new ArrayList<EObject>();
			targets.add((EObject) element);
			for (Iterator<EObject> contents = ((EObject) element).eAllContents(); contents.hasNext();) {
				targets.add(contents.next());
			}
			for (EObject target : targets) {
				for (Check rule : rules) {
					if (!rule.method.getParameterTypes()[0].isInstance(target)) {
						continue;
					}
					Object message = invoke(rule, target);
					if (message != null) {
						Problem problem = new Problem();
						problem.rule = rule;
						problem.target = target;
						problem.message = message.toString();
						for (Check fix : fixes) {
							if (fix.id.equals(rule.id) && fix.method.getParameterTypes()[0].isInstance(target)) {
								problem.fix = fix;
							}
						}
						problems.add(problem);
					}
				}
			}
		}
		if (problems.isEmpty()) {
			MessageDialog.openInformation(shell, "Validation", "No problem found.");
			return;
		}
		ListSelectionDialog dialog = ListSelectionDialog.of(problems)
				.contentProvider(ArrayContentProvider.getInstance())
				.labelProvider(new LabelProvider())
				.title("Validation")
				.message(problems.size() + " problem(s) found. Check the ones to repair with their fix:")
				.create(shell);
		if (dialog.open() != Window.OK) {
			return;
		}
		for (Object checked : dialog.getResult()) {
			Problem problem = (Problem) checked;
			if (problem.fix != null) {
				invoke(problem.fix, problem.target);
			}
		}
	}

	private static Object invoke(Check check, EObject target) {
		try {
			return check.method.invoke(check.holder, target);
		} catch (InvocationTargetException e) {
			return "Rule failed: " + e.getCause();
		} catch (IllegalAccessException e) {
			return "Rule failed: " + e;
		}
	}
}
