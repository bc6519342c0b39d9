/*
 * Shows a dialog where the user picks a source folder, the component implementations and runnables
 * to generate, and a C file name per runnable, then schedules a workspace job that writes the
 * code. `main` seeds every runnable with an empty source folder and the file name "<shortName>.c".
 * Its listeners keep the runnable list in step with the selected component, and route edits in the
 * file name field into the selected runnable's entry of one shared map. On OK it collects the
 * checked implementations with their checked runnables, stamps the chosen folder on each entry and
 * passes the result to `startGenerationProcess`. The last folder picked with Browse is kept in a
 * static field between dialogs.
 */
package fenroNix.autosar21;

import autosar21.swcomponent.components.AtomicSoftwareComponentType;
import autosar21.swcomponent.implementation.Implementation;
import autosar21.swcomponent.internalbehavior.RunnableEntity;

import com.calveria.eclipse.dialogs.CustomDialog;
import com.calveria.eclipse.dialogs.IField;
import com.calveria.eclipse.dialogs.ListField;
import com.calveria.eclipse.dialogs.SectionField;
import com.calveria.eclipse.dialogs.TextField;
import com.calveria.eclipse.dialogs.validators.RegexValidator;
import com.calveria.eclipse.dialogs.validators.ValueValidator;
import com.calveria.swt.actions.Action;

import core.autosar21.cCodeFileConfiguration.CCodeFileCreationManager;
import core.autosar21.cCodeFileConfiguration.CCodeFileCreationManager.CCodeDescription;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;

import util.autosar21.ModelAnalysis;
import util.common.SystemUtil;

public class CCodeCreationWizard {

