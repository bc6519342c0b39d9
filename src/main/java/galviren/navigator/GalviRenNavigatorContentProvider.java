/*
 * Builds navigator tree content from gprof results held by the InfoProfiling singleton, layered on
 * the C navigator's own children. At the workspace root it lists only open projects that have one
 * of the two simulation natures and an ENABLE_PROFILING property of "true". Under each project it
 * appends a Flat profile node, and under a profiled C function it adds Callers and/or Subroutines
 * nodes, whose children are the parsed call-graph entries. getElements and getChildren run the
 * same dispatch, and anything they do not handle, including a function with no profiling data,
 * goes to the superclass. A project delta that touches a file ending in gprof.txt makes the viewer
 * refresh asynchronously on its display thread.
 */
package galviren.navigator;

import com.calveria.ab.asim.natures.ASimSASimuNature;
import com.calveria.ab.asim.natures.ASimVFBSimuNature;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICElementDelta;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.IFunction;
import org.eclipse.cdt.internal.ui.navigator.CNavigatorContentProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Control;

import util.common.FileManagement;

/**
 * Content provider to show a "Flat Profile" node below each project and a "Subroutines" and "Callers" nodes below each node for a function 
 */
public class GalviRenNavigatorContentProvider extends CNavigatorContentProvider {

	/**
	 * Singleton
	 */
	InfoProfiling infoProfiling = InfoProfiling.eInstance;
	
	public GalviRenNavigatorContentProvider() {
		super();
	}

	/**
	 * Mirrors getChildren branch for branch, so a change to one needs the same change in the
	 * other; every call builds new node objects.
	 */
	@Override
	public Object[] getElements(Object element) {
		
		if (element instanceof IWorkspaceRoot) {
			return this.getProfiledProjects((IWorkspaceRoot) element);
		}
		
		// If function
		if (element instanceof IFunction) {
			// get profiling info for the selected function
			IFunction function = (IFunction) element;
			IProject project = function.getCProject().getProject();
			InfoProfiling.Function profilingInfo = infoProfiling.getProfilingInfo(project, function);
			
			// Null means no parsed gprof entry carries the function's name, and control falls past
			// the if-chain to the superclass call at the end.
			if (profilingInfo != null) {
				// Callers are tested first, so a function with neither callers nor subroutines
				// still gets a Subroutines node; with callers but no subroutines it gets only
				// Callers, and with both it gets Callers then Subroutines.
				if (profilingInfo.callers.isEmpty()){
					return new Object[] { new SubRoutinesNode(function) };
				} else if (profilingInfo.subRoutines.isEmpty()) {
					return new Object[] { new CallersNode(function) };
				} else {
					return new Object[] { new CallersNode(function), new SubRoutinesNode(function) };
				}
			}
		} 
		
		// If subroutine node
		else if (element instanceof SubRoutinesNode) {
			IFunction function = ((SubRoutinesNode) element).function;
			IProject project = function.getCProject().getProject();
			InfoProfiling.Function profilingInfo = infoProfiling.getProfilingInfo(project, function);
			
			// The children are SubRoutine wrappers, whose toString gives the called function's
			// name as the label.
			if (profilingInfo != null) return profilingInfo.subRoutines.toArray();
			else return null;
			
		} 
		
		// If flat node
		else if (element instanceof FlatProfileNode) {
			IProject project = ((FlatProfileNode) element).project;
			// The whole parsed list for the project: flat-profile rows first, then functions first
			// seen in the call graph; null when the project has no gmon/gprof.txt.
			List<InfoProfiling.Function> profilingInfo = infoProfiling.getFlatProfilingInfo(project);
			
			if (profilingInfo != null) return profilingInfo.toArray();
			else return null;
		} 
		
		// If callers node
		else if (element instanceof CallersNode) {
			IFunction function = ((CallersNode) element).function;
			IProject project = function.getCProject().getProject();
			InfoProfiling.Function profilingInfo = infoProfiling.getProfilingInfo(project, function);
			
			if (profilingInfo != null) return profilingInfo.callers.toArray();
			else return null;
		} 

	  // If project
		else if (element instanceof IProject) {
			// Keeps the C navigator's children and adds the Flat profile node as the last entry.
			Object[] children = super.getChildren(element);
			Object[] newChildren = new Object[children.length + 1];
			
			System.arraycopy(children, 0, newChildren, 0, children.length);
			newChildren[children.length] = new FlatProfileNode((IProject) element);
			
			return newChildren;
		}
		
		return super.getElements(element);
	}

