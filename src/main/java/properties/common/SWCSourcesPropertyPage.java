/*
 * Provides a project property page for editing a project's C/C++ source paths and include
 * directories in a two-table selection composite. createContents loads the current lists through
 * SystemUtil and keeps them as the baseline that both performDefaults and performOk use. performOk
 * applies only the lists that differ from that baseline. For changed sources it updates the
 * project links, coverage files and runs a clean build; for changed includes it updates the
 * include paths. The file tree's expansion and selection survive between openings of the page in a
 * static map keyed by page class: dispose writes the entry and createContents reads it.
 */
package properties.common;

import common.SourceSelectionComposite;

import core.common.projectConfiguration.ConfigurationForCoverageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import launchConfigurations.tabGroup.Messages;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.ui.newui.CDTPropertyManager;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;

import util.common.FileManagement;
import util.common.ProjectManagement;
import util.common.SystemUtil;

public class SWCSourcesPropertyPage extends PropertyPage{



	/**
	 * Used when the workbench creates the page; the project is then resolved from getElement() in
	 * createContents.
	 */
	public SWCSourcesPropertyPage() {
		// Empty method intended
	}

	/**
	 * @param resource resource
	 */
	public SWCSourcesPropertyPage(final IResource resource) {
		// Setting the project here makes createContents skip the element lookup.
		this.project = resource.getProject();
	}

	private SourceSelectionComposite sourceSelectionComposite;
	private IProject project;
	/**
	 * Holds the source list loaded in createContents, replaced after each applied change; it is
	 * both the reset target and the baseline for change detection.
	 */
	private List<String> defaultSourceList;
	private List<String> defaultIncludeList;

	@Override
	protected Control createContents(final Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.grabExcessHorizontalSpace = true;

		composite.setLayoutData(data);
		if(this.project == null){
			// The page element must be an IResource, otherwise this cast throws
			// ClassCastException.
			IResource resource = (IResource) getElement();
			this.project = resource.getProject();
		}
		List<IResource> resourceList = Arrays.asList(new IResource[]{this.project});
		// The composite is built with two tables: index 0 is sources and index 1 is includes, and
		// every getTableDesc call below relies on that order.
		this.sourceSelectionComposite = new SourceSelectionComposite(resourceList, 2);
		this.sourceSelectionComposite.setHowToSelectInformation(Messages.ASimScenarioTab_HowToSelectSource);
		this.sourceSelectionComposite.setGroupText("Sources and Includes");
		this.sourceSelectionComposite.getTableDesc(0).setTitle("Source paths");
		this.sourceSelectionComposite.getTableDesc(0).setFileImagePath(Messages.ASimWizard_CFileImagePath);
		this.sourceSelectionComposite.getTableDesc(0).setFolderImagePath(Messages.ASimWizard_CFolderImagePath);
		ArrayList<String> validExtensions = new ArrayList<String> ();
		// Upper- and lower-case "c" are listed as separate entries.
		validExtensions.add("c");
		validExtensions.add("C");
		validExtensions.add("cpp");
		validExtensions.add("cxx");
		validExtensions.add("cc");
		this.sourceSelectionComposite.getTableDesc(0).setValidExtensions(validExtensions);

		this.sourceSelectionComposite.getTableDesc(1).setTitle("Include directories");
		this.sourceSelectionComposite.getTableDesc(1).setFileImagePath(Messages.ASimWizard_HFileImagePath);
		this.sourceSelectionComposite.getTableDesc(1).setFolderImagePath(Messages.ASimWizard_HFolderImagePath);
		validExtensions = new ArrayList<String> ();
		validExtensions.add("h");
		validExtensions.add("H");
		this.sourceSelectionComposite.getTableDesc(1).setValidExtensions(validExtensions);
		// The group is created only after both tables are configured, and before the memento below
		// touches fileViewer.
		this.sourceSelectionComposite.createSourceGroup(composite, 1);

		// Returns null the first time this page class opens in the session; a non-null entry is
		// whatever dispose last stored for this class.
		MementoFileViewer mementoFileViewer = this.<MementoFileViewer>getClassData();
		if(mementoFileViewer != null){
			Object[] expandedElements = mementoFileViewer.getExpandedElements();
			// An empty expansion array is skipped, leaving the viewer's default expansion.
			if(expandedElements != null && expandedElements.length != 0){
				this.sourceSelectionComposite.fileViewer.setExpandedElements(expandedElements);
			}
			ISelection sel = mementoFileViewer.getSelection();
			if (sel != null){
				this.sourceSelectionComposite.fileViewer.setSelection(sel);
			}
		}
		// The loaded lists become the baseline, so opening and pressing OK with no edits changes
		// nothing.
		this.defaultSourceList = SystemUtil.eINSTANCE.getSourceList(this.project);
		this.sourceSelectionComposite.getTableDesc(0).setSourceList(this.defaultSourceList);
		this.defaultIncludeList = SystemUtil.eINSTANCE.getIncludeList(this.project);
		this.sourceSelectionComposite.getTableDesc(1).setSourceList(this.defaultIncludeList);
		return composite;
	}

