/*
 * Shows a dialog to attach existing C, header or object files to the runnables of one
 * implementation, then schedules a link job for the result. `getFileUrls` reads the files already
 * linked per runnable from the implementation's code descriptor into one path list per runnable.
 * The Add and Remove actions edit those lists in place. The file list shows "name [path]" lines
 * built by `getLineContentFromFilePath`, and `getFilePathFromLineContent` maps a line back to its
 * path. On OK the whole map goes to `CCodeFileLinkManager`; Cancel raises
 * `OperationCanceledException`.
 */
package fenroNix.autosar21;

import autosar21.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar21.swcomponent.implementation.Code;
import autosar21.swcomponent.implementation.Implementation;
import autosar21.swcomponent.internalbehavior.RunnableEntity;

import com.calveria.ab.asim.Activator;
import com.calveria.ab.common21.utils.IdentifiableUtil21;
import com.calveria.eclipse.dialogs.CustomDialog;
import com.calveria.eclipse.dialogs.IField;
import com.calveria.eclipse.dialogs.ListField;
import com.calveria.swt.actions.Action;

import core.autosar21.cCodeFileConfiguration.CCodeFileLinkManager;
import core.autosar21.cCodeFileConfiguration.CCodeFileLinkManager.CCodeDescription;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

import util.autosar21.ModelAnalysis;

public class CCodeLinkWizard {

	/**
	 * runnables must be non-empty, since its first element is selected at start-up with get(0).
	 */
	public static void main(final IProject project, Implementation implementation, final List<RunnableEntity> runnables) {
		final Map<RunnableEntity, CCodeFileLinkManager.CCodeDescription> cCodeDescriptionMap = getFileUrls(project, implementation, runnables);

		ListField<RunnableEntity> runnableListField = new ListField<RunnableEntity>("Runnables", runnables) {

			@Override
			public String getText(RunnableEntity element) {
				return ModelAnalysis.eINSTANCE.getFullyQualifiedName(element);
			}
		};
		// One runnable at a time, so the file list always belongs to a single runnable.
		runnableListField.setMultiple(false);

		final ListField<String> filePathListField = new ListField<String>("Files");
		filePathListField.addAction(new Action.Stub("Add") {
			@Override
			public void run() {
				final RunnableEntity selection = runnableListField.getSelection();
				if (selection == null) return;

				// Start the file dialog in a sibling "sources" folder if there is one
				IFile impl_file = WorkspaceSynchronizer.getFile(selection.eResource());
				IContainer impl_dir = impl_file == null? null: impl_file.getParent();
				IContainer src_dir = null;
				// Any exception from resolving the folder is swallowed and leaves src_dir null.
				// The dialog then falls back to the model file's own folder, or to "" when the
				// model is not in the workspace.
				try { src_dir = impl_dir == null? null: impl_dir.getFolder(Path.fromPortableString("../sources")); } catch(Exception exc) {}
				IContainer dir = src_dir != null && src_dir.isAccessible()? src_dir: impl_dir;
				IPath location = dir == null? null: dir.getLocation();
				String path = location == null? "": location.toString();

				String filePath = getFilePath(path);
				if (filePath == null || filePath.isEmpty()) return;

				CCodeDescription cd = cCodeDescriptionMap.get(selection);

				cd.filePathList.add(filePath);
				updateFileList(filePathListField, cd);
			}
		});
		filePathListField.addAction(new Action.Stub("Remove") {
			@Override
			public void run() {
				RunnableEntity selection = runnableListField.getSelection();
				if (selection == null) return;
				String lineContent = filePathListField.getSelection();
				if (lineContent == null) return;
				// The selected display line is mapped back to the stored path, since the list
				// holds path strings.
				String filePath = getFilePathFromLineContent(lineContent);
				CCodeDescription cd = cCodeDescriptionMap.get(selection);

				cd.filePathList.remove(filePath);
				updateFileList(filePathListField, cd);
			}
		});

		runnableListField.addPropertyChangeListener(new PropertyChangeListener() {

			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				final RunnableEntity entity = runnableListField.getSelection();
				if (entity == null) {
					filePathListField.setEnabled(false);
					return;
				}
				filePathListField.setEnabled(true);
				updateFileList(filePathListField, cCodeDescriptionMap.get(entity));
			}
		});
		// The explicit updateFileList call fills the file list for the first runnable straight
		// away.
		runnableListField.setSelection(runnables.get(0));
		updateFileList(filePathListField, cCodeDescriptionMap.get(runnables.get(0)));

