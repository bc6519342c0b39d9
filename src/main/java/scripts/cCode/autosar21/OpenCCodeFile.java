/*
 * Menu action bound to one file given at construction: its label shows the file name and OS path
 * under Implementation/Open, and run opens that file through FileManagement. The class is abstract
 * and is used as an anonymous subclass for each file.
 */
package scripts.cCode.autosar21;

import autosar21.swcomponent.components.AtomicSoftwareComponentType;
import autosar21.swcomponent.implementation.Implementation;
import autosar21.swcomponent.internalbehavior.RunnableEntity;

import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;

import util.common.FileManagement;

public abstract class OpenCCodeFile implements IActionScript {

	/**
	 * Set once by the constructor and used by both the label and run.
	 */
	IFile file;
	
	public OpenCCodeFile(IFile file) {
		this.file = file;
	}

	public void initialize(ActionScriptContext sc) {
		// Placeholder label, replaced by isActivable before the menu shows.
		sc.setLabel("Implementation/Open/Error"); //$NON-NLS-1$
	}

	public boolean isActivable(ActionScriptContext sc) {
		// A file a.c at /ws/p/a.c gives the label Implementation/Open/a.c [/ws/p/a.c].
		sc.setLabel("Implementation/Open/" + file.getName() + " [" + file.getLocation().toOSString() + "]");
		if(sc.selectionMatches(AtomicSoftwareComponentType.class))
			return true;
		if(sc.selectionMatches(Implementation.class))
			return true;
		if(sc.selectionMatches(RunnableEntity.class))
			return true;

		return false;
	}

	public boolean run(ActionScriptContext sc) {
		// The NullProgressMonitor means no progress is shown to the user while the file opens.
		FileManagement.eINSTANCE.doOpenFile(file,new NullProgressMonitor());
		return true;
	}

	public void release(ActionScriptContext sc) {}
}
