/*
 * Hyperlink detector for C source editors that finds Rte_ calls in the visible text and links each
 * recognized name to the AUTOSAR data access point it belongs to. detectHyperlinks finds the
 * edited file through reflection and stores its project in a field. It then looks up the matched
 * name in a map from getAutosarObjToReveal, which builds that map from the project's data access
 * points through an ExpiringCache keyed by project. Opening a link searches the open views for a
 * TreeAwareCommonNavigator with one of two view ids and runs selectReveal asynchronously on the UI
 * thread. The project and currentNavigator fields are overwritten by later calls.
 */
package hyperlink;

import autosar3x.genericstructure.infrastructure.identifiable.Identifiable;
import autosar3x.swcomponent.portinterface.DataElementPrototype;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReadAccess;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataReceivePoint;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataSendPoint;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.DataWriteAccess;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataReadAccessDataElement;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataReceivePointDataElement;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataSendPointDataElement;
import autosar3x.swcomponent.swcinternalbehavior.dataelements.instanceref.DataWriteAccessDataElement;

import com.calveria.ab.common.ui.views.explorer.TreeAwareCommonNavigator;
import com.calveria.ab.common.utils.ExpiringCache;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.internal.ui.editor.CSourceViewer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.hyperlink.AbstractHyperlinkDetector;
import org.eclipse.jface.text.hyperlink.IHyperlink;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonViewer;
import org.eclipse.ui.part.EditorPart;

import util.autosar30.ModelAnalysis;

public class HyperlinkManager extends AbstractHyperlinkDetector
{
	/**
	 * Overwritten on each detection with the project of the edited file.
	 */
	private IProject project;	
	/**
	 * Keeps the last navigator found; a later search that finds none leaves the previous value in
	 * place.
	 */
	private TreeAwareCommonNavigator currentNavigator;
	/**
	 * Shared by all detections, so repeated lookups in one project reuse the map built by
	 * getAutosarObjToReveal.
	 */
	private ExpiringCache cache = new ExpiringCache(1000);	
	/**
	 * Captures an Rte_ identifier followed by optional spaces and an opening parenthesis, e.g.
	 * "Rte_Read_P_E (x)" captures Rte_Read_P_E.
	 */
	private static Pattern pattern = Pattern.compile("(Rte_[a-zA-Z0-9_]+)[ ]*\\(");	
	
	@Override
	public IHyperlink[] detectHyperlinks(ITextViewer textViewer, IRegion region, boolean canShowMultipleHyperlinks)
	{
		// Only CDT C source viewers are handled; any other viewer gets no links.
		if (region == null || !(textViewer instanceof CSourceViewer))
			return null;		
		IResource resource = getResource(textViewer);
		if (resource == null)
			return null;		
		project = resource.getProject();
		IDocument document = textViewer.getDocument();
		IRegion visibleRegion = textViewer.getVisibleRegion();		
		try
		{			
			// Only the visible text is searched, so match offsets are relative to visibleRegion
			// and are shifted by its offset before any use.
			final String text = document.get(visibleRegion.getOffset(), visibleRegion.getLength());			
			Matcher matcher = pattern.matcher(text);
			while (matcher.find())
			{	
				// Matches come in text order, so once one starts past the end of the hovered
				// region no later match can overlap it.
				if (visibleRegion.getOffset() + matcher.start() > region.getOffset() + region.getLength())
				{
					break;
				}
				String api = matcher.group(1);
				// A match qualifies when its name ends at or after the region start. E.g. with
				// visible offset 100, match start 20 and name length 15, the name covers 120 to
				// 135, so a region at offset 130 with length 0 hits it.
				if (api!= null && visibleRegion.getOffset() + matcher.start() + api.length() >= region.getOffset())
				{
					// A name missing from the map is skipped, and the search continues with the
					// next match.
					Identifiable identifiable = getAutosarObjToReveal(project).get(api);
					if (identifiable!=null)
					{
						int start = visibleRegion.getOffset() + matcher.start();
						int length = api.length();
						// Only the first matching call yields a link, and its region covers the
						// name but not the parenthesis.
						IHyperlink hyperLink= new Hyperlink(identifiable, new Region(start, length));
						return new IHyperlink[] { hyperLink };
					}
				}
			}			
		} catch (Exception e)
		{
			// Any failure, such as a bad location passed to document.get, is printed and yields no
			// link.
			e.printStackTrace();
		}			
		return null;
	}
		