		final CustomDialog dialog = new CustomDialog(null, "AutosarBuilder", "Runnable C Code", "Link Files to runnable entities for implementation "+IdentifiableUtil21.getFullyQualifiedName(implementation), new IField[] { runnableListField, filePathListField });
		if (dialog.open() == Dialog.OK) {
			CCodeFileLinkManager job = new CCodeFileLinkManager(project, implementation, cCodeDescriptionMap);
			IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			IResourceRuleFactory ruleFactory = root.getWorkspace().getRuleFactory();
			job.setRule(new MultiRule(new ISchedulingRule[] { ruleFactory.refreshRule(root), ruleFactory.modifyRule(root), ruleFactory.createRule(root), }));
			job.setUser(true);
			job.schedule();
		} else {
			throw new OperationCanceledException();
		}
	}

	/**
	 * A null description leaves the field's current contents as they are.
	 */
	protected static void updateFileList(ListField<String> filePathListField, CCodeDescription cd) {
		if (cd == null) return;
		List<String> filePathForField = new ArrayList<String>();
		for(String filePath : cd.filePathList) {
			String line = getLineContentFromFilePath(filePath);
			filePathForField.add(line);
		}
		filePathListField.setValue(filePathForField);
	}

	private static String getLineContentFromFilePath(String filePath) {
		File file = new File(filePath);
		// Example: "/ws/src/Run.c" becomes "Run.c [/ws/src/Run.c]".
		return file.getName() + " [" + filePath + "]";
	}

	/**
	 * Inverse of getLineContentFromFilePath: "Run.c [/ws/src/Run.c]" yields "/ws/src/Run.c".
	 */
	private static String getFilePathFromLineContent(String lineContent) {
		// The path runs from after the first " [" to the closing "]" at the end of the line.
		return lineContent.substring(lineContent.indexOf(" [")+2, lineContent.length()-1);
	}

	private static Map<RunnableEntity, CCodeDescription> getFileUrls(IProject project, Implementation implementation, List<RunnableEntity> runnables) {
		// Each runnable gets an entry even when it has no files, so Add and Remove always find a
		// description.
		Map<RunnableEntity, CCodeDescription> cCodeDescriptionMap = new HashMap<RunnableEntity, CCodeDescription>();
		for(RunnableEntity runnable : runnables) {
			CCodeDescription codeDescription = new CCodeDescription();
			cCodeDescriptionMap.put(runnable, codeDescription);

			Code cd = implementation.getCodeDescriptor();
			// Without a code descriptor the runnable keeps an empty path list.
			if (cd == null) continue;
			
			EList<Xfile> xfiles = cd.getXfiles();
			for(Xfile xfile : xfiles) {
				// Only files whose runnable equals the current one are added to its list.
				RunnableEntity xfileRunnable = ModelAnalysis.eINSTANCE.getRunnableEntity(xfile);
				if (runnable.equals(xfileRunnable)) {
					try {
						// The file's AbsoluteName extension is read as a URI and turned into a
						// path. That path is resolved as a file of the project, and its filesystem
						// location is stored. A malformed URI prints a stack trace and skips only
						// that file.
						URI pathURI = new URI((String) xfile.getExtensions().get("com.calveria.ab.asim.AbsoluteName"));
						final IFile file = project.getFile(URIUtil.toPath(pathURI).toOSString());
						codeDescription.filePathList.add(file.getLocation().toString());
					} catch (URISyntaxException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		return cCodeDescriptionMap;
	}

	private static String getFilePath(final String initValue) {
		final Display display = Activator.getInstance().getWorkbench().getDisplay();
		// A one-element array lets the runnable run on the UI thread hand the chosen path back.
		final String[] filePath = new String[] { "" };

		// syncExec blocks until the dialog closes. With no usable display the result stays "",
		// which the Add action treats as nothing chosen.
		if (display != null && !display.isDisposed()) display.syncExec(new Runnable() {
			@Override
			public void run() {
				if (display.isDisposed()) return;
				FileDialog fd = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
				fd.setText("Select a C/H/Obj file");
				String[] filterExt = { "*.c", "*.h", "*.obj", "*.o" };
				fd.setFilterExtensions(filterExt);
				fd.setFilterPath(initValue);
				// open returns null when the user cancels, and that null is passed on to the
				// caller.
				filePath[0] = fd.open();
			}
		});
		if (filePath[0] == null) return null;
		// Backslashes become forward slashes, matching the form of the locations read back through
		// IPath.toString in getFileUrls.
		return filePath[0].replace('\\', '/');
	}

}
