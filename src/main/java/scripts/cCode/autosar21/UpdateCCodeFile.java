/*
 * Menu action that regenerates one existing C file for the runnable tied to its Xfile in an
 * AUTOSAR 2.1 implementation. UpdateCCodeFilesProvider creates one instance per file through an
 * anonymous subclass and passes in the implementation, the workspace file and the Xfile.
 * isActivable relabels the entry with the file's name and location. run packs the three values
 * into the nested map that CCodeFileCreationManager expects and schedules that manager as a
 * workspace job.
 */
package scripts.cCode.autosar21;

import autosar21.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar21.swcomponent.components.AtomicSoftwareComponentType;
import autosar21.swcomponent.implementation.Implementation;
import autosar21.swcomponent.internalbehavior.RunnableEntity;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import core.autosar21.cCodeFileConfiguration.CCodeFileCreationManager;
import core.autosar21.cCodeFileConfiguration.CCodeFileCreationManager.CCodeDescription;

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

import util.autosar21.ModelAnalysis;
import util.common.FileManagement;

public abstract class UpdateCCodeFile implements IActionScript {
	
	/**
	 * These three fields are set only by the constructor and are read by isActivable and run.
	 */
	IFile file = null;
	Xfile xfile = null;
	Implementation implementation = null;
	
	
	public UpdateCCodeFile(Implementation implementation, IFile file, Xfile xfile) {
		this.file = file;
		this.xfile = xfile;
		this.implementation = implementation;
	}
	

	/* (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#initialize(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public void initialize(ActionScriptContext sc) {
		// This placeholder label is replaced by the file-specific label that isActivable sets.
		sc.setLabel("Implementation/Update/Error");
	}

	/* (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#isActivable(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public boolean isActivable(ActionScriptContext sc) {
		// The label is rebuilt on every check from the file name and its absolute OS location,
		// e.g. "Implementation/Update/a.c [/ws/p/src/a.c]".
		sc.setLabel("Implementation/Update/" + file.getName() + " [" + file.getLocation().toOSString() + "]");
		// Only an implementation, a component or a runnable selection enables the entry.
		if (! sc.selectionMatches(Implementation.class) 
		 && !sc.selectionMatches(AtomicSoftwareComponentType.class)
		 && !sc.selectionMatches(RunnableEntity.class)
				) return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#run(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public boolean run(ActionScriptContext sc) {
		Object selection = sc.getSelection();
		IProject project = FileManagement.eINSTANCE.getProject((EObject)selection);

		RunnableEntity re = null;

		// The runnable is taken from the Xfile, not from the selection. With no implementation or
		// no runnable, nothing is scheduled and false is returned.
		if (implementation!=null) {
			re = ModelAnalysis.eINSTANCE.getRunnableEntity(xfile);
		}
		if (re==null) return false;

		// The absolute location is split into its parent folder and its file name, e.g.
		// /ws/p/src/a.c gives "/ws/p/src" and "a.c".
		CCodeDescription cCodeDescription = new CCodeDescription(file.getLocation().removeLastSegments(1).toString(), file.getLocation().lastSegment());
		Map<RunnableEntity, CCodeDescription> runnableCCodeToUpdate = new HashMap<RunnableEntity, CCodeFileCreationManager.CCodeDescription>();
		runnableCCodeToUpdate.put(re, cCodeDescription);
		// The manager takes implementation → runnable → file description, and here each level has
		// exactly one entry.
		Map<Implementation, Map<RunnableEntity, CCodeDescription>> implementationsToGenerate = new HashMap<Implementation, Map<RunnableEntity,CCodeDescription>>();
		implementationsToGenerate.put(implementation, runnableCCodeToUpdate);

        CCodeFileCreationManager job = new CCodeFileCreationManager(project, implementationsToGenerate, false);
        
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        IResourceRuleFactory ruleFactory = root.getWorkspace().getRuleFactory();

        // Refresh, modify and create rules on the workspace root let the job touch any resource,
        // and other jobs needing conflicting rules wait for it.
        job.setRule(new MultiRule(new ISchedulingRule[] {
                ruleFactory.refreshRule(root),
                ruleFactory.modifyRule(root),
                ruleFactory.createRule(root)
            }));
        
		// Marking the job as user-initiated makes Eclipse show its progress to the user.
		job.setUser(true);

        // schedule returns at once, so the true below means "scheduled", not "regenerated".
        job.schedule();		
		
		return true;
	}

	/* (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#release(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public void release(ActionScriptContext sc) {
		// Nothing to do
		
	}

}
