/*
 * Regenerates the C code of one runnable into one Xfile's file. The provider creates one instance
 * per Xfile, holding the implementation, the workspace file and the Xfile. isActivable relabels
 * the menu entry with the file's name and location and accepts implementation, component or
 * runnable selections. run maps the Xfile's runnable to a CCodeDescription of the file's folder
 * and name, then schedules a CCodeFileCreationManager job for that single implementation under a
 * rule covering the whole workspace.
 */
package scripts.cCode.autosar3x;

import autosar3x.commonstructure.implementation.Implementation;
import autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import core.autosar30.cCodeFileConfiguration.CCodeFileCreationManager;
import core.autosar30.cCodeFileConfiguration.CCodeFileCreationManager.CCodeDescription;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceRuleFactory;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.MultiRule;
import org.eclipse.emf.ecore.EObject;

import util.autosar30.ModelAnalysis;
import util.common.FileManagement;

public abstract class UpdateCCodeFile implements IActionScript {

	/**
	 * Set once by the constructor; file is the workspace file that xfile points to.
	 */
	IFile file;
	Xfile xfile;
	SwcImplementation implementation;
	
	public UpdateCCodeFile(SwcImplementation implementation, IFile file, Xfile xfile) {
		this.file=file;
		this.xfile=xfile;
		this.implementation=implementation;
	}
	public void initialize(ActionScriptContext sc) {
		// isActivable overwrites this label with the file's name and location.
		sc.setLabel("Implementation/Update/Error");
	}



	public boolean isActivable(ActionScriptContext sc) {
		// The label ends in the file's file-system path, e.g. a.c in Src_C of a project at /ws/p
		// gives "Implementation/Update/a.c [/ws/p/Src_C/a.c]".
		sc.setLabel("Implementation/Update/"+file.getName()+" ["+file.getLocation().toOSString()+"]");
		if (	sc.selectionMatches(Implementation.class) ||
				sc.selectionMatches(AtomicSoftwareComponentType.class) ||
				sc.selectionMatches(RunnableEntity.class)
		) return true;
		return false;
	}


	public boolean run(ActionScriptContext sc) {
		Object selection = sc.getSelection();
		IProject project = FileManagement.eINSTANCE.getProject((EObject) selection);
		
		RunnableEntity re =null;
		// The runnable comes from the Xfile, not from the selection; with no implementation or no
		// mapped runnable, run returns false and schedules nothing.
		if (implementation!=null) re = ModelAnalysis.eINSTANCE.getRunnableEntity(xfile);
		if (re==null) return false;
		// Splits the file's location into folder and name, e.g. /ws/p/Src_C/a.c gives
		// "/ws/p/Src_C" and "a.c".
		CCodeDescription cCodeDescription = new CCodeDescription(file.getLocation().removeLastSegments(1).toString(),file.getLocation().lastSegment());
		Map<RunnableEntity, CCodeDescription> runnableCCodeToUpdate = new HashMap<RunnableEntity, CCodeDescription>();
		runnableCCodeToUpdate.put(re, cCodeDescription );
		// The job takes implementations mapped to runnable-to-file maps; here both maps hold
		// exactly one entry.
		Map<SwcImplementation, Map<RunnableEntity, CCodeDescription>> implementationsToGenerate = new HashMap<SwcImplementation, Map<RunnableEntity, CCodeDescription>>();
		implementationsToGenerate.put(implementation, runnableCCodeToUpdate);
		
		CCodeFileCreationManager job = new CCodeFileCreationManager(project, implementationsToGenerate, false);
		
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		IResourceRuleFactory ruleFactory = root.getWorkspace().getRuleFactory();
		// The combined refresh, modify and create rules on the workspace root keep other jobs that
		// hold rules on workspace resources from running alongside the generation.
		job.setRule(new MultiRule(new ISchedulingRule[] {ruleFactory.refreshRule(root), ruleFactory.modifyRule(root), ruleFactory.createRule(root)}));
		// Marks the job as user-initiated, so the platform may show its progress to the user.
		job.setUser(true);
		job.schedule();
		
		// True only means the job is scheduled; the file is written later, when the job runs.
		return true;
	}


	public void release(ActionScriptContext sc) {
	}

}