	@SuppressWarnings("unchecked")
	public Map<String, Identifiable> getAutosarObjToReveal(final IProject project)
	{
		// The anonymous EvalWhenMissing supplies project as the key and value() as the builder;
		// getFrom(cache) returns the result for that key.
		return (Map<String, Identifiable>) new ExpiringCache.EvalWhenMissing<Map<String, Identifiable>>()
		{
			@Override
			public Object key()
			{
				return project;
			}

			@Override
			public Map<String, Identifiable> value()
			{
				Map<String, Identifiable> autosarObjToReveal = new HashMap<String, Identifiable>();
				for (Identifiable accessPoint : ModelAnalysis.eINSTANCE.findDataAccessPoints(project))
				{
					// Access points of other types keep the empty name and are left out of the
					// map.
					String api = "";
					if (accessPoint instanceof DataReadAccess)
					{
						DataReadAccess dra = (DataReadAccess) accessPoint;
						DataReadAccessDataElement de = dra.getDataElement();
						// Read access names join runnable, port and data element, e.g. runnable R,
						// port P and element E give Rte_IRead_R_P_E.
						api = new StringBuilder("Rte_IRead_").append(dra.getRunnableEntity().getShortName()).append("_")
								.append(de.getRPortPrototype().getShortName()).append("_")
								.append(de.getDataElementPrototype().getShortName()).toString();
					} else if (accessPoint instanceof DataWriteAccess)
					{
						DataWriteAccess dwa = (DataWriteAccess) accessPoint;
						DataWriteAccessDataElement de = dwa.getDataElement();
						api = new StringBuilder("Rte_IWrite_").append(dwa.getRunnableEntity().getShortName()).append("_")
								.append(de.getPPortPrototype().getShortName()).append("_")
								.append(de.getDataElementPrototype().getShortName()).toString();
					} else if (accessPoint instanceof DataReceivePoint)
					{
						DataReceivePoint drp = (DataReceivePoint) accessPoint;
						DataReceivePointDataElement de = drp.getDataElement();
						DataElementPrototype dep = de.getDataElementPrototype();
						// A queued data element gives the Receive form, otherwise Read; a null
						// flag counts as not queued. E.g. port P and unqueued element E give
						// Rte_Read_P_E.
						if (Boolean.TRUE.equals(dep.getIsQueued()))
						{
							api = "Rte_Receive_";
						} else
						{
							api = "Rte_Read_";
						}
						api = new StringBuilder(api).append(de.getRPortPrototype().getShortName()).append("_")
								.append(dep.getShortName()).toString();
					} else if (accessPoint instanceof DataSendPoint)
					{
						DataSendPoint dsp = (DataSendPoint) accessPoint;
						DataSendPointDataElement de = dsp.getDataElement();
						DataElementPrototype dep = de.getDataElementPrototype();
						// Send or Write is chosen the same way; the runnable name is not part of
						// these names.
						if (Boolean.TRUE.equals(dep.getIsQueued()))
						{
							api = "Rte_Send_";
						} else
						{
							api = "Rte_Write_";
						}
						api = new StringBuilder(api).append(de.getPPortPrototype().getShortName()).append("_")
								.append(de.getDataElementPrototype().getShortName()).toString();
					}

					if (!api.isEmpty())
					{
						// When two access points produce the same name, the one found later
						// replaces the earlier.
						autosarObjToReveal.put(api, accessPoint);
					}
				}
				return autosarObjToReveal;
			}
		}.getFrom(cache);
	}

	
	/**
	 * Link over an Rte_ name that, when opened, selects the matching access point in a software
	 * explorer view.
	 */
	class Hyperlink implements IHyperlink
	{
		private final IRegion fRegion;
		private Identifiable identifiable;

