/*
 * Form editor for an SwcImplementation that shows its internal behavior and package as read-only
 * fields with hyperlink captions, and its code files as three lists. addOverviewSections builds
 * the fields and attaches ListFieldFileActions to each list. refreshFieldsOverview fills the
 * fields, sets the shared project field from the workspace file that holds the subject, and sorts
 * the files of every code descriptor into the lists by extension. The Create and Link buttons read
 * project, so they stay disabled until a refresh has found that file, and both open a wizard only
 * when the behavior has runnables.
 */
package formeditor;

import autosar3x.commonstructure.implementation.Code;
import autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar3x.swcomponent.swcimplementation.SwcImplementation;
import autosar3x.swcomponent.swcinternalbehavior.RunnableEntity;

import fenroNix.autosar3x.CCodeCreationWizard;
import fenroNix.autosar3x.CCodeLinkWizard;

import com.calveria.ab.common.ui.dialogs.fields.HyperlinkToEditorLabel;
import com.calveria.ab.common.ui.dialogs.fields.ListFieldStandardActions;
import com.calveria.ab.common30.ui.forms.editors.autosar30.genericstructure.infrastructure.IdentifiableFormEditor;
import com.calveria.ab.common30.utils.IdentifiableUtil30;
import com.calveria.eclipse.dialogs.IField;
import com.calveria.eclipse.dialogs.ListField;
import com.calveria.eclipse.dialogs.SectionField;
import com.calveria.eclipse.dialogs.TextField;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EObject;

import util.common.FileManagement;
import util.common.SystemUtil;

public class SwcImplementationFormEditor extends IdentifiableFormEditor<SwcImplementation>
{
	protected SectionField referencesField;
	protected HyperlinkToEditorLabel internalBehaviorLinkField;
	protected TextField internalBehaviorField;
	protected HyperlinkToEditorLabel aRPackageLinkField;
	protected TextField aRPackageField;
	protected SectionField implementationFilesSection;
	protected ListField<IFile> sourceFilesListField;
	protected ListField<IFile> headerFilesListField;
	protected ListField<IFile> objectFilesListField;
	/**
	 * Assigned only in refreshFieldsOverview and null before the first refresh that finds a
	 * backing file; the list actions test it to enable their buttons.
	 */
	protected IProject project;
	
	/**
	 * Toolbar and double-click behavior shared by the three file lists; it reads the outer
	 * editor's project and subject, so every list acts on the same implementation.
	 */
	protected class ListFieldFileActions extends ListFieldStandardActions<IFile> 
	{
		public ListFieldFileActions(ListField<IFile> list)
		{
			super(list);
		}

		// /////////////////////////////////////////////////////////////////////////
		// //// NEW BUTTON ////
		// /////////////////////////////////////////////////////////////////////////

		@Override
		public String getNewActionLabel()
		{
			return "Create\u2026"; //$NON-NLS-1$
		}

		/**
		 * True once a refresh has set project; canAdd uses the same test.
		 */
		@Override
		public boolean canNew()
		{
			if (project != null)
			{
				return true;
			}
			
			return false;
		}

		@Override
		public void execNew()
		{
			// Both wizards need at least one runnable, so an empty or unset behavior shows a dialog
			// and opens no wizard.
			if(getSubject().getBehavior() == null || getSubject().getBehavior().getRunnables().isEmpty())
			{
				SystemUtil.eINSTANCE.openInformationDialog("Runnable list is empty", "Your Internal Behavior does not contain any Runnable, you have to create a runnable.");
				return ;
			}
			// The creation wizard receives a map whose only key is this implementation, mapped to
			// all runnables of its behavior; the last argument is passed as null.
			Map<SwcImplementation, List<RunnableEntity>> impl2RunnableMap = new HashMap<SwcImplementation, List<RunnableEntity>>();
			impl2RunnableMap.put(getSubject(), getSubject().getBehavior().getRunnables());
			CCodeCreationWizard.main(project, getSubject(), impl2RunnableMap, null);
		}
		
		// /////////////////////////////////////////////////////////////////////////
		// //// ADD BUTTON ////
		// /////////////////////////////////////////////////////////////////////////
		
		@Override
		public String getAddActionLabel()
		{
			return "Link\u2026"; //$NON-NLS-1$
		}
		
		@Override
		public boolean canAdd()
		{
			if (project != null)
			{
				return true;
			}
			
			return false;
		}
		
		@Override
		public void execAdd()
		{
			// Same runnable check as execNew, applied before the link wizard opens.
			if(getSubject().getBehavior() == null || getSubject().getBehavior().getRunnables().isEmpty())
			{
				SystemUtil.eINSTANCE.openInformationDialog("Runnable list is empty", "Your Internal Behavior does not contain any Runnable, you have to create a runnable.");
				return ;
			}
			
			// Unlike the creation wizard, the link wizard takes the runnable list directly rather
			// than a map.
			CCodeLinkWizard.main(project, getSubject(), getSubject().getBehavior().getRunnables());
		}

		// /////////////////////////////////////////////////////////////////////////
		// //// OPEN LIST ITEM ////
		
		@Override
		public boolean canDoubleClick()
		{
			// With no selection in the list, a double click opens nothing.
			if (list.getSelection() != null)
			{
				return true;
			}
			return false;
		}

		@Override
		public void execDoubleClick()
		{
			openEditor(list.getSelection());
		}
	}
	
