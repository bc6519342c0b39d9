/*
 * Supplies text, icons, fonts and colours for the eight columns of the profiling tree by wrapping
 * the viewer's original table label provider. Profiling objects and the three grouping nodes from
 * the content provider are handled here. Any other element in column 0 is passed to the wrapped
 * provider. For C model elements the figures are looked up through InfoProfiling by project and
 * element, while Function, Caller and SubRoutine objects carry their own figures. Images and the
 * italic font are created in the constructor and released in dispose, so dispose must run once the
 * viewer no longer needs them.
 */
package galviren.navigator;

import com.calveria.ab.asim.ui.Activator;

import galviren.navigator.GalviRenNavigatorContentProvider.CallersNode;
import galviren.navigator.GalviRenNavigatorContentProvider.FlatProfileNode;
import galviren.navigator.GalviRenNavigatorContentProvider.SubRoutinesNode;

import org.eclipse.cdt.core.model.ICContainer;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;

public class GalviRenLabelProvider implements ITableLabelProvider, ITableFontProvider, ITableColorProvider {

	
	/**
	 * Wrapped provider that still renders column 0 for workspace and C model elements such as
	 * projects, folders and translation units.
	 */
	private final ITableLabelProvider labelProvider;
	ILabelDecorator decorator;
	/**
	 * Source of profiling figures for C model elements, queried in getColumnText by project and
	 * element.
	 */
	private InfoProfiling infoProfiling;
	private Image callers;
	private Image subRoutines;
	private Image fctChild;
	private Image fct;
	private Image flatProfile;
	/**
	 * Tree font with the italic style applied. This provider owns it and disposes it in dispose.
	 */
	private Font italicFont;
	/**
	 * System colours belong to the display, so dispose leaves them alone.
	 */
	private Color blueColor;
	private Color darkGreyColor;
	/**
	 * Exact names whose rows are greyed in column 0 when none of the prefixes in isASimFunction
	 * matches. The lookup is a linear scan.
	 */
	private static String[] asimFunctions = {"getModel", "getLogs", "getCurrentTick", "getDefaultLog", "getLevelDescDefaultLog",
											 "getLevelDescLog", "printLogUsingLevelDesc", "_mcount_private", "getCurrentTick",
											 "getCurrentTime", "tick2time", "tick_controller", "resetModelStates",
											 "getReturnCode", "_fentry__",
											 "getCurrentTickFromStruct", "DisableAllInterrupts", "EnableAllInterrupts",
											 "TerminateTask", "ShutdownHook", "PostTaskHookHook", "PreTaskHookHook",
											 "ReleaseResource", "GetTaskID", "ShutdownOS", "StartOS", "StartupHook", 
											 "createGmonFile", "getClockAscTime", "setDefaultLog", "getConsole", 
											 "time2tick", "setLevelDescDefaultLog", "getModelId", "setReturnCode",
											 "setLevelDescLog"
											};

	/**
	 * Reads the tree's current font, so the viewer's control must already exist when this runs.
	 */
	public GalviRenLabelProvider(ITableLabelProvider innerLblProvider, InfoProfiling info, TreeViewer viewer) {
		
		this.labelProvider = innerLblProvider;
		this.infoProfiling = info;
		
		// Each createImage allocates an SWT image that dispose releases.
		callers      = Activator.getImageDescriptor("icons/galviren/Callers.png").createImage();
        subRoutines  = Activator.getImageDescriptor("icons/galviren/SubRoutines.png").createImage();
        fctChild 	 = Activator.getImageDescriptor("icons/galviren/FctChild.png").createImage();
        fct			 = Activator.getImageDescriptor("icons/galviren/Fct.png").createImage();
        flatProfile  = Activator.getImageDescriptor("icons/galviren/FlatProfile.png").createImage();
		
		// setStyle replaces the whole style of each FontData, so a bold tree font becomes plain
		// italic while keeping its face and height.
		Font initialFont = viewer.getTree().getFont();
		FontData[] fontData = initialFont.getFontData();
		for (int i = 0; i < fontData.length; i++) {
			fontData[i].setStyle(SWT.ITALIC);
		}
		this.italicFont = new Font(viewer.getTree().getDisplay(), fontData);
		
		this.blueColor = viewer.getTree().getDisplay().getSystemColor(SWT.COLOR_BLUE);
	    this.darkGreyColor = viewer.getTree().getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
	}

