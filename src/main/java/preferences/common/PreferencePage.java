/*
 * Builds the general preferences page for the tool, with one field editor for each preference key
 * in the plugin's store. The keys cover the log directory, the log detail level, an initial
 * console command, the choice to link or copy resources, and four always/never/prompt choices
 * around validation and project creation. `FieldEditorPreferencePage` loads and saves the values
 * of every editor registered with `addField`.
 */
package preferences.common;

import com.calveria.ab.asim.Activator;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

public class PreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public PreferencePage() {
		// GRID lays all field editors out in one grid, on the one parent that the labels are read from.
		super(FieldEditorPreferencePage.GRID);
		// The store is set in the constructor, before the field editors are created, so each
		// editor binds to this store when the page loads and saves.
		this.setPreferenceStore(Activator.getInstance().getPreferenceStore());
		this.setDescription("General settings for ASim");
	}

	public void createFieldEditors()
	{		
		// Attaches a help context ID to the page control, so the help system can show matching
		// help for this page.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(getControl(),"com.calveria.ab.asim.ui.asimpreferences");
		DirectoryFieldEditor directory = new DirectoryFieldEditor("logPreference", "&Default Log Directory (Optional):", this.getFieldEditorParent());
		// `getLabelControl` is given the same parent the editor was built on, so it returns the
		// editor's own label, which then gets the tooltip.
		Label label = directory.getLabelControl(this.getFieldEditorParent());
		label.setToolTipText("Log directory represents the directory\n"
				+ "where log files are saved.");	
		this.addField(directory);
		
		// Each row is a pair of the label shown and the value stored. Here the two are equal, so
		// the stored value is the label itself, such as "N3".
		String comboField[][] = {{"N0","N0"},{"N1","N1"},{"N2","N2"},{"N3","N3"},{"N4","N4"},{"N5","N5"}};
		ComboFieldEditor combo = new ComboFieldEditor("logLevelDescriptionPreference", "Log level descrciption:", comboField, this.getFieldEditorParent());				
		label = combo.getLabelControl(getFieldEditorParent());
		label.setToolTipText("Choose the level of description you need for the log file.\n"
				+ "- N0: Nothing is printed in the log file,\n"
				+ "- N5: All hook methods are printed.");	
		this.addField(combo);
		
		//console initial command
		StringFieldEditor initialConsoleCommand = new StringFieldEditor("Console Initial Command", "Initial Console Command (Optional):", this.getFieldEditorParent());
		label = initialConsoleCommand.getLabelControl(this.getFieldEditorParent());
		label.setToolTipText("Specify a command which will be launch when the Windows Console will open.\n"
							+"For instance, you can send a command as :\n"
							+" - cd c:/XX/YY\n"
							+" - /k \"c:\\autoexec.bat\"");
		this.addField(initialConsoleCommand);	
		
		// bulk of choice to link or copy resources 
		String groupField[][] = {{"Link ASim Resources","Link"},{"Copy ASim Resources", "Copy"}};
		// The group label is empty, so the tooltip goes on a label that shows no text. The two
		// choices are laid out in two columns.
		RadioGroupFieldEditor linkOrCopyField = new RadioGroupFieldEditor("LinkOrCopyPreference", "" ,2, groupField, this.getFieldEditorParent());				
		label = linkOrCopyField.getLabelControl(getFieldEditorParent());
		label.setToolTipText("You can select if you prefer copy or link ASim resources.\n"
				+ "Default value is Link.");	
		this.addField(linkOrCopyField);
		
		//Begin validate
		String validateChoiceField[][] = {{"Always","always"},{"Never","never"},{"Prompt","prompt"}};				
		// The final `true` draws each set of radio buttons inside a titled group box, laid out in
		// three columns.
		this.addField(new RadioGroupFieldEditor("validateBeforeSimulationProjectCreation", "Start Validation before ASim simulation project creation" ,3, validateChoiceField, this.getFieldEditorParent(),true));				
		this.addField(new RadioGroupFieldEditor("forceSimulationProjectCreation", "Simulation project creation if model contains errors" ,3, validateChoiceField, this.getFieldEditorParent(),true));				
		this.addField(new RadioGroupFieldEditor("validateBeforeTestcaseProjectCreation", "Start Validation before ASim testcase project creation" ,3, validateChoiceField, this.getFieldEditorParent(),true));				
		this.addField(new RadioGroupFieldEditor("forceTestcaseProjectCreation", "Testcase project creation if model contains errors" ,3, validateChoiceField, this.getFieldEditorParent(),true));				

	}

	public void init(IWorkbench workbench) {		
		// We do nothing

	}

}
