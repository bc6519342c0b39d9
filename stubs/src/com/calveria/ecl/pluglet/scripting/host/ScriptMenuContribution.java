// Stand-in for the vendor's scripting framework (com.calveria.ecl.pluglet.scripting): the
// context-menu host that offers the registered scripts for the current selection.
package com.calveria.ecl.pluglet.scripting.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISources;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.IWorkbenchContribution;
import org.eclipse.ui.services.IEvaluationService;
import org.eclipse.ui.services.IServiceLocator;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

/**
 * Dynamic entries of every context menu ({@code popup:org.eclipse.ui.popup.any}): for the selection
 * it asks each registered script and provider, initializes the scripts, keeps the activable ones
 * and shows them under their label path ("ASim/New C Scenario" goes in the submenu ASim); a label
 * whose last segment starts with "---" is a separator. Choosing an entry runs the script. When the
 * selection holds model objects and a script declares rules, "Validation/Run Validation Rules"
 * runs them.
 */
public class ScriptMenuContribution extends CompoundContributionItem implements IWorkbenchContribution {

	private IServiceLocator serviceLocator;

	/** Scripts initialized for the last menu, released when the next one is built. */
	private final Map<IActionScript, ActionScriptContext> initialized = new LinkedHashMap<IActionScript, ActionScriptContext>();

	@Override
	public void initialize(IServiceLocator serviceLocator) {
		this.serviceLocator = serviceLocator;
	}

	@Override
	protected IContributionItem[] getContributionItems() {
		for (Map.Entry<IActionScript, ActionScriptContext> entry : initialized.entrySet()) {
			entry.getKey().release(entry.getValue());
		}
		initialized.clear();

		IStructuredSelection selection = currentSelection();
		if (selection == null || selection.isEmpty()) {
			return new IContributionItem[0];
		}

		List<IContributionItem> top = new ArrayList<IContributionItem>();
		Map<String, MenuManager> menus = new LinkedHashMap<String, MenuManager>();
		ActionScriptContext providerContext = new ActionScriptContext();
		providerContext.setSelection(selection);
		for (final IActionScript script : ScriptRegistry.getScripts(providerContext)) {
			final ActionScriptContext context = new ActionScriptContext();
			context.setSelection(selection);
			script.initialize(context);
			initialized.put(script, context);
			if (!script.isActivable(context) || context.getLabel() == null) {
				continue;
			}
			// A bracketed tail (a file's location) is part of the entry's name, not of its menu path.
			String label = context.getLabel();
			int bracket = label.indexOf(" [");
			String[] path = (bracket < 0 ? label : label.substring(0, bracket)).split("/");
			if (bracket >= 0) {
				path[path.length - 1] += label.substring(bracket);
			}
			String leaf = path[path.length - 1];
			IContributionItem item;
			if (leaf.startsWith("---")) {
				item = new Separator();
			} else {
				Action action = new Action(leaf) {
					@Override
					public void run() {
						try {
							script.run(context);
						} catch (OperationCanceledException e) {
							// A script's dialog was cancelled: nothing more to do.
						}
					}
				};
				action.setImageDescriptor(context.getImageDescriptor());
				action.setAccelerator(context.getAccelerator());
				item = new ActionContributionItem(action);
			}
			add(top, menus, path, item);
		}

		if (containsModelObject(selection) && RuleRunner.hasRules()) {
			final List<Object> elements = new ActionScriptContext() {
				{
					setSelection(selection);
				}
			}.getSelectedElements();
			Action validate = new Action("Run Validation Rules") {
				@Override
				public void run() {
					RuleRunner.validate(Display.getCurrent().getActiveShell(), elements);
				}
			};
			add(top, menus, new String[] { "Validation", "Run Validation Rules" }, new ActionContributionItem(validate));
		}
		return top.toArray(new IContributionItem[top.size()]);
	}

	/**
	 * Adds an item under its menu path, making the submenus that are missing.
	 */
	private static void add(List<IContributionItem> top, Map<String, MenuManager> menus, String[] path, IContributionItem item) {
		MenuManager parent = null;
		String key = "";
		for (int i = 0; i < path.length - 1; i++) {
			key = key + "/" + path[i];
			MenuManager menu = menus.get(key);
			if (menu == null) {
				menu = new MenuManager(path[i], "asim.stubs.scripts" + key.replace(' ', '_'));
				menus.put(key, menu);
				if (parent == null) {
					top.add(menu);
				} else {
					parent.add(menu);
				}
			}
			parent = menu;
		}
		if (parent == null) {
			top.add(item);
		} else {
			parent.add(item);
		}
	}

	private static boolean containsModelObject(IStructuredSelection selection) {
		ActionScriptContext context = new ActionScriptContext();
		context.setSelection(selection);
		for (Object element : context.getSelectedElements()) {
			if (element instanceof EObject) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The selection the context menu is opened on, else the selection of the active part.
	 */
	private IStructuredSelection currentSelection() {
		if (serviceLocator != null) {
			IEvaluationService service = serviceLocator.getService(IEvaluationService.class);
			if (service != null) {
				IEvaluationContext state = service.getCurrentState();
				Object selection = state.getVariable(ISources.ACTIVE_MENU_SELECTION_NAME);
				if (selection instanceof IStructuredSelection) {
					return (IStructuredSelection) selection;
				}
			}
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		IWorkbenchPart part = page == null ? null : page.getActivePart();
		if (part != null && part.getSite().getSelectionProvider() != null) {
			ISelection selection = part.getSite().getSelectionProvider().getSelection();
			if (selection instanceof IStructuredSelection) {
				return (IStructuredSelection) selection;
			}
		}
		return null;
	}
}