	/**
	 * Formats a file as its name plus the portable form of its local location, e.g. main.c at
	 * C:/work/p/src/main.c gives "main.c [C:/work/p/src/main.c]"; a null entry reads as a
	 * placeholder.
	 */
	protected String getFileText(IFile file)
	{
		if (file==null) return "No file"; //$NON-NLS-1$
		StringBuffer buffer = new StringBuffer();
		buffer.append(file.getName());
		buffer.append(" ["); //$NON-NLS-1$
		buffer.append(file.getLocation().toPortableString());
		buffer.append("]"); //$NON-NLS-1$
		return buffer.toString();
	}
	
	protected void openEditor(IFile file)
	{
		// Opening is delegated to FileManagement with a monitor that reports no progress.
		FileManagement.eINSTANCE.doOpenFile(file, new NullProgressMonitor());
	}
	
	
	// /////////////////////////////////////////////////////////////////////////
	// //// TAB OVERVIEW ////
	// /////////////////////////////////////////////////////////////////////////
	@Override
	protected void addOverviewSections()
	{	
		// The inherited sections are built before the ones added here.
		super.addOverviewSections();
		
		this.internalBehaviorLinkField = new HyperlinkToEditorLabel(getSite().getPage());
		internalBehaviorField = new TextField("Internal Behavior");
		internalBehaviorField.setReadOnly(true);
		// The hyperlink label becomes the field's caption; its target element is set later in
		// refreshFieldsOverview.
		internalBehaviorField.setFieldLabel(this.internalBehaviorLinkField);
		
		aRPackageLinkField = new HyperlinkToEditorLabel(getSite().getPage());
		this.aRPackageField = new TextField("ARPackage");
		aRPackageField.setReadOnly(true);
		aRPackageField.setFieldLabel(this.aRPackageLinkField);
		
		
		// Section "References"
		referencesField = new SectionField("References", 
				new IField[] { internalBehaviorField, aRPackageField });
		addOverviewSectionInCol1(referencesField);
		
		
		sourceFilesListField = new ListField<IFile>("Sources") {
			@Override
			public String getText(IFile element) {
				return getFileText(element);
			}
		};
		
		// Source and header lists get Create, Link and double-click-to-open.
		new ListFieldFileActions(sourceFilesListField).addNewButton().addAddButton().addDoubleClickAction();
		
		headerFilesListField = new ListField<IFile>("Headers") {
			@Override
			public String getText(IFile element) {
				return getFileText(element);
			}
		};
		
		new ListFieldFileActions(headerFilesListField).addNewButton().addAddButton().addDoubleClickAction();
		
		
		objectFilesListField = new ListField<IFile>("Objects") {
			@Override
			public String getText(IFile element) {
				return getFileText(element);
			}
		};
		
		// The object list gets Create and Link but no double-click action, so its files cannot be
		// opened from the list.
		new ListFieldFileActions(objectFilesListField).addNewButton().addAddButton();
			
		implementationFilesSection = new SectionField("Implementation", 
				new IField[] { sourceFilesListField, headerFilesListField, objectFilesListField });
		addOverviewSectionInCol2(implementationFilesSection);
		
	}
	
	protected void refreshFieldsOverview()
	{
		// Both reference fields and their link targets are updated on every refresh, before the
		// backing-file check below.
		internalBehaviorField.setValue(IdentifiableUtil30.getNameAndPath(getSubject().getBehavior()));
		this.internalBehaviorLinkField.setTarget(getSubject().getBehavior());
		this.aRPackageField.setValue(IdentifiableUtil30.getNameAndPath(getSubject().getARPackage()));
		this.aRPackageLinkField.setTarget(getSubject().getARPackage());
		
		// The subject's containing workspace file supplies the project used to resolve each Xfile
		// URL and to enable the list buttons.
		IFile subjectFile = EcorePlatformUtil.getFile((EObject) getSubject());
		// Without a backing file, the Implementation section is disabled and the lists keep
		// whatever they showed before.
		if(getSubject() != null && subjectFile != null)
		{
			implementationFilesSection.setEnabled(true);
			
			project = subjectFile.getProject() ;
			
			// Toolbars are refreshed after project is set, so canNew and canAdd see the new value.
			sourceFilesListField.refreshToolBar();
			headerFilesListField.refreshToolBar();
			objectFilesListField.refreshToolBar();
			
			
			List<IFile> sourceFiles = new ArrayList<IFile>();
			List<IFile> headerFiles = new ArrayList<IFile>();
			List<IFile> objectFiles = new ArrayList<IFile>();
			
			for (Code oneCode : getSubject().getCodeDescriptors())
			{
				for (Xfile xfile : oneCode.getXfiles())
				{
					URI fileUri = xfile.getUrl().getValue();
					IFile file = project.getFile(URIUtil.toPath(fileUri));
					// The URL is converted to a path and looked up inside project; an entry whose
					// file does not exist there is skipped and appears in no list.
					if(!file.exists())
					{
						continue;
					}
					String fileLocation = fileUri.getPath();
					// The URI path's suffix decides the list: .c goes to Sources, .h to Headers,
					// .o or .obj to Objects, and any other suffix is dropped. The test is
					// case-sensitive, so main.C is not listed.
					if(fileLocation.endsWith(".c"))
					{
						sourceFiles.add(file);
					}
					else if(fileLocation.endsWith(".h"))
					{
						headerFiles.add(file);
					}
					else if(fileLocation.endsWith(".o") || fileLocation.endsWith(".obj"))
					{
						objectFiles.add(file);
					}
				}					
			}
			
			// Each list is replaced as a whole, so files from removed descriptors disappear on the
			// next refresh.
			sourceFilesListField.setValue(sourceFiles);
			headerFilesListField.setValue(headerFiles);
			objectFilesListField.setValue(objectFiles);
		} else
			implementationFilesSection.setEnabled(false);
		
	}
	
	protected boolean updateModelOverview(IField field)
	{
		// Returns false for every field and handles no field change.
		return false;
	}


}