	@Override
	public void addListener(ILabelProviderListener listener) {
		
	}

	@Override
	public void dispose() {
		// Releases each image and the italic font. The wrapped provider is not disposed by this
		// method.
		this.callers.dispose();
        this.subRoutines.dispose();
        this.fctChild.dispose();
        this.fct.dispose();
        this.flatProfile.dispose();
        this.italicFont.dispose();
	}

	/**
	 * Returning false means property changes never force a relabel.
	 */
	@Override
	public boolean isLabelProperty(Object element, String property) {
		
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener) {

	}

	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		
		// Only column 0 shows an icon, and Caller and SubRoutine rows share the child-function
		// image.
		if (columnIndex == 0) {
            if (element instanceof InfoProfiling.Caller) {
            	return fctChild;
            } else if (element instanceof InfoProfiling.SubRoutine) {
            	return fctChild;
            } else if (element instanceof SubRoutinesNode) {
            	return subRoutines;
            } else if (element instanceof CallersNode) {
            	return callers;
            } else if (element instanceof FlatProfileNode) {
            	return flatProfile;
            } else if (element instanceof InfoProfiling.Function) {
            	return fct;
            } else {
            	// Other elements, such as projects and translation units, get the wrapped
            	// provider's icon.
            	return labelProvider.getColumnImage(element, columnIndex);
            }
		}
		else
			return null;
	}


	@Override
	public String getColumnText(Object element, int columnIndex) {
		
		// Classifies the element first. Grouping nodes and workspace containers get empty figure
		// columns, while a leaf resolves to at most one of function, caller or subRoutine, whose
		// fields feed columns 1 to 7.
		boolean isContainer = false;
		
		InfoProfiling.Function function	 = null;
		InfoProfiling.Caller caller 	 = null;
		InfoProfiling.SubRoutine subRoutine = null;
		
		if (  (element instanceof IProject) || (element instanceof ICContainer) || 
			  (element instanceof ITranslationUnit) || (element instanceof CallersNode) ||
			  (element instanceof SubRoutinesNode) || (element instanceof FlatProfileNode)) {
			isContainer = true;
		} else {
			// A C element other than a folder or translation unit gets its figures from
			// infoProfiling. If the lookup yields null, the figure columns fall through to N/A.
			if ((element instanceof ICElement)  && !(((element instanceof ICContainer) || (element instanceof ITranslationUnit)))) {
				ICElement c = (ICElement) element;
				IProject project = c.getCProject().getProject();
				function = infoProfiling.getProfilingInfo(project, c);
            } else  if (element instanceof InfoProfiling.Caller) {
            	caller = (InfoProfiling.Caller) element;
            } else  if (element instanceof InfoProfiling.SubRoutine) {
            	subRoutine = (InfoProfiling.SubRoutine) element;
            } else  if (element instanceof InfoProfiling.Function) {
            	function = (InfoProfiling.Function) element;
            }
		}
		
		switch(columnIndex) {
		
			// Profiling objects and grouping nodes use their own toString as the label.
			case 0:
				if ((element instanceof InfoProfiling.Function) || 
					(element instanceof InfoProfiling.Caller) ||
					(element instanceof InfoProfiling.SubRoutine) || 
					(element instanceof SubRoutinesNode) || 
					(element instanceof CallersNode) ||
					(element instanceof FlatProfileNode)) {
					
					return element.toString();
				} else
					return labelProvider.getColumnText(element, columnIndex);
				
			case 1:
				// In Called, a value of -1 in nbCalled marks an unknown count. For example, a
				// function with nbCalled -1 has no caller or subroutine to fall back on and shows
				// N/A.
				return ((isContainer) ? "" : ((function != null) && (function.nbCalled != -1)) ? (String.format("%d", function.nbCalled)) : (caller != null) ? (String.format("%d", caller.nbCalled)) : (subRoutine != null) ? String.format("%d", subRoutine.nbCalled) : "N/A");
				
			case 2:
				// Total time shows the graph percentage for a C model row and the flat percentage
				// for a standalone Function row, so 7.5 prints as "7.50 %". Callers and
				// subroutines leave it blank.
				return ((isContainer) ? "" : ((function != null) && (element instanceof ICElement)) ? (String.format("%.2f %%", function.graphPercentOfFullTime)) : (function != null) ? (String.format("%.2f %%", function.flatPercentOfFullTime)): ((caller != null) ? "" : (subRoutine != null) ? "" : "N/A"));
				
			case 3:
				// Cumulative time is shown only for standalone Function rows. C model rows stay
				// blank even when no profiling data was found.
				return ((isContainer) ? "" : ((function != null) && !(element instanceof ICElement)) ? (String.format("%.3f", function.cumulativeTime)) : ((element instanceof ICElement) ? "" : (caller != null) ? "" : (subRoutine != null) ? "" : "N/A"));
				
			case 4: 
				// Self time uses the graph value for C model rows, the flat value for Function
				// rows and the row's own selfTime for callers and subroutines, each with three
				// decimals.
				return ((isContainer) ? "" : ((function != null) && (element instanceof ICElement)) ? (String.format("%.3f", function.graphSelfTime)) : (((function != null)) ? (String.format("%.3f", function.flatSelfTime)) : ((caller != null) ? (String.format("%.3f", caller.selfTime)) : ((subRoutine != null) ? (String.format("%.3f", subRoutine.selfTime)) : "N/A"))));
			
			case 5: 
				// Children time reads the same childrenTime field from whichever profiling object
				// was resolved.
				return ((isContainer) ? "" : (function != null) ? (String.format("%.3f", function.childrenTime)) : ((caller != null) ? (String.format("%.3f", caller.childrenTime)) : ((subRoutine != null) ? (String.format("%.3f", subRoutine.childrenTime)) : "N/A")));
			
			case 6:
				// A -1 per-call value means unknown. A function row then shows N/A, while callers
				// and subroutines always stay blank.
				return ((isContainer) ? "" :(function != null) && (function.selfTimePerCall != -1 ) ? (String.format("%.3f", function.selfTimePerCall) ): ((caller != null) ? "" : (subRoutine != null) ? "" : "N/A"));
			
			case 7:
				return ((isContainer) ? "" : ((function != null) && (function.totalTimePerCall != -1)) ? (String.format("%.3f", function.totalTimePerCall)) : ((caller != null) ? "" : (subRoutine != null) ? "" : "N/A"));
			
			default:
				// Column indexes outside 0 to 7 show this marker instead of a figure.
				return "???";
		}	
	}

	@Override
	public Font getFont(Object element, int columnIndex) {
	   // The italic font marks the three grouping nodes in column 0. Returning null keeps the
	   // tree's default font.
	   if (columnIndex == 0 && 
	       ((   element instanceof GalviRenNavigatorContentProvider.CallersNode )
	    		|| ( element instanceof  GalviRenNavigatorContentProvider.SubRoutinesNode) 
	    		|| ( element instanceof  GalviRenNavigatorContentProvider.FlatProfileNode))) {
	      return this.italicFont;
	   } else {
	      return null;
	   }
	}

	@Override
	public Color getForeground(Object element, int columnIndex) {
	   // Grouping nodes are blue and Function rows whose name isASimFunction recognises are dark
	   // grey. Every other cell keeps the default colour.
	   if (columnIndex == 0 && 
			    ((   element instanceof GalviRenNavigatorContentProvider.CallersNode )
			    		|| ( element instanceof  GalviRenNavigatorContentProvider.SubRoutinesNode) 
			    		|| ( element instanceof  GalviRenNavigatorContentProvider.FlatProfileNode))) {
	      return this.blueColor;
	   } 
	   else if (columnIndex == 0 && 
			    (   element instanceof InfoProfiling.Function ) && isASimFunction(((InfoProfiling.Function) element).getName())) {
			      return this.darkGreyColor;
	   }
	   else {
	      return null;
	   }
	}

	@Override
	public Color getBackground(Object element, int columnIndex) {
	    return null;
	}
	
	
	private boolean isASimFunction(String fct) {
		// Prefix tests run first, then an exact-name scan of asimFunctions. For example "Rte_Read"
		// and "initTimer" match by prefix and "StartOS" by the list, while "startOS" matches
		// neither because both checks are case-sensitive.
		if (fct.startsWith("ASim_") || fct.startsWith("Rteg_") || fct.startsWith("Rte_") ||
			fct.startsWith("tpl_") || fct.startsWith("RW_") || fct.startsWith("init") || fct.startsWith("term"))
			return true;
		else {
			for (String asimFct: GalviRenLabelProvider.asimFunctions) {
				if (asimFct.equals(fct))
					return true;
			}
		}
		
		return false;
	}
}