	@Override
	protected void performDefaults() {
		// Resets to the lists read at opening or last applied, not to factory values; nothing is
		// written to the project until performOk.
		this.sourceSelectionComposite.getTableDesc(0).setSourceList(this.defaultSourceList);
		this.sourceSelectionComposite.getTableDesc(1).setSourceList(this.defaultIncludeList);
	}

	@Override
	public boolean performOk() {
		List<String> sourceList = this.sourceSelectionComposite.getTableDesc(0).getSourceList();
		List<String> includeList = this.sourceSelectionComposite.getTableDesc(1).getSourceList();
		// List.equals is order-sensitive, so ["a","b"] against a baseline of ["b","a"] counts as a
		// change and triggers the full update and clean build.
		if(!sourceList.equals(this.defaultSourceList)){
			ProjectManagement.eINSTANCE.updateSWC_CCodeLink(this.project, sourceList, new NullProgressMonitor());
			SystemUtil.eINSTANCE.setSourceList(this.project, sourceList);
			// Updating the baseline after storing means a second OK without edits skips this
			// block.
			this.defaultSourceList = sourceList;

			String enableCoverage = FileManagement.getProperty(this.project, "ENABLE_COVERAGE");
			// Coverage is enabled only for the exact string "true"; null or "TRUE" gives false.
			ConfigurationForCoverageManager job = new ConfigurationForCoverageManager(this.project, "true".equals(enableCoverage));
			job.gcovFilesManagement(new NullProgressMonitor());

			try {
				// Every build-spec command using the managed make builder gets a clean build with
				// its own arguments; a CoreException is only printed, and the include step below
				// still runs.
				ICommand[] commands = project.getDescription().getBuildSpec();
				for (ICommand command : commands) {
					if("org.eclipse.cdt.managedbuilder.core.genmakebuilder".equals(command.getBuilderName())){
						this.project.build(IncrementalProjectBuilder.CLEAN_BUILD,"org.eclipse.cdt.managedbuilder.core.genmakebuilder",command.getArguments(),new NullProgressMonitor());
					}
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		}
		if(!includeList.equals(this.defaultIncludeList)){
			// When a CDT project description is available, the include update goes through it;
			// otherwise the overload without it is used.
			ICProjectDescription projectDescription = CDTPropertyManager.getProjectDescription(this.project);
			if(projectDescription != null){
				ProjectManagement.eINSTANCE.updateIncludeFolderPath(this.project, projectDescription, this.defaultIncludeList, includeList, new NullProgressMonitor());
			}
			else{
				ProjectManagement.eINSTANCE.updateIncludeFolderPath(this.project, this.defaultIncludeList, includeList, new NullProgressMonitor());
			}
			SystemUtil.eINSTANCE.setIncludeList(this.project, includeList);
			this.defaultIncludeList = includeList;
		}
		// Always returns true, so the dialog closes whatever the update calls did.
		return true;
	}

	/**
	 * Class used to memorized values
	 *
	 */
	public static class MementoFileViewer{

		/**
		 * State captured from the file viewer in dispose and replayed in the next createContents.
		 */
		private ISelection selection;
		private Object[] expandedElements;

		/**
		 * @param expandedElements
		 *      the currently expanded elements
		 * @param selection
		 *      the currently selected elements
		 */
		public MementoFileViewer(final Object[] expandedElements,final ISelection selection) {
			this.selection = selection;
			this.expandedElements = expandedElements;
		}

		/**
		 * @return the currently selected elements
		 */
		public ISelection getSelection() {
			return this.selection;
		}

		/**
		 * @return the currently expanded elements
		 */
		public Object[] getExpandedElements() {
			return this.expandedElements;
		}
	}

	@Override
	public void dispose() {
		// The state is stored before super.dispose so the next instance of this page class can
		// restore it; this relies on createContents having built the composite.
		setClassData(new MementoFileViewer(this.sourceSelectionComposite.fileViewer.getExpandedElements(),this.sourceSelectionComposite.fileViewer.getSelection()));
		super.dispose();
	}

	/** keep garbage collect safe */
	public static Map<Class<?>,Object> classData = new WeakHashMap<Class<?>, Object>();
	/**
	 * @param <E> E
	 * @return E
	 */
	@SuppressWarnings("unchecked")
	protected <E> E getClassData(){
		// The key is the runtime class, so subclasses keep separate entries; the unchecked cast
		// trusts that the stored value has the type the caller asks for.
		Object object = classData.get(getClass());
		return (E)object;
	}
	/**
	 * @param data Object
	 */
	protected void setClassData(final Object data){
		// Replaces any earlier entry for this class, so only the latest state is kept.
		classData.put(getClass(),data);
	}

}
