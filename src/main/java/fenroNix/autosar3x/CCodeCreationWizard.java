/*
 * Shows a dialog where the user picks a source folder, checks which implementations and runnables
 * get C code and edits one file name per runnable, then schedules a workspace job that writes the
 * files. Every runnable starts with an empty folder and the name of its short name plus ".c".
 * These values are kept in one map that is shared by the listeners, the validators and the final
 * collection step. Selecting a component refills the runnable list, and selecting a runnable loads
 * its file name. Editing that name writes it back to the selected runnable's map entry.
 */
package fenroNix.autosar3x;

import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;

import com.calveria.eclipse.dialogs.CustomDialog;
import com.calveria.eclipse.dialogs.IField;
import com.calveria.eclipse.dialogs.ListField;
import com.calveria.eclipse.dialogs.SectionField;
import com.calveria.eclipse.dialogs.TextField;
import com.calveria.eclipse.dialogs.validators.RegexValidator;
import com.calveria.eclipse.dialogs.validators.ValueValidator;
import com.calveria.swt.actions.Action;

import core.autosar30.cCodeFileConfiguration.CCodeFileCreationManager;
import core.autosar30.cCodeFileConfiguration.CCodeFileCreationManager.CCodeDescription;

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
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;

import util.autosar30.ModelAnalysis;
import util.common.SystemUtil;

public class CCodeCreationWizard {

