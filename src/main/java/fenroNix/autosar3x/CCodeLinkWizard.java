/*
 * Shows a dialog for linking existing source, header or object files to the runnables of one
 * implementation, then schedules a workspace job that applies the links. The first per-runnable
 * file lists come from the first code descriptor of the implementation. The Add and Remove actions
 * edit those lists in place, so the map given to the job holds the user's final edits. Paths are
 * shown as "name [path]" and turned back into paths when removed. Cancelling throws
 * OperationCanceledException.
 */
package fenroNix.autosar3x;

import autosar3x.commonstructure.implementation.Code;
import autosar3x.commonstructure.implementation.Implementation;
import autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;

import com.calveria.ab.asim.Activator;
import com.calveria.ab.common30.utils.IdentifiableUtil30;
import com.calveria.eclipse.dialogs.CustomDialog;
import com.calveria.eclipse.dialogs.IField;
import com.calveria.eclipse.dialogs.ListField;
import com.calveria.swt.actions.Action;

import core.autosar30.cCodeFileConfiguration.CCodeFileLinkManager;
import core.autosar30.cCodeFileConfiguration.CCodeFileLinkManager.CCodeDescription;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

import util.autosar30.ModelAnalysis;

public class CCodeLinkWizard {


  /**
   * runnables must hold at least one element, since the first one is preselected.
   */
  public static void main(final IProject project, final SwcImplementation implementation, final List<RunnableEntity> runnables) {
    final Map<RunnableEntity, CCodeDescription> cCodeDescriptionMap = getFileUrls(project, implementation, runnables);
    final ListField<RunnableEntity> runnableListField = new ListField<RunnableEntity>("Runnables", runnables){
      @Override
      public String getText(RunnableEntity element) {
        return ModelAnalysis.eINSTANCE.getFullyQualifiedName(element);
      }
    };
    // Single selection keeps one runnable current, whose list the Add and Remove actions edit.
    runnableListField.setMultiple(false);
    
    final ListField<String> filePathListField =  new ListField<String>("Files"); //$NON-NLS-1$
    filePathListField.addAction(new Action.Stub("Add"){ //$NON-NLS-1$
      @Override
      public void run() {
        RunnableEntity selection = runnableListField.getSelection();
        if (selection == null) return;
        // The start folder is the "sources" folder reached by resolving "../sources" against the
        // folder of the model file that holds the runnable, if that folder is accessible.
        // Otherwise it is the model file's own folder, or an empty string when there is none.
        IFile impl_file = WorkspaceSynchronizer.getFile(selection.eResource());
        IContainer impl_dir = (impl_file == null) ? null : impl_file.getParent();
        IContainer src_dir;
        // Any failure while building the sources folder falls back to the model file's folder.
        try { src_dir = (impl_dir == null) ? null : impl_dir.getFolder(Path.fromPortableString("../sources")); } catch(Exception exc) { src_dir = null; }
        IContainer dir = ((src_dir != null) && src_dir.isAccessible()) ? src_dir : impl_dir;
        IPath location = (dir == null) ? null : dir.getLocation();
        String path = (location == null) ? "" : location.toString(); //$NON-NLS-1$
        String filePath = getFilePath(path);
        // A cancelled file dialog returns null and adds nothing.
        if (filePath != null && !filePath.isEmpty()) {
          CCodeDescription cd = cCodeDescriptionMap.get(selection);
          cd.filePathList.add(filePath);
          updateFileList(filePathListField, cd);
        }
      }
    });


    filePathListField.addAction(new Action.Stub("Remove"){ //$NON-NLS-1$
      @Override
      public void run() {
        RunnableEntity selection = runnableListField.getSelection();
        if (selection == null) return;
        String lineContent = filePathListField.getSelection();
        if (lineContent == null) return;
        // The list shows "name [path]", so the stored path is recovered before removing it.
        String filePath = getFilePathFromLineContent(lineContent);
        CCodeDescription cd = cCodeDescriptionMap.get(selection);
        cd.filePathList.remove(filePath);
        updateFileList(filePathListField, cd);
      }
    });

    // Reacts to any property change; a null selection disables the file list.
    runnableListField.addPropertyChangeListener(new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        RunnableEntity entity = runnableListField.getSelection();
        if (entity == null) {
          // indicate no selection made
          filePathListField.setEnabled(false);
          return;
        }
        filePathListField.setEnabled(true);
        updateFileList(filePathListField, cCodeDescriptionMap.get(entity));
      }
    });

    runnableListField.setSelection(runnables.get(0));
    // Loads the file list of the preselected runnable directly.
    updateFileList(filePathListField, cCodeDescriptionMap.get(runnables.get(0)));


    CustomDialog dialog = new CustomDialog(null, "AutosarBuilder", "Runnable C Code", "Link Files to runnable entities for implementation " + IdentifiableUtil30.getFullyQualifiedName(implementation), 
        new IField[] { 
        runnableListField, 
        filePathListField, 
    });
    int ret = dialog.open();

    if ( Dialog.OK == ret )
    {

      // The job receives the same map that the Add and Remove actions edited.
      CCodeFileLinkManager job = new CCodeFileLinkManager(project, implementation, cCodeDescriptionMap);
      IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
      IResourceRuleFactory ruleFactory = root.getWorkspace().getRuleFactory();
      job.setRule(new MultiRule(new ISchedulingRule[] {
        ruleFactory.refreshRule(root),
        ruleFactory.modifyRule(root),
        ruleFactory.createRule(root)
      }));
      job.setUser(true);
      job.schedule();
    }
    else {
      // Callers must handle this exception to tell a cancel apart from a scheduled link job.
      throw new OperationCanceledException();
    }

  }


  /**
   * A null description leaves the field's content unchanged.
   */
  protected static void updateFileList(ListField<String> filePathListField, CCodeDescription cd) {
    if (cd == null) return;
    List<String> filePathForField = new ArrayList<String>();
    for (String filePath : cd.filePathList) {
      String line = getLineContentFromFilePath(filePath);
      filePathForField.add(line);
    }
    filePathListField.setValue(filePathForField);
  }

  /**
   * "C:/w/a.c" is shown as "a.c [C:/w/a.c]".
   */
  private static String getLineContentFromFilePath(String filePath) {
    File file = new File(filePath);
    return file.getName() + " [" + filePath + "]";
  }

  private static String getFilePathFromLineContent(String lineContent)
  {
    // Reverses getLineContentFromFilePath by taking the text between the first " [" and the final
    // "]": "a.c [/ws/src/a.c]" gives "/ws/src/a.c".
    return lineContent.substring(lineContent.indexOf(" [") + 2, lineContent.length() - 1);
  }

  /*
   * Collects, per runnable, the locations of the files linked to it in the
   * first code descriptor of the implementation.
   */
  private static Map<RunnableEntity, CCodeDescription> getFileUrls(IProject project, Implementation implementation, List<RunnableEntity> runnables) {
    Map <RunnableEntity, CCodeDescription> cCodeDescriptionMap = new HashMap <RunnableEntity, CCodeDescription>();
    for (RunnableEntity runnable : runnables) {
      CCodeDescription codeDescription = new CCodeDescription();
      cCodeDescriptionMap.put(runnable, codeDescription );
      // Every runnable gets an entry, even if it has no linked files or the implementation has no
      // code descriptor, so later lookups by runnable find a description.
      EList<Code> codeList = implementation.getCodeDescriptors();
      if (codeList == null || codeList.isEmpty()) {
        continue;
      }
      // Only the first code descriptor is read; any further ones are ignored.
      Code cd = codeList.get(0);
      if (cd == null) {
        continue;
      }
      EList<Xfile> xfiles = cd.getXfiles();
      for (Xfile xfile : xfiles) {
        // A file belongs to this runnable when the runnable resolved from the file entry equals
        // it.
        RunnableEntity xfileRunnable = ModelAnalysis.eINSTANCE.getRunnableEntity(xfile);
        if (runnable.equals(xfileRunnable)) {
          // The URL path is resolved inside the project and stored as an absolute filesystem
          // location with forward slashes.
          IFile file = project.getFile(xfile.getUrl().getValue().getPath());
          codeDescription.filePathList.add(file.getLocation().toString());
        }
      }
    }
    return cCodeDescriptionMap;
  }


  /**
   * Opens the file dialog through syncExec, so it runs on the UI thread and the caller waits for
   * it. It returns null on cancel and an empty string when no display is usable.
   */
  private static String getFilePath(final String initValue) {
    final IWorkbench wb = Activator.getInstance().getWorkbench();
    final Display display = wb.getDisplay();

    final String[] filePath = {""};
    if (display != null && !display.isDisposed()) {
      display.syncExec(new Runnable() {
        public void run() {
          if (!display.isDisposed()) {
            FileDialog fd = new FileDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
            fd.setText("Select a C/H/Obj file"); //$NON-NLS-1$
            String[] filterExt = { "*.c", "*.h", "*.obj", "*.o" }; //$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$ $NON-NLS-4$
            fd.setFilterExtensions(filterExt);
            fd.setFilterPath(initValue);
            filePath[0] = fd.open();
          }
        }
      });
    }
    if (filePath[0] == null) {
      return null;
    }

    // Backslashes become forward slashes, so "C:\w\a.c" becomes "C:/w/a.c", matching the form that
    // locations from getFileUrls take.
    return filePath[0].replace('\\', '/');
  }
}
