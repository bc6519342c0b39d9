/*
 * Adds a menu action that regenerates the scenario API of a selected AUTOSAR 2.1 scenario project.
 * Both isActivable and run rely on getSimuProject to decide whether the selection qualifies.
 * updateLabel runs on initialization and on every activation check, so the label always shows the
 * current ASIM license state. run checks the license and the project, optionally rebuilds the
 * composition of the simulated component, and generates the API from it. It then removes the
 * intermediate composition file.
 */
package scripts.scenarioProject.autosar21;

import autosar21.swcomponent.components.AtomicSoftwareComponentType;
import autosar21.swcomponent.components.SensorActuatorSoftwareComponentType;
import autosar21.swcomponent.composition.CompositionType;
import autosar21.util.Autosar21ReleaseDescriptor;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import core.autosar21.configuration.model.CompositionGenerator;
import core.autosar21.projectCreation.ScenarioProjectCreationManager;

import java.io.IOException;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;

import util.autosar21.ModelAnalysis;
import util.common.SystemUtil;

public abstract class UpdateScenarioAPI implements IActionScript {

	  @Override
	  public void initialize(ActionScriptContext sc) {
		sc.setImageDescriptor(Activator.getImageDescriptor("icons/fenvovio/NewASimScenarioProject.gif")); //$NON-NLS-1$
		updateLabel(sc);
	  }
	  
	  @Override
	  public boolean isActivable(ActionScriptContext sc) {
		  updateLabel(sc);
		  // Only the project checks decide activation. A missing license changes the label but not
		  // this result, and run then refuses to act.
		  if (getSimuProject(sc)!=null) {
			  return true;
		  }
		  return false;
	  }
	  
	  protected IProject getSimuProject(ActionScriptContext sc) {
		  if(!sc.selectionMatches(IProject.class)) {
			  return null;
		  }
		  
		  IProject prj = (IProject)sc.getSelection();
		  
		  if(!prj.isAccessible()) {
			  return null;
		  }
		  
			// A CoreException while reading the release or the nature is treated as "not a
			// scenario project", not reported as an error.
			try {
				AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil.getAutosarRelease(prj);
				// This compares by identity against the 2.1 descriptor singleton, so a project set
				// to any other release is rejected.
				if(autosarRelease != Autosar21ReleaseDescriptor.INSTANCE) {
					return null;
				}
				if( prj.hasNature("com.calveria.ab.asim.asimScenarioNature") ) { //$NON-NLS-1$
					return prj;
				}
				return null;
			} catch (CoreException e) {
				return null;
			}
	  }

	  protected void updateLabel(ActionScriptContext sc) {
		  // The label is recomputed from the token's checkout flag on each call, so it follows
		  // license changes between menu displays.
		  if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) {
			  sc.setLabel("ASim/Update Scenario API (no license)");
		  }
		  else {
		  sc.setLabel("ASim/Update Scenario API "); //$NON-NLS-1$
		  }
	  }
	  
	  /**
	   * Regenerate the scenario API of the selected scenario project
	   */
	  @Override
	  public boolean run(ActionScriptContext sc) {
		  // Check Licence
		  if(!AutosarBuilderLicenseManagement.getDefault().getToken("ASIM").checkout) {
			  return false;
		  }
		  
		  // These are the same checks isActivable uses. A null result ends the action with failure
		  // before anything is generated.
		  IProject prj = getSimuProject(sc);
		  if(prj==null) {
			  return false;
		  }

		  // Simulated Component
		  try {
			  String componentName = SystemUtil.eINSTANCE.getSimulatedComponent(prj);
			  // This composition, looked up by name, is used as-is only when no atomic or
			  // sensor-actuator component of that name is found.
			  CompositionType compositionType = ModelAnalysis.eINSTANCE.findComposition(prj, componentName);
			  
			  AtomicSoftwareComponentType atomicComponentType = ModelAnalysis.eINSTANCE.findAtomicSoftwareComponentType(prj, componentName);
			  SensorActuatorSoftwareComponentType sensorActuatorComponentType = ModelAnalysis.eINSTANCE.findSensorActuatorSoftwareComponentType(prj, componentName);
			  // An atomic match wins over a sensor-actuator match. The sensor-actuator type is
			  // assignable to the atomic variable, so either one can feed the generator.
			  if (atomicComponentType != null || sensorActuatorComponentType != null) {
				  AtomicSoftwareComponentType component = null;
				  if (atomicComponentType != null) {
					  component = atomicComponentType;
				  }
				  else if (sensorActuatorComponentType != null) {
					  component = sensorActuatorComponentType;
				  }
				  CompositionGenerator compositionGenerator = new CompositionGenerator(prj, component);
				  // A non-OK status stops here, before any API generation or file deletion.
				  IStatus status = compositionGenerator.generate(new NullProgressMonitor());
				  if (!status.isOK()) {
					  return false;
				  }
				  
				  // The freshly generated composition replaces the one found by name, so the API
				  // reflects the component as currently defined.
				  compositionType = compositionGenerator.getCompositionType();
			  }

			  // Scenario API
			  IStatus status = ScenarioProjectCreationManager.generateScenarioAPI(prj, compositionType, null);
			  // The API status is checked only after cleanup, so the composition file is removed
			  // whether or not generation succeeded.
			  IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			  // The path is relative to the workspace root. For example, project Demo gives
			  // Demo/ASim_Composition.arxml.
			  String composition = prj.getName() + "/ASim_Composition.arxml";
			  IFile compositionFile = root.getFile(new Path(composition));
			  if (compositionFile.exists()) {
				  try {
					// A forced delete (true) removes the file even if it is out of sync with the
					// file system. If deletion fails, run returns false even when API generation
					// succeeded.
					compositionFile.delete(true, null);
				} catch (CoreException e) {
					e.printStackTrace();
					return false;
				}
			  }
			  
			  if (status.isOK()) {
				  return true;
			  }
			  else {
				  return false;
			  }
		  } catch (IOException e) {
			// An IOException from any step in the try block is printed and reported as failure, so
			// the composition file may be left in place.
			e.printStackTrace();
			return false;
		  }
	  }

	  @Override
	  public void release(ActionScriptContext sc) {

	  }

}
