/*
 * Adds a menu action that regenerates the scenario API of a selected AUTOSAR 3.x scenario project.
 * isActivable and run share getSimuProject, which accepts an accessible project only if it is set
 * to the 3.x release and carries the ASim scenario nature. run first requires the ASIM license
 * token. If the simulated component is an application or sensor-actuator component, run
 * regenerates its composition. It then prints a banner, generates the API, and deletes the
 * intermediate ASim_Composition.arxml file. updateLabel runs at initialization and at each
 * activation check, so the menu text tracks the license.
 */
package scripts.scenarioProject.autosar3x;

import autosar3x.swcomponent.components.ApplicationSoftwareComponentType;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.components.SensorActuatorSoftwareComponentType;
import autosar3x.swcomponent.composition.CompositionType;
import autosar3x.util.Autosar3xReleaseDescriptor;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.licensing.AutosarBuilderLicenseManagement;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import core.autosar30.configuration.model.CompositionGenerator;
import core.autosar30.projectCreation.ScenarioProjectCreationManager;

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

import util.autosar30.ModelAnalysis;
import util.common.SystemUtil;

/**
 * Update the scenario API files of the selected scenario project
 *
 */
public abstract class UpdateScenarioAPI implements IActionScript {

	  @Override
	  public void initialize(ActionScriptContext sc) {
		  sc.setImageDescriptor(Activator.getImageDescriptor("icons/fenvovio/NewASimScenarioProject.gif")); //$NON-NLS-1$
		  updateLabel(sc);
	  }
	  
	  @Override
	  public boolean isActivable(ActionScriptContext sc) {
		  updateLabel(sc);
		  // Activation depends on the selection only. An unlicensed user still sees an enabled
		  // entry, labelled "(no license)", and run returns false.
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
		  
		  // If reading the project release or nature throws CoreException, the project is treated
		  // as unsuitable and no error is shown.
		  try {
			AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil.getAutosarRelease(prj);
			// Identity comparison with the 3.x descriptor singleton, so a project on any other
			// release is rejected.
			if(autosarRelease != Autosar3xReleaseDescriptor.INSTANCE) {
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
		  // The label is rebuilt from the token's checkout flag on every call, never cached.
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
		  
		  // The same checks as isActivable. A project that does not qualify makes run return false
		  // without side effects.
		  IProject prj = getSimuProject(sc);
		  if(prj==null) {
			  return false;
		  }

		  // Simulated Component
		  try {
			  String componentName = SystemUtil.eINSTANCE.getSimulatedComponent(prj);
			  // The composition found by name is kept only when neither an application nor a
			  // sensor-actuator component of that name exists.
			  CompositionType compositionType = ModelAnalysis.eINSTANCE.findComposition(prj, componentName);
			  
			  ApplicationSoftwareComponentType applicationComponentType = ModelAnalysis.eINSTANCE.findApplicationSoftwareComponent(prj, componentName);
			 
			  SensorActuatorSoftwareComponentType sensorActuatorComponentType = ModelAnalysis.eINSTANCE.findSensorActuatorSoftwareComponentType(prj, componentName);
			  // An application component takes precedence over a sensor-actuator component. Both
			  // are assignable to the atomic type the generator expects.
			  if (applicationComponentType != null || sensorActuatorComponentType != null) {
				  AtomicSoftwareComponentType component = null;
				  if (applicationComponentType != null) {
					  component = applicationComponentType;
				  }
				  else if (sensorActuatorComponentType != null) {
					  component = sensorActuatorComponentType;
				  }
				  CompositionGenerator compositionGenerator = new CompositionGenerator(prj, component);
				  // A failed generation returns before any API generation or banner output.
				  IStatus status = compositionGenerator.generate(new NullProgressMonitor());
				  if (!status.isOK()) {
					  return false;
				  }
				  
				  // The newly generated composition replaces the looked-up one and becomes the
				  // input for API generation.
				  compositionType = compositionGenerator.getCompositionType();
			  }

			  // Scenario API
			  SystemUtil.out.println("\n***** ASim - " + prj.getName() + " Scenario Project update *****\n");
			  // The status is saved and checked only after the cleanup below, so the composition
			  // file is deleted even when generation fails.
			  IStatus status = ScenarioProjectCreationManager.generateScenarioAPI(prj, compositionType, null);
			  IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
			  // A workspace-relative path made of the project name and a fixed file name. For
			  // example, project Demo gives Demo/ASim_Composition.arxml.
			  String composition = prj.getName() + "/ASim_Composition.arxml";
			  IFile compositionFile = root.getFile(new Path(composition));
			  if (compositionFile.exists()) {
				  try {
					  // Forced deletion ignores out-of-sync state. A CoreException makes run
					  // return false regardless of the API status.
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
			  // An IOException raised anywhere in the try block is printed and returned as
			  // failure, skipping the file cleanup.
			  e.printStackTrace();
			  return false;
		  }
	  }

	  @Override
	  public void release(ActionScriptContext sc) {

	  }

}