  /**
   * The runnable list of selectedImplementation seeds the runnable field, so impl2RunnableMap must
   * contain that key; finishedCallback may be null, as the job checks it before running it.
   */
  public static void main(final IProject project, SwcImplementation selectedImplementation, final Map<SwcImplementation, List<RunnableEntity>> impl2RunnableMap, final Runnable finishedCallback) {
    // Map from RunnableEntity to CCodeDescription
    final Map<RunnableEntity, CCodeDescription> runnableCodeLocationMap = new HashMap<RunnableEntity, CCodeDescription>();

    // populate with data from Implementation
    for (SwcImplementation implementation : impl2RunnableMap.keySet()) {
      // Keys are runnables alone, so a runnable listed under two implementations shares one
      // description, the later put replacing the earlier; a runnable named "Init" starts as
      // "Init.c".
      for (RunnableEntity entity : impl2RunnableMap.get(implementation)) {
        runnableCodeLocationMap.put(entity, new CCodeDescription("", entity.getShortName() + ".c"));
      }
    }

    // Create a text field with the last selected dir.
    final TextField folderField = new TextField("Source folder");
    // lastDir is static, so the folder chosen in an earlier run of this dialog is prefilled.
    if(lastDir != null) {
      folderField.setValue(lastDir);
    }
    // Create the "browse" button.
    Action folderBtn = new Action.Stub("Browse...") {
      @Override
      public void run() {
        String initValue = null;

        // The browse dialog starts in the typed folder, else in lastDir, else with null, leaving
        // the start folder to the dialog.
        if(folderField.getValue()!=null && !folderField.getValue().isEmpty()) {
          initValue = folderField.getValue();
        } else if(lastDir != null) {
          initValue = lastDir;
        }

        String sourceFolderPath = SystemUtil.eINSTANCE.openDirectoryDialog("Source Folder Selection", "Select a source folder", initValue);
        // A cancelled or empty choice leaves both the field and lastDir unchanged.
        if(sourceFolderPath!=null && !sourceFolderPath.isEmpty()) {
          folderField.setValue(sourceFolderPath);
          lastDir = sourceFolderPath;
        }
      }
    };


    folderField.addAction(folderBtn);
    // Rejects an empty path first, then anything that is not an existing directory, so a path to a
    // regular file fails with "does not exist".
    folderField.setValidator(new ValueValidator<String>() {
      @Override
      public boolean isValid(String path) {
        if(path.isEmpty()) {
          setMessage("Source Folder is empty");
          setMessageType(IMessageProvider.ERROR);
          return false;
        }
        File folder = new File(path);
        if((folder.exists() && folder.isDirectory()) == false) {
          setMessage("Source Folder does not exist");
          setMessageType(IMessageProvider.ERROR);
          return false;
        }
        return true;
      }
    });

    // The list is a copy of the key set, so its order follows HashMap iteration; each row shows
    // the qualified name of the component that owns the behavior.
    final ListField<SwcImplementation> componentListField = new ListField<SwcImplementation>("Components", new ArrayList<SwcImplementation>(impl2RunnableMap.keySet())){
      @Override
      public String getText(SwcImplementation element) {
          AtomicSoftwareComponentType component = element.getBehavior().getComponent();
          return ModelAnalysis.eINSTANCE.getFullyQualifiedName(component);
      }
    };
    componentListField.setCheckable(true);
    componentListField.setSelection(selectedImplementation);
    final ListField<RunnableEntity> runnableListField = new ListField<RunnableEntity>("Runnables", impl2RunnableMap.get(selectedImplementation)){
      @Override
      public String getText(RunnableEntity element) {
        return ModelAnalysis.eINSTANCE.getFullyQualifiedName(element);
      }
    };
    runnableListField.setCheckable(true);

    // Reacts to any property change, not only selection; the runnable list is enabled only while
    // the selected component is checked, and selecting its first runnable fires the runnable
    // listener that reloads the file name.
    componentListField.addPropertyChangeListener(new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        SwcImplementation entity = componentListField.getSelection();
        if (entity == null) {
          // indicate no selection made
          runnableListField.setEnabled(false);
          return;
        }
        runnableListField.setValue(impl2RunnableMap.get(entity));
        runnableListField.setEnabled(componentListField.getCheckedElements().contains(entity));
        // select the first runnable of the newly selected component
        runnableListField.setSelection(impl2RunnableMap.get(entity).get(0));
      }
    });

    final TextField filenameField = new TextField("Filename");
    // Writes into the entry of the currently selected runnable; when the runnable listener loads a
    // new name into the field, this fires again and stores the same value back.
    filenameField.addPropertyChangeListener(new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        if ("value".equals(evt.getPropertyName())) {
          RunnableEntity entity = runnableListField.getSelection();
          runnableCodeLocationMap.get(entity).filename = filenameField.getValue();
        }
      }
    });
    // Whole names such as "Init.c" or "Init_1.h" pass, while "Init.cpp", "my-file.c" and ".c"
    // fail.
    filenameField.setValidator(new RegexValidator("[a-zA-Z0-9_]+\\.[ch]$", "Filename must be a valid file name.", IMessageProvider.ERROR));

    // Checks the shared map for every checked runnable under every checked component, so an
    // invalid name stored for a runnable of a component not on display still blocks the dialog;
    // only the first offender is reported.
    componentListField.setValidator(new ValueValidator<List<SwcImplementation>>() {
      @Override
      public boolean isValid(List<SwcImplementation> implList) {
        for ( SwcImplementation impl: implList) {
          if (componentListField.getCheckedElements().contains(impl)) {
            for (RunnableEntity re: impl2RunnableMap.get(impl)) {
              if (runnableListField.getCheckedElements().contains(re)) {
                CCodeDescription cl = runnableCodeLocationMap.get(re);
                String filename = cl.filename;
                if (filename.matches("[a-zA-Z0-9_]+\\.[ch]$") == false) {
                  String runnable = ModelAnalysis.eINSTANCE.getFullyQualifiedName(re);
                  String component = ModelAnalysis.eINSTANCE.getFullyQualifiedName(impl.getBehavior().getComponent());
                  setMessage(new StringBuilder("Filename of Runnable \"").append(runnable).append("\" contained in ASWC \"").append(component).append("\" must be a valid file name.").toString());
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
    // Checks only the runnables in the list's current value, that is, those of the selected
    // component.
    runnableListField.setValidator(new ValueValidator<List<RunnableEntity>>() {
      @Override
      public boolean isValid(List<RunnableEntity> runnableEntityList) {
        for (RunnableEntity re: runnableEntityList) {
          if (runnableListField.getCheckedElements().contains(re)) {
            CCodeDescription cl = runnableCodeLocationMap.get(re);
            String filename = cl.filename;
            if (filename.matches("[a-zA-Z0-9_]+\\.[ch]$") == false) {
              setMessage(new StringBuilder("Filename of Runnable \"").append(ModelAnalysis.eINSTANCE.getFullyQualifiedName(re)).append("\" must be a valid file name.").toString());
              setMessageType(IMessageProvider.ERROR);
              return false;
            }
          }
        }
        return true;
      }
    });

    // Wraps the file name field so that it is enabled and disabled as one unit.
    final SectionField  entitySectionField = new SectionField("Selected runnable entity", new IField[] { filenameField });
    runnableListField.addPropertyChangeListener(new PropertyChangeListener() {

      @Override
      public void propertyChange(PropertyChangeEvent evt) {
        RunnableEntity entity = runnableListField.getSelection();
        if (entity == null) {
          // indicate no selection made
          entitySectionField.setEnabled(false);
          return;
        }
        filenameField.setValue(runnableCodeLocationMap.get(entity).filename);
        // The name is editable only when the runnable is checked and the runnable list itself is
        // enabled, which needs its component to be checked.
        entitySectionField.setEnabled(runnableListField.getCheckedElements().contains(entity) && runnableListField.isEnabled());
      }
    });

    // All components start checked, and all runnables of every implementation start checked,
    // because the map's keys span all of them.
    componentListField.setCheckedElements(new ArrayList<SwcImplementation>(impl2RunnableMap.keySet()));
    runnableListField.setCheckedElements(new ArrayList<RunnableEntity>(runnableCodeLocationMap.keySet()));
    CustomDialog dialog = new CustomDialog(null, "AutosarBuilder", "Runnable C Code", "Create C code of runnable entities", 
        new IField[] { 
        folderField, 
        componentListField, 
        runnableListField, 
        entitySectionField
    });
    
    // Cancel generates nothing and does not call finishedCallback.
    if(dialog.open() == Dialog.OK) {

      List<SwcImplementation> checkedImplementations = componentListField.getCheckedElements();
      List<RunnableEntity> checkedRunnables = runnableListField.getCheckedElements();

      // Prepare implementation - runnable - ccoddesc data 
      Map<SwcImplementation, Map<RunnableEntity, CCodeDescription>> implementationsToGenerate = new HashMap<SwcImplementation, Map<RunnableEntity, CCodeDescription>>();
      
      // Note that we create C Code only for the checked entities
      for (SwcImplementation implementation : checkedImplementations) {
        // The folder is stamped on a description only when its runnable is checked, so unchecked
        // runnables keep their old folder.
        Map<RunnableEntity, CCodeDescription> runnableCCodeToGenerate = new HashMap<RunnableEntity, CCodeDescription>();

        for (RunnableEntity re : impl2RunnableMap.get(implementation)) {
          if ( checkedRunnables.contains(re) ) {
            CCodeDescription ccodeDesc =  runnableCodeLocationMap.get(re);
            
            // Update the current source folder
            ccodeDesc.sourceFolder = folderField.getValue();
            
            if (runnableCodeLocationMap.containsKey(re)) {
              runnableCCodeToGenerate.put(re, runnableCodeLocationMap.get(re));
            }
          }
        }
        
        // An implementation whose runnables are all unchecked still gets an entry with an empty
        // map, so the check below skips the job only when no implementation is checked.
        implementationsToGenerate.put(implementation, runnableCCodeToGenerate);
      }

      // start job for final creation process:      
      if ( ! implementationsToGenerate.isEmpty() ) 
      {
        startGenerationProcess(project, implementationsToGenerate, finishedCallback);
      }
      
    }
  }


  /**
   * Runs the job's work and then the callback inside runInWorkspace, on the job's thread; the
   * callback runs whatever status is returned, but not if the super call throws.
   */
  private static void startGenerationProcess(final IProject project, 
      final Map<SwcImplementation, Map<RunnableEntity, CCodeDescription>> implementationsToGenerate,
      final Runnable finishedCallback) {
    // Save the project before modifying artifacts in a job
    EcorePlatformUtil.saveProject(project, false, new NullProgressMonitor());
    
    CCodeFileCreationManager job = new CCodeFileCreationManager(project, implementationsToGenerate, true) {
      @Override
      public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
        IStatus ret = super.runInWorkspace(monitor); 
        if(null!=finishedCallback) {
          finishedCallback.run();
        }
        return ret;
      }
    }; 
    IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    IResourceRuleFactory ruleFactory = root.getWorkspace().getRuleFactory();
    
    // Refresh, modify and create rules on the workspace root together make the job exclusive with
    // any other job that changes workspace resources.
    job.setRule(new MultiRule(new ISchedulingRule[] {
      ruleFactory.refreshRule(root),
      ruleFactory.modifyRule(root),
      ruleFactory.createRule(root)
    }));
    // Marks the job as user-initiated, so Eclipse shows its progress to the user.
    job.setUser(true);
    job.schedule();
  }

  /**
   * Shared by all calls for the life of the class, and set only by the Browse action, not by
   * typing a path.
   */
  private static String lastDir = null;
}