		public Hyperlink(Identifiable identifiable, IRegion region)
		{
			fRegion = region;
			this.identifiable = identifiable;
		}

		/*
		 * @see IHyperlink#getHyperlinkRegion()
		 */
		public IRegion getHyperlinkRegion()
		{
			return fRegion;
		}

		/*
		 * @see IHyperlink#getHyperlinkText()
		 */
		public String getHyperlinkText()
		{
			return "Go to AUTOSAR Access/Point";
		}

		/*
		 * @see IHyperlink#getTypeLabel()
		 */
		public String getTypeLabel()
		{
			return null;
		}

		/*
		 * @see IHyperlink#open()
		 */
		public void open()
		{
			selectInActiveView(identifiable);
		}
	};
	

	protected IResource getResource(ITextViewer textViewer)
	{
		IResource resource = null;
		try
		{
			// The enclosing editor is read from the viewer's synthetic outer-instance field
			Field field = textViewer.getClass().getDeclaredField("this$0"); //$NON-NLS-1$
			field.setAccessible(true);
			// A viewer without that field, or one whose field is not an EditorPart, ends in the
			// catch and leaves resource null.
			EditorPart editor = (EditorPart) field.get(textViewer);
			IEditorInput input = editor.getEditorInput();
			if (input instanceof IFileEditorInput)
			{
				resource = ((IFileEditorInput) input).getFile();
			}
			field.setAccessible(false);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return resource;
	}
	

	
	/**
	 * Wraps the single object for the collection overload.
	 */
	private void selectInActiveView(EObject object)
	{
		List<EObject> collection = new ArrayList<>();
		collection.add(object);
		selectInActiveView(collection);
	}

	private void selectInActiveView(final Collection<EObject> objects)
	{

		// First, search the interesting view;
		IWorkbenchPage[] pages = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getPages();
		for (IWorkbenchPage page : pages)
		{
			IViewReference[] viewReferences = page.getViewReferences();
			for (IViewReference viewReference : viewReferences)
			{

				// Only these two view ids are considered. If several views match, the last one
				// found across all pages wins. A view that has not been created returns null from
				// getView(false) and is passed over.
				if ("com.calveria.ab.aat.ui.explorer.software".equals(viewReference.getId())
						|| "com.calveria.ab.aat.project.ui.software.logical".equals(viewReference.getId()))
				{

					if (viewReference.getView(false) instanceof TreeAwareCommonNavigator)
					{
						currentNavigator = (TreeAwareCommonNavigator) viewReference.getView(false);
					}
				}
			}
		}
		// Runs asynchronously, so open() returns before the tree selection changes.
		runInUIThread(new Runnable()
		{
			public void run()
			{
				CommonViewer commonViewer = currentNavigator == null ? null : currentNavigator.getCommonViewer();
				Tree tree = commonViewer == null ? null : commonViewer.getTree();
				try
				{
					// Redraw is suspended while selectReveal expands the tree, so it is not
					// repainted step by step.
					if (objects.size() > 1 && tree != null)
					{
						tree.setRedraw(false);
					}
					// When no navigator has ever been found, nothing is selected.
					if (currentNavigator != null)
					{
						((CommonViewer) currentNavigator.getViewer()).getTree().setRedraw(false);
						currentNavigator.selectReveal(new StructuredSelection(new ArrayList<EObject>(objects)));
						((CommonViewer) currentNavigator.getViewer()).getTree().setRedraw(true);
					}
				} finally
				{
					if (objects.size() > 1 && tree != null)
					{
						tree.setRedraw(true);
					}
				}
			}
		}, false);

	}
	
	/**
	 * Uses the calling thread's display when it has one, else the default display; sync chooses
	 * syncExec over asyncExec.
	 */
	private void runInUIThread(final Runnable runnable, final boolean sync)
	{
		Display display;

		display = Display.getCurrent();

		if (display == null)
		{

			display = Display.getDefault();
		}

		if (sync)
		{

			display.syncExec(runnable);
		} else
		{

			display.asyncExec(runnable);
		}
	}

}