	/**
	 * The component listener calls get(0) on the selected implementation's runnable list, so an
	 * implementation mapped to an empty list makes that call throw.
	 */
	public static void main(final IProject project, final Implementation selectedImplementation, final Map<Implementation, List<RunnableEntity>> impl2RunnableMap, final Runnable finishedCallback) {
		// One description per runnable, keyed by the runnable alone, so a runnable listed under
		// two implementations shares a single entry (the later put replaces the earlier one); the
		// folder stays empty until OK is pressed.
		final Map<RunnableEntity, CCodeDescription> runnableCodeLocationMap = new HashMap<RunnableEntity, CCodeDescription>();
		for (Implementation implementation : impl2RunnableMap.keySet()) {
			for (RunnableEntity entity : impl2RunnableMap.get(implementation)) {
				runnableCodeLocationMap.put(entity, new CCodeDescription("", entity.getShortName() + ".c"));
			}
		}
		final TextField folderField = new TextField("Source folder");
		if (lastDir != null) {
			folderField.setValue(lastDir);
		}
		folderField.addAction(new Action.Stub("Browse...") {

			@Override
			public void run() {
				// Browse opens at the folder already typed, falls back to lastDir when the field
				// is empty, and otherwise passes null as the start folder.
				String initValue = null;
				if (folderField.getValue() == null || folderField.getValue().isEmpty()) {
					if (lastDir != null) initValue = lastDir;
				} else {
					initValue = folderField.getValue();
				}
				final String sourceFolderPath = SystemUtil.eINSTANCE.openDirectoryDialog("Source Folder Selection", "Select a source folder", initValue);
				// A cancelled or empty choice leaves both the field and lastDir unchanged; a
				// folder typed by hand never updates lastDir.
				if (sourceFolderPath != null && !sourceFolderPath.isEmpty()) {
					folderField.setValue(sourceFolderPath);
					lastDir = sourceFolderPath;
				}
			}
		});
		folderField.setValidator(new ValueValidator<String>() {

			@Override
			public boolean isValid(String path) {
				// The empty check comes first so an empty path gets its own message rather than
				// the "does not exist" one.
				if (path.isEmpty()) {
					setMessage("Source Folder is empty");
					setMessageType(IMessageProvider.ERROR);
					return false;
				}
				File folder = new File(path);
				if (!folder.exists() || !folder.isDirectory()) {
					setMessage("Source Folder does not exist");
					setMessageType(IMessageProvider.ERROR);
					return false;
				}
				return true;
			}
		});
		// Each implementation is labelled with the fully qualified name of the component that owns
		// its behavior.
		final ListField<Implementation> componentListField = new ListField<Implementation>("Components", new ArrayList<Implementation>(impl2RunnableMap.keySet())) {

			@Override
			public String getText(Implementation element) {
				final AtomicSoftwareComponentType component = element.getBehavior().getComponent();
				return ModelAnalysis.eINSTANCE.getFullyQualifiedName(component);
			}
		};
		componentListField.setCheckable(true);
		componentListField.setSelection(selectedImplementation);
		
		final ListField<RunnableEntity> runnableListField = new ListField<RunnableEntity>("Runnables", impl2RunnableMap.get(selectedImplementation)) {

			@Override
			public String getText(RunnableEntity element) {
				return ModelAnalysis.eINSTANCE.getFullyQualifiedName(element);
			}
		};
		runnableListField.setCheckable(true);
		// On any property change, the runnable list is reloaded with the selected implementation's
		// runnables and is editable only while that implementation is checked.
		componentListField.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				final Implementation entity = componentListField.getSelection();
				if (entity == null) {
					runnableListField.setEnabled(false);
					return;
				}
				runnableListField.setValue(impl2RunnableMap.get(entity));
				runnableListField.setEnabled(componentListField.getCheckedElements().contains(entity));
				runnableListField.setSelection(impl2RunnableMap.get(entity).get(0));
			}
		});
		// Rechecks the stored file name of every checked runnable under every checked
		// implementation, not just the runnables on screen, so the error can name the component.
		// String.matches needs the whole name to fit: "Main_Run.c" passes, while "run-1.c"
		// (hyphen) and "x.cpp" (more than one letter after the dot) fail.
		componentListField.setValidator(new ValueValidator<List<Implementation>>() {

			@Override
			public boolean isValid(List<Implementation> implList) {
				for (Implementation impl : implList) {
					if (componentListField.getCheckedElements().contains(impl)) {
						for (RunnableEntity re : impl2RunnableMap.get(impl)) {
							if (runnableListField.getCheckedElements().contains(re)) {
								CCodeDescription cl = runnableCodeLocationMap.get(re);
								String filename = cl.filename;
								if (!filename.matches("[a-zA-Z0-9_]+\\.[ch]$")) {
									String runnable = ModelAnalysis.eINSTANCE.getFullyQualifiedName(re);
									String component = ModelAnalysis.eINSTANCE.getFullyQualifiedName(impl.getBehavior().getComponent());
									setMessage("Filename of Runnable \"" + runnable + "\" contained in ASWC \"" + component + "\" must be a valid file name.");
									setMessageType(IMessageProvider.ERROR);
									return false;
								}
							}
						}
					}
				}
				return true;
			}
		});
		// Applies the same file name rule to the checked runnables of the list currently shown.
		runnableListField.setValidator(new ValueValidator<List<RunnableEntity>>() {

			@Override
			public boolean isValid(List<RunnableEntity> runnableEntityList) {
				for (RunnableEntity re : runnableEntityList) {
					if (runnableListField.getCheckedElements().contains(re)) {
						CCodeDescription cl = runnableCodeLocationMap.get(re);
						String filename = cl.filename;
						if (!filename.matches("[a-zA-Z0-9_]+\\.[ch]$")) {
							setMessage("Filename of Runnable \"" + ModelAnalysis.eINSTANCE.getFullyQualifiedName(re) + "\" must be a valid file name.");
							setMessageType(IMessageProvider.ERROR);
							return false;
						}
					}
				}
				return true;
			}
		});
		final TextField filenameField = new TextField("Filename");
		// Each edit is written straight into the selected runnable's description, so it survives
		// switching selection and is what the list validators check.
		filenameField.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Other property events from the field are ignored; only "value" carries a new
				// file name.
				if ("value".equals(evt.getPropertyName())) {
					final RunnableEntity entity = runnableListField.getSelection();
					runnableCodeLocationMap.get(entity).filename = filenameField.getValue();
				}
			}
		});
		filenameField.setValidator(new RegexValidator("[a-zA-Z0-9_]+\\.[ch]$", "Filename must be a valid file name.", IMessageProvider.ERROR));
		final SectionField entitySectionField = new SectionField("Selected runnable entity", new IField[] { filenameField });
		// Selecting a runnable loads its stored file name into the field; the section is editable
		// only when that runnable is checked and the runnable list itself is enabled.
		runnableListField.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				final RunnableEntity entity = runnableListField.getSelection();
				if (entity == null) {
					entitySectionField.setEnabled(false);
					return;
				}
				filenameField.setValue(runnableCodeLocationMap.get(entity).filename);
				entitySectionField.setEnabled(runnableListField.getCheckedElements().contains(entity) && runnableListField.isEnabled());
			}
		});
		
		// Everything starts checked, and this happens after all listeners are installed.
		componentListField.setCheckedElements(new ArrayList<Implementation>(impl2RunnableMap.keySet()));
		runnableListField.setCheckedElements(new ArrayList<RunnableEntity>(runnableCodeLocationMap.keySet()));
		
		final CustomDialog dialog = new CustomDialog(null, "AutosarBuilder", "Runnable C Code", "Create C code of runnable entities", new IField[] { folderField, componentListField, runnableListField, entitySectionField });
		if (dialog.open() == Dialog.OK) {
			List<Implementation> checkedImplementations = componentListField.getCheckedElements();
			List<RunnableEntity> checkedRunnables = runnableListField.getCheckedElements();
			Map<Implementation, Map<RunnableEntity, CCodeDescription>> implementationsToGenerate = new HashMap<Implementation, Map<RunnableEntity, CCodeDescription>>();
			for (Implementation implementation : checkedImplementations) {
				Map<RunnableEntity, CCodeDescription> runnableCCodeToGenerate = new HashMap<RunnableEntity, CCodeDescription>();
				// Only runnables in this implementation's own list are considered, so a checked
				// runnable is skipped unless its implementation is checked. An implementation with
				// no checked runnables still gets an empty inner map.
				for (RunnableEntity re : impl2RunnableMap.get(implementation)) {
					if (checkedRunnables.contains(re)) {
						// The source folder is copied into a description only here, for runnables
						// that will be generated.
						runnableCodeLocationMap.get(re).sourceFolder = folderField.getValue();
						if (runnableCodeLocationMap.containsKey(re)) {
							runnableCCodeToGenerate.put(re, runnableCodeLocationMap.get(re));
						}
					}
				}
				implementationsToGenerate.put(implementation, runnableCCodeToGenerate);
			}
			// The map is empty only when no implementation was checked, and then no job is
			// scheduled.
			if (!implementationsToGenerate.isEmpty()) startGenerationProcess(project, implementationsToGenerate, finishedCallback);
		} else {
			// Cancel is reported to the caller as an exception rather than a return value.
			throw new OperationCanceledException();
		}
	}

	/**
	 * The model project is saved before the job is built. The overridden runInWorkspace calls
	 * finishedCallback after generation returns, including when it returns an error status; if
	 * super throws CoreException the callback is skipped.
	 */
	private static void startGenerationProcess(final IProject project, Map<Implementation, Map<RunnableEntity, CCodeDescription>> implementationsToGenerate, final Runnable finishedCallback) {
		EcorePlatformUtil.saveProject(project, false, new NullProgressMonitor());
		final CCodeFileCreationManager job = new CCodeFileCreationManager(project, implementationsToGenerate, true) {
			
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor)
					throws CoreException {
				final IStatus ret = super.runInWorkspace(monitor);
				if (finishedCallback != null) finishedCallback.run();
				return ret;
			}
		};

		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResourceRuleFactory ruleFactory = root.getWorkspace().getRuleFactory();
		// A MultiRule of refresh, modify and create rules on the workspace root keeps other jobs
		// that conflict with those rules from running alongside this one.
		job.setRule(new MultiRule(new ISchedulingRule[] { ruleFactory.refreshRule(root), ruleFactory.modifyRule(root), ruleFactory.createRule(root), }));
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Static, so the remembered folder is shared by every later dialog opened through this class.
	 */
	private static String lastDir = null;
}
