/*
 * Stand-in for the vendor's form editor base for AUTOSAR 3.x elements
 * (com.calveria.ab.common30.ui.forms...IdentifiableFormEditor), which no registry serves. Only the
 * members that the plug-in calls are here; the subject is taken as an EMF object, not an AUTOSAR
 * Identifiable.
 */
package com.calveria.ab.common30.ui.forms.editors.autosar30.genericstructure.infrastructure;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.statushandlers.StatusManager;

import com.calveria.eclipse.dialogs.IField;
import com.calveria.eclipse.dialogs.SectionField;

/**
 * Form editor of one model element, the subject. Its editor input must adapt to {@link EObject}
 * (the subject). The Overview tab shows, in two columns, the sections a subclass adds in
 * {@link #addOverviewSections()}; it fills them with {@link #refreshFieldsOverview()}, again
 * whenever the subject's project changes, and passes every field change to
 * {@link #updateModelOverview(IField)}, which tells whether the model was changed (the editor then
 * becomes dirty; saving saves the subject's resource).
 *
 * @param <T> the type of the subject
 */
public abstract class IdentifiableFormEditor<T> extends FormEditor {

	private final List<SectionField> column1 = new ArrayList<SectionField>();

	private final List<SectionField> column2 = new ArrayList<SectionField>();

	private T subject;

	private boolean dirty;

	/** The Overview form, once made. */
	private ScrolledForm overview;

	/**
	 * Refreshes the Overview once the subject's project has changed, e.g. a wizard linked a file
	 * or saved what it added to the subject.
	 */
	private final IResourceChangeListener subjectListener = event -> {
		IFile file = subject instanceof EObject ? EcorePlatformUtil.getFile((EObject) subject) : null;
		if (file != null && event.getDelta() != null && event.getDelta().findMember(file.getProject().getFullPath()) != null) {
			getSite().getShell().getDisplay().asyncExec(() -> {
				if (overview != null && !overview.isDisposed()) {
					refreshFieldsOverview();
				}
			});
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		super.init(site, input);
		subject = (T) Adapters.adapt(input, EObject.class);
		setPartName(input.getName());
		ResourcesPlugin.getWorkspace().addResourceChangeListener(subjectListener, IResourceChangeEvent.POST_CHANGE);
	}

	@Override
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(subjectListener);
		super.dispose();
	}

	/**
	 * @return the model element edited
	 */
	public T getSubject() {
		return subject;
	}

	/**
	 * Adds the sections of the Overview tab with {@link #addOverviewSectionInCol1(SectionField)}
	 * and {@link #addOverviewSectionInCol2(SectionField)}; the base adds none.
	 */
	protected void addOverviewSections() {
	}

	/**
	 * @param section a section for the left column of the Overview tab
	 */
	protected void addOverviewSectionInCol1(SectionField section) {
		column1.add(section);
	}

	/**
	 * @param section a section for the right column of the Overview tab
	 */
	protected void addOverviewSectionInCol2(SectionField section) {
		column2.add(section);
	}

	/**
	 * Puts the subject's values into the Overview fields; called once the fields are made, and
	 * again each time the subject's project changes.
	 */
	protected abstract void refreshFieldsOverview();

	/**
	 * Writes a changed Overview field into the subject.
	 *
	 * @param field the field changed
	 * @return whether the model was changed
	 */
	protected abstract boolean updateModelOverview(IField field);

	@Override
	protected void addPages() {
		try {
			addPage(new OverviewPage());
		} catch (PartInitException e) {
			StatusManager.getManager().handle(e.getStatus(), StatusManager.LOG);
		}
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		if (subject instanceof EObject && ((EObject) subject).eResource() != null) {
			try {
				((EObject) subject).eResource().save(Collections.emptyMap());
			} catch (IOException e) {
				StatusManager.getManager().handle(new Status(IStatus.ERROR, "asim.stubs", e.getMessage(), e), StatusManager.SHOW | StatusManager.LOG); //$NON-NLS-1$
				return;
			}
		}
		dirty = false;
		editorDirtyStateChanged();
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * The Overview tab.
	 */
	private class OverviewPage extends FormPage {

		OverviewPage() {
			super(IdentifiableFormEditor.this, "overview", "Overview"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		@Override
		protected void createFormContent(IManagedForm managedForm) {
			ScrolledForm form = managedForm.getForm();
			FormToolkit toolkit = managedForm.getToolkit();
			form.setText(getPartName());
			toolkit.decorateFormHeading(form.getForm());
			Composite body = form.getBody();
			body.setLayout(new GridLayout(2, true));
			column1.clear();
			column2.clear();
			addOverviewSections();
			createColumn(body, column1);
			createColumn(body, column2);
			adapt(toolkit, body);
			refreshFieldsOverview();
			overview = form;
		}

		private void createColumn(Composite body, List<SectionField> sections) {
			Composite column = new Composite(body, SWT.NONE);
			column.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			// Four columns: label, two for the input, one for the action buttons.
			column.setLayout(new GridLayout(4, false));
			for (SectionField section : sections) {
				section.createWidgets(column);
				section.addPropertyChangeListener(event -> {
					if (event.getSource() instanceof IField && updateModelOverview((IField) event.getSource())) {
						dirty = true;
						editorDirtyStateChanged();
					}
				});
			}
		}

		private void adapt(FormToolkit toolkit, Control control) {
			if (control instanceof Composite) {
				toolkit.adapt((Composite) control);
				for (Control child : ((Composite) control).getChildren()) {
					adapt(toolkit, child);
				}
			} else {
				toolkit.adapt(control, true, true);
			}
		}
	}
}
