/*
 * Menu action that opens one given workspace file through FileManagement. The label is set in
 * isActivable to the file's name and OS location. The entry is enabled only when a component, an
 * implementation or a runnable is selected.
 */
package scripts.cCode.autosar3x;

import autosar3x.commonstructure.implementation.Implementation;
import autosar3x.swcomponent.components.AtomicSoftwareComponentType;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;

import util.common.FileManagement;

public abstract class OpenCCodeFile implements IActionScript {
	
	/**
	 * The file is fixed at construction and is used both for the label and for the open call.
	 */
	IFile file = null;
	
	public OpenCCodeFile(IFile file) {
		this.file = file;
	}
	

	/* (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#initialize(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public void initialize(ActionScriptContext sc) {
		// This placeholder label is replaced by the file-specific label in isActivable.
		sc.setLabel("Implementation/Open/Error");
	}

	/* (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#isActivable(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public boolean isActivable(ActionScriptContext sc) {
		// The label is rebuilt on every check, e.g. "Implementation/Open/a.c [/ws/p/src/a.c]", so
		// it follows the file's current location.
		sc.setLabel("Implementation/Open/" + file.getName() + " [" + file.getLocation().toOSString() + "]");
		if ((sc.selectionMatches(AtomicSoftwareComponentType.class))
		||  (sc.selectionMatches(Implementation.class))
		||  (sc.selectionMatches(RunnableEntity.class))
		) {
			return true;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.calveria.ecl.pluglet.scripting.iscript.IActionScript#run(com.calveria.ecl.pluglet.scripting.context.ActionScriptContext)
	 */
	@Override
	public boolean run(ActionScriptContext sc) {
		// A NullProgressMonitor reports no progress and cannot be cancelled, and run returns true
		// whatever the open call does.
		FileManagement.eINSTANCE.doOpenFile(file, new NullProgressMonitor());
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