	/**
	 * Same dispatch as getElements; expanding a Callers, Subroutines or Flat profile node in the
	 * tree reaches the matching branch here.
	 */
	@Override
	public Object[] getChildren(Object element) {
		if (element instanceof IWorkspaceRoot) return this.getProfiledProjects((IWorkspaceRoot) element);
		
		// If function
		if (element instanceof IFunction) {
			// get profiling info for the selected function
			IFunction function = (IFunction) element;
			IProject project = function.getCProject().getProject();
			InfoProfiling.Function profilingInfo = infoProfiling.getProfilingInfo(project, function);
			
			if (profilingInfo != null) {
				if (profilingInfo.callers.isEmpty()){
					return new Object[] { new SubRoutinesNode(function) };
				} else if (profilingInfo.subRoutines.isEmpty()) {
					return new Object[] { new CallersNode(function) };
				} else {
					return new Object[] { new CallersNode(function), new SubRoutinesNode(function) };
				}
			}
		} 
		
		// If subroutine node
		else if (element instanceof SubRoutinesNode) {
			IFunction function = ((SubRoutinesNode) element).function;
			IProject project = function.getCProject().getProject();
			InfoProfiling.Function profilingInfo = infoProfiling.getProfilingInfo(project, function);
			
			if (profilingInfo != null) return profilingInfo.subRoutines.toArray();
			else return null;
			
		} 
		
		// If flat node
		else if (element instanceof FlatProfileNode) {
			IProject project = ((FlatProfileNode) element).project;
			List<InfoProfiling.Function> profilingInfo = infoProfiling.getFlatProfilingInfo(project);
			
			if (profilingInfo != null) return profilingInfo.toArray();
			else return null;
		} 
		
		// If callers node
		else if (element instanceof CallersNode) {
			IFunction function = ((CallersNode) element).function;
			IProject project = function.getCProject().getProject();
			InfoProfiling.Function profilingInfo = infoProfiling.getProfilingInfo(project, function);
			
			if (profilingInfo != null) return profilingInfo.callers.toArray();
			else return null;
		} 

	  // If project
		else if (element instanceof IProject) {
			Object[] children = super.getChildren(element);
			Object[] newChildren = new Object[children.length + 1];
			
			System.arraycopy(children, 0, newChildren, 0, children.length);
			newChildren[children.length] = new FlatProfileNode((IProject) element);
			
			return newChildren;
		}
		
		return super.getChildren(element);
	}

	/**
	 * Generates an array of the ASim profiled projects
	 * @param workspaceRoot The root of the workspace
	 * @return An array of all the profiles node of the workspace
	 */
	private Object[] getProfiledProjects(IWorkspaceRoot workspaceRoot) {
		List<IProject> projects = new ArrayList<IProject>();
		
		for(IProject project : workspaceRoot.getProjects()) {
			try {
				// Comparing from the literal keeps a null property value from throwing, and any
				// value other than exactly "true" excludes the project.
				if(project.isOpen() && (project.hasNature(ASimVFBSimuNature.NATURE_ID) 
						|| project.hasNature(ASimSASimuNature.NATURE_ID))
						&& "true".equals(FileManagement.getProperty(project, "ENABLE_PROFILING"))){
						projects.add(project);
				}			
			} catch (CoreException e) {
				// The project whose check threw is left out, and the loop goes on with the
				// remaining projects.
				e.printStackTrace();
			}
		}
		
		return projects.toArray();
	}
	
	/**
	 * Only project-level deltas of kind changed, added or removed are scanned, and only the direct
	 * affected children of each of their resource deltas are compared against the gprof.txt
	 * suffix.
	 */
	@Override
	protected void processDelta(final ICElementDelta delta) throws CModelException {
		
		ICElement element = delta.getElement();
		
		if (element instanceof ICProject) {
			if (ICElementDelta.CHANGED == delta.getKind() ||
				ICElementDelta.ADDED == delta.getKind() ||
				ICElementDelta.REMOVED == delta.getKind()) {
				
				if (delta.getResourceDeltas() != null) {					
					for(IResourceDelta r : delta.getResourceDeltas()) {
						for(IResourceDelta c : r.getAffectedChildren()) {
							// Each matching child queues its own refresh.
							if(c.getFullPath().toString().endsWith("gprof.txt"))
								refreshTree();
						}
					}
				}
			}
		}
		
		// Runs in every case, so the C navigator's own update of the tree still happens after any
		// refresh is queued.
		super.processDelta(delta);
	}

	/**
	 * Refresh the viewer avoid any concurrent exceptions in UI
	 */
	private void refreshTree() {
		// A missing or disposed control means there is nothing to refresh.
		final Control ctrl = fViewer.getControl();
		
		if (ctrl == null || ctrl.isDisposed()) {
			return;
		}
		
		// asyncExec runs the refresh later on the display's UI thread instead of the thread
		// delivering the delta, and returns at once.
		ctrl.getDisplay().asyncExec(new Runnable(){
			@Override
			public void run() {
				fViewer.refresh();
			}
		});
	}

	
	/** 
	 * Node destination for "Callers"
	 */
	public class CallersNode {
		
		/**
		 * Function whose callers are listed; getChildren looks its profile up afresh on every
		 * expansion.
		 */
		protected IFunction function;
		
		public CallersNode(IFunction function) {
			this.function = function;
		}
		
		@Override
		public String toString() {
			return "Callers";
		}
		
	}
	
	/** 
	 * Node destination for "Subroutine"
	 */
	public class SubRoutinesNode {
		
		/**
		 * Function whose subroutines are listed, looked up again on each expansion.
		 */
		protected IFunction function;
		
		public SubRoutinesNode(IFunction function) {
			this.function = function;
		}
		
		@Override
		public String toString() {
			return "Subroutines";
		}
		
	}
	
	/** 
	 * Node destination for "Flat Profile" for the selected project
	 */
	public class FlatProfileNode {
		
		/**
		 * Project whose gmon/gprof.txt supplies the flat list.
		 */
		protected IProject project;
		
		public FlatProfileNode(IProject project) {
			this.project = project;
		}
		
		@Override
		public String toString() {
			return "Flat profile";
		}
		
	}
}
