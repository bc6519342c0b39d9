/*
 * Opens the ASim preference page in a non-blocking dialog, types into the text field after the
 * console command label, and presses OK by calling PreferenceDialog.okPressed through reflection.
 * It then checks the value both in the plug-in's preference store and in the prefs file under the
 * workspace metadata. Finally it resets the key to its default so the stored value does not carry
 * over.
 */
package preferences.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.Test;

import com.calveria.ab.asim.Activator;

/**
 * Window &gt; Preferences &gt; ASim stores its fields in the ASim core store and in the workspace.
 */
public class PreferencePageTest {

	@Test
	public void okStoresTheFieldsInTheCoreStoreAndTheWorkspace() throws Exception {
		Display.getDefault().syncCall(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					"com.calveria.ab.asim.ui.preferencePage", null, null);
			// Without this, open would block until the dialog closes and the test could not drive
			// it.
			dialog.setBlockOnOpen(false);
			dialog.open();
			PreferencePage page = (PreferencePage) dialog.getSelectedPage();
			textAfter((Composite) page.getControl(), "Initial Console Command (Optional):").setText("cd /tmp");
			// okPressed is protected, so it is reached through reflection with setAccessible.
			Method ok = PreferenceDialog.class.getDeclaredMethod("okPressed");
			ok.setAccessible(true);
			ok.invoke(dialog);
			return null;
		});
		assertEquals("cd /tmp", Activator.getInstance().getPreferenceStore().getString("Console Initial Command"));
		Path prefs = ResourcesPlugin.getWorkspace().getRoot().getLocation().toPath()
				.resolve(".metadata/.plugins/org.eclipse.core.runtime/.settings/com.calveria.ab.asim.prefs");
		// The properties format escapes the spaces in a key with backslashes, so the stored line
		// reads "Console\ Initial\ Command=cd /tmp".
		assertTrue(Files.readString(prefs).contains("Console\\ Initial\\ Command=cd /tmp"));
		Activator.getInstance().getPreferenceStore().setToDefault("Console Initial Command");
	}

	/**
	 * Searches depth-first and returns the sibling that directly follows the label with the given
	 * text. A ClassCastException means that sibling is not a Text.
	 */
	private static Text textAfter(Composite parent, String label) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length - 1; i++) {
			if (children[i] instanceof Label && label.equals(((Label) children[i]).getText())) {
				return (Text) children[i + 1];
			}
			if (children[i] instanceof Composite) {
				Text text = textAfter((Composite) children[i], label);
				if (text != null) {
					return text;
				}
			}
		}
		// Null when no child at this level or below matches.
		return null;
	}
}
