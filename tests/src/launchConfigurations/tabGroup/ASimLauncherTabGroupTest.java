/*
 * Exercises the ASim launch tab group without a launch dialog, running on the UI thread through
 * Display.syncCall. The first test creates every tab on a bare Shell and fills a configuration
 * with defaults and chosen values. It passes that configuration through initializeFrom and
 * performApply into a second copy, compares the attributes, and checks the Log tab's validity
 * before and after a bad name. The second test reaches the C scenario tab's private Table by
 * reflection and drives it with synthetic SWT events. Through attempt it records any exception as
 * text, so one failing step does not stop the steps after it.
 */
package launchConfigurations.tabGroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;

import launchConfigurations.tabGroup.tab.logTab.ASimLogTab;
import launchConfigurations.tabGroup.tab.scenarioTab.ASimScenarioBaseTab;
import launchConfigurations.tabGroup.tab.scenarioTab.ASimScenarioTab;

/**
 * ASim launch, dialog part: the tabs of the ASim launch dialog read a configuration and write the same
 * attributes back; the Log tab refuses an unusable log name; the C scenario table takes Paste and
 * Delete without a cell, and shows a long series from its first row.
 */
public class ASimLauncherTabGroupTest {

	@Test
	public void tabsWriteBackWhatTheyRead() throws Exception {
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.calveria.ab.asim.ui.ASimLaunchConfigurationType");
		ILaunchConfigurationWorkingCopy source = type.newInstance(null, "RoundTrip");
		ILaunchConfigurationWorkingCopy target = type.newInstance(null, "RoundTripCopy");
		// Results leave the UI thread as strings because the tabs and their validity checks exist
		// only inside this block.
		String[] validity = Display.getDefault().syncCall(() -> {
			Shell shell = new Shell();
			ASimLauncherTabGroup group = new ASimLauncherTabGroup();
			// No launch dialog is passed; "run" is the launch mode.
			group.createTabs(null, "run");
			for (ILaunchConfigurationTab tab : group.getTabs()) {
				tab.createControl(shell);
				// Every tab writes its defaults first, so attributes not set below, such as the
				// simulation mode, still hold a value to compare after the round trip.
				tab.setDefaults(source);
			}
			source.setAttribute(Messages.ASimMainTab_ASIM_PROJECT_NAME, "Simu");
			source.setAttribute(Messages.ASimLogTab_ASIM_DEFAULT_FILE_NAME, "run_log");
			source.setAttribute(Messages.ASimLogTab_ASIM_LOG_ENABLE_BOOLEAN, false);
			source.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX, "{{brake, speed}, {brake}}");
			source.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MAP, "brake>/tmp/brake.c;speed>/tmp/speed.c;");
			// Each tab reads source and then writes target. A tab that drops or rewrites an
			// attribute shows as a mismatch in the assertions after the block.
			for (ILaunchConfigurationTab tab : group.getTabs()) {
				tab.initializeFrom(source);
				tab.performApply(target);
			}
			// Index 2 must be the Log tab and index 1 the scenario tab; if the group's tab order
			// changes, these casts fail.
			ASimLogTab log = (ASimLogTab) group.getTabs()[2];
			String valid = String.valueOf(log.isValid(target));
			// A slash makes the log name unusable. initializeFrom reloads the tab's fields from
			// the new value before isValid is asked again.
			target.setAttribute(Messages.ASimLogTab_ASIM_DEFAULT_FILE_NAME, "bad/name");
			log.initializeFrom(target);
			// The boolean is joined with the error message, so a failed assertion shows why the
			// tab accepted the name.
			String invalid = log.isValid(target) + " " + log.getErrorMessage();
			group.dispose();
			shell.dispose();
			return new String[] { valid, invalid };
		});
		Map<String, Object> written = target.getAttributes();
		assertEquals("Simu", written.get(Messages.ASimMainTab_ASIM_PROJECT_NAME));
		assertEquals(Boolean.FALSE, written.get(Messages.ASimLogTab_ASIM_LOG_ENABLE_BOOLEAN));
		assertEquals("{{brake, speed}, {brake}}", written.get(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX));
		assertEquals(source.getAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MAP, ""), written.get(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MAP));
		assertEquals(source.getAttribute(Messages.ASimMainTab_ASIM_SIMULATION_MODE_NAME, ""), written.get(Messages.ASimMainTab_ASIM_SIMULATION_MODE_NAME));
		assertTrue(Boolean.parseBoolean(validity[0]));
		assertFalse(validity[1].startsWith("true"), validity[1]);
	}

	@Test
	public void scenarioTableIgnoresMissingCellsAndShowsLongSeriesFromTheTop() throws Exception {
		ILaunchConfigurationWorkingCopy source = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.calveria.ab.asim.ui.ASimLaunchConfigurationType").newInstance(null, "Table");
		// Builds "{{s0, s1, ..., s44" with 45 entries; the closing braces are added when the
		// attribute is set.
		StringBuilder longSeries = new StringBuilder("{{s0");
		for (int i = 1; i < 45; i++) {
			longSeries.append(", s").append(i);
		}
		List<String> result = Display.getDefault().syncCall(() -> {
			Shell shell = new Shell();
			shell.setLayout(new FillLayout());
			// A fixed 700×400 shell shows fewer than 45 rows, so the top index and scrolling
			// matter.
			shell.setSize(700, 400);
			ASimLauncherTabGroup group = new ASimLauncherTabGroup();
			group.createTabs(null, "run");
			ASimScenarioTab tab = (ASimScenarioTab) group.getTabs()[1];
			tab.createControl(shell);
			shell.open();
			source.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX, "{{a}, {b}}");
			tab.initializeFrom(source);
			// Pending events are drained so that layout is done before cell bounds are read.
			while (shell.getDisplay().readAndDispatch()) {
			}
			// Both fields are private, scenarioCTab in ASimScenarioTab and table in
			// ASimScenarioBaseTab, so renaming either breaks this test.
			Field field = ASimScenarioTab.class.getDeclaredField("scenarioCTab");
			field.setAccessible(true);
			Object cTab = field.get(tab);
			field = ASimScenarioBaseTab.class.getDeclaredField("table");
			field.setAccessible(true);
			Table table = (Table) field.get(cTab);
			// With "{{a}, {b}}", column 2 of row 0 holds "b", the only entry of the last series.
			Rectangle last = table.getItem(0).getBounds(2);
			// Delete before any cell is chosen, Paste before any Copy
			List<String> failures = new ArrayList<>();
			// DEL arrives while no cell is selected yet.
			attempt(failures, "delete", () -> send(table, SWT.KeyDown, 0, 0));
			// A press and release 2 px inside the cell select it, as a click does.
			send(table, SWT.MouseDown, last.x + 2, last.y + 2);
			send(table, SWT.MouseUp, last.x + 2, last.y + 2);
			// Menu item 2 is Paste; it is fired before anything has been copied.
			attempt(failures, "paste", () -> table.getMenu().getItem(2).notifyListeners(SWT.Selection, new Event()));
			// Delete twice on the only entry of the last series
			send(table, SWT.KeyDown, 0, 0);
			// The first DEL empties the cell, and the second one finds it already empty.
			attempt(failures, "second delete", () -> send(table, SWT.KeyDown, 0, 0));
			// Recorded as an entry: "a" means column 1 kept its value and column 2 was emptied.
			failures.add(table.getItem(0).getText(1) + table.getItem(0).getText(2));
			// The table is scrolled away from the top before reloading. For the first row to read
			// s0 and the last s44, the long series has to fill all 45 rows in order.
			table.setTopIndex(10);
			source.setAttribute(Messages.ASimScenarioTab_ASIM_SCENARIO_C_MATRIX, longSeries + "}}");
			attempt(failures, "long series", () -> tab.initializeFrom(source));
			failures.add(table.getItem(0).getText(1) + " " + table.getItem(table.getItemCount() - 1).getText(1));
			group.dispose();
			shell.dispose();
			return failures;
		});
		// Any recorded exception adds an entry, so only the two expected texts may remain.
		assertEquals(List.of("a", "s0 s44"), result);
	}

	/** Runs an action, noting what it throws, also from a listener. */
	private static void attempt(List<String> failures, String step, Runnable action) {
		// Exceptions that listeners throw are passed to the display's handler. Swapping in a
		// handler that rethrows makes them reach this catch, and finally restores the previous
		// handler even when the action fails.
		Display display = Display.getDefault();
		Consumer<RuntimeException> handler = display.getRuntimeExceptionHandler();
		display.setRuntimeExceptionHandler(e -> {
			throw e;
		});
		try {
			action.run();
		} catch (RuntimeException e) {
			failures.add(step + ": " + e);
		} finally {
			display.setRuntimeExceptionHandler(handler);
		}
	}

	/** Sends a mouse event at (x, y), or a DEL key press for SWT.KeyDown. */
	private static void send(Table table, int type, int x, int y) {
		// One event carries both the coordinates and the DEL key code, so the same helper serves
		// the mouse and key types; key sends pass 0, 0 as coordinates. Button 1 is the left
		// button.
		Event event = new Event();
		event.x = x;
		event.y = y;
		event.button = 1;
		event.keyCode = SWT.DEL;
		table.notifyListeners(type, event);
	}
}
