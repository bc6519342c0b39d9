/*
 * Compares the C source files referenced from a project's implementations with the linked files in
 * its Src_C folder and opens a wizard listing the differences. run picks the release-specific
 * lookup from the project's AUTOSAR release and collects the referenced URIs. From them it derives
 * unreferenced links, missing files and broken links, and passes all three lists to
 * RestoreImplementationRefWizard. For each release, a validation rule reports the first Xfile
 * whose source location is absent or points nowhere on disk. A fix rule sharing that rule's id
 * reruns the same action on the implementation's project.
 */
package scripts.cCode.common;

import autosar21.swcomponent.implementation.Implementation;
import autosar21.util.Autosar21ReleaseDescriptor;

import autosar3x.commonstructure.implementation.Code;
import autosar3x.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile;
import autosar3x.util.Autosar3xReleaseDescriptor;

import fenroNix.common.RestoreImplementationRefWizard;

import com.calveria.ab.asim.ui.Activator;
import com.calveria.ab.common.PlatformLogUtil;
import com.calveria.ab.common21.utils.IdentifiableUtil21;
import com.calveria.ab.common30.utils.IdentifiableUtil30;
import com.calveria.ecl.pluglet.scripting.context.ActionScriptContext;
import com.calveria.ecl.pluglet.scripting.iscript.FixRule;
import com.calveria.ecl.pluglet.scripting.iscript.IActionScript;
import com.calveria.ecl.pluglet.scripting.iscript.Rule;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.artop.aal.common.metamodel.AutosarReleaseDescriptor;
import org.artop.aal.workspace.preferences.AutosarPreferenceUtil;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.workspace.util.WorkspaceSynchronizer;

import util.autosar21.ModelAnalysis;

public class RestoreImplementationReferences implements IActionScript {
	
	final static String BROKEN_SRC_ID3X = "com.autosarbuilder.implementation.broken_src_3x";
	final static String BROKEN_SRC_ID21 = "com.autosarbuilder.implementation.broken_src_21";

	public void initialize(ActionScriptContext sc) {
		sc.setLabel("Implementation/Restore Source Files...");
	}

	public boolean isActivable(ActionScriptContext sc) {
		try {
			// isOpen is tested first, so the nature check, which needs an open project, runs only
			// on open projects.
			if (sc.selectionMatches(IProject.class) && ((IProject) sc.getSelection()).isOpen()
					&& ((IProject) sc.getSelection())
							.isNatureEnabled("org.artop.aal.workspace.autosarnature"))
				return true;
		} catch (CoreException e) {
			// A failed nature check leaves the action inactive.
			e.printStackTrace();
		}
		return false;
	}

	public boolean run(ActionScriptContext sc) {
		IProject project = (IProject) sc.getSelection();
		
		List<URI> uriList=null;
		// The release comes from the project's preferences and decides which metamodel's
		// implementations are searched.
		AutosarReleaseDescriptor autosarRelease = AutosarPreferenceUtil.getAutosarRelease(project);

		// Find all referenced From implementations
		if (autosarRelease.equals(Autosar21ReleaseDescriptor.INSTANCE)) {
			List<autosar21.swcomponent.implementation.Implementation> implementations = ModelAnalysis.eINSTANCE.findImplementations(project);
			uriList = findUrisInAutosar21Implementation(implementations);
		}
		else if (autosarRelease.equals(Autosar3xReleaseDescriptor.INSTANCE)) {
			List<autosar3x.commonstructure.implementation.Implementation> implementations = util.autosar30.ModelAnalysis.eINSTANCE.findImplementations(project);
			uriList = findUrisInAutosar3xImplementation(implementations);
		}
		// Null only when the release is neither 2.1 nor 3.x; then no wizard opens and run returns
		// false.
		if (uriList==null) return false; 

		// Find unreferenced links: links that exists but are not referenced from implementations
		List<URI> unreferencedUriLinkList = findUnreferencedLinks(project, uriList);

		// Find missing and broken links
		List<URI> missingLinkList = new ArrayList<URI>();
		List<URI> brokenLinkList = new ArrayList<URI>();
		// Fills the two empty lists passed in: each referenced URI lands in at most one of them.
		findMissingAndBrokenLinks(project, uriList, missingLinkList, brokenLinkList);

		// Unreferenced, broken and missing lists are handed to the wizard, which opens once run
		// has computed them.
		RestoreImplementationRefWizard wizard = new RestoreImplementationRefWizard(project, unreferencedUriLinkList, brokenLinkList, missingLinkList);
		wizard.open();

		return true;
	}

	private List<URI> findUnreferencedLinks(IProject project, List<URI> uriList) {
		List<URI> existingUriLinkList = findExistingLinksInFolder(project);
		// removeAll relies on URI.equals, so a reference only cancels a link when it matches its
		// project-relative form exactly; e.g. links Src_C/a.c and Src_C/b.c with references
		// [Src_C/a.c] leave [Src_C/b.c].
		existingUriLinkList.removeAll(uriList);
		return existingUriLinkList;
	}

	private void findMissingAndBrokenLinks(IProject project, List<URI> uriList, 
			List<URI> missingLinkList, List<URI> brokenLinkList) {
		List<URI> existingLinkList = new ArrayList<URI>();
		for (URI uri : uriList) {
			// The URI path is taken as relative to the project.
			IFile localFile = project.getFile(uri.getPath());
			// A linked file exists in the workspace even when its target is gone, so existing
			// entries still need the second pass below.
			if (localFile.exists()) {
				existingLinkList.add(uri);
			} else {
				missingLinkList.add(uri);
			}
		}

		// Second pass: entries present in the workspace whose target file is absent on disk are
		// broken links.
		for (URI uri : existingLinkList) {
			IFile localFile = project.getFile(uri.getPath());
			// getLocationURI resolves a linked file to its target, so this tests the file behind
			// the link. It is relative when it rests on an undefined path variable.
			File targetFile = URIUtil.toPath(localFile.getLocationURI()).toFile();
			if (!targetFile.exists()) {
				brokenLinkList.add(uri);
			}
			
		}
	}
	public void release(ActionScriptContext sc) {
	}

	private List<URI> findExistingLinksInFolder(IProject project) {
		List<URI> existingUriLinkList = new ArrayList<URI>();
		
		try {
			// Only direct members of Src_C are scanned; subfolders are not searched.
			IFolder srcFolder = project.getFolder("Src_C");
			if (srcFolder.exists()) {
				for (IResource resource : srcFolder.members()) {
					if (resource instanceof IFile) {
						IFile file = (IFile) resource;
						// Plain files in Src_C are ignored; only linked files count as links.
						if (file.isLinked()) {
							// Stored as a project-relative URI such as "Src_C/a.c", the form run
							// compares references against.
							existingUriLinkList.add(URIUtil.toURI(file.getProjectRelativePath()));
						}
					}
				}
			}
		} catch (CoreException e) {
			// On failure the links found so far are still returned.
			e.printStackTrace();
		}
		return existingUriLinkList;
	}

	private List<URI> findUrisInAutosar3xImplementation(List<autosar3x.commonstructure.implementation.Implementation> implementations) {
		List<URI> uriList = new ArrayList<URI>();
		for (autosar3x.commonstructure.implementation.Implementation implementation : implementations) {
			// Every code descriptor is read here, unlike the providers, which use only the first.
			for (Code code : implementation.getCodeDescriptors()) {
				for (Xfile xfile : code.getXfiles()) {
					// xfiles without a location are reported by the broken src rule
					if (xfile.getUrl()==null || xfile.getUrl().getValue()==null) continue;
					uriList.add(xfile.getUrl().getValue());
				}
			}
		}
		return uriList;
	}
	
	/**
	 * Release 2.1 keeps the location in an extension value; values that are not strings are
	 * skipped. A malformed URI is printed and skipped.
	 */
	private List<URI> findUrisInAutosar21Implementation(List<autosar21.swcomponent.implementation.Implementation> implementations) {
		List<URI> uriList = new ArrayList<URI>();
		for (autosar21.swcomponent.implementation.Implementation implementation : implementations) {
			// A 2.1 implementation has a single code descriptor; implementations without one add
			// nothing.
			autosar21.swcomponent.implementation.Code code = implementation.getCodeDescriptor();
			if (code==null) continue;
			for (autosar21.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile xfile : code.getXfiles()) {
				// The location is kept as a string under this extension key.
				Object object = xfile.getExtensions().get("com.calveria.ab.asim.AbsoluteName");
				try {
					if (object!=null && object instanceof String)
						uriList.add(new URI((String)object));
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
		return uriList;
	}
	

	@Rule (
			id = BROKEN_SRC_ID3X, 
			label = "EXAMPLECORP - Broken Src Implementation", 
			category = "SCVT"
	)
	public String broken_implementation_rule(autosar3x.commonstructure.implementation.Implementation current) {
		// Returns the message for the first faulty Xfile, so later faults show only after this one
		// is repaired.
		String problem;
		for (Code c:current.getCodeDescriptors())
			for (Xfile x:c.getXfiles())
				if (null!=(problem=check(x.getUrl()==null?null:x.getUrl().getValue(),IdentifiableUtil30.getFullyQualifiedName(x),x))) {
					return problem; // abort at first
				}
		return null; // all good
	}

	@Rule (
			id = BROKEN_SRC_ID21, 
			label = "EXAMPLECORP - Broken Src Implementation", 
			category = "SCVT"
	)
	public String broken_implementation_rule(autosar21.swcomponent.implementation.Implementation current) {
		if (current.getCodeDescriptor()==null) return null; // Not Yet setup: OK
		String problem;
		for (autosar21.genericstructure.commonpatterns.inlinetextmodel.inlines.Xfile x:current.getCodeDescriptor().getXfiles()) {
			Object url = x.getExtensions().get("com.calveria.ab.asim.AbsoluteName");
			try {
				// A malformed URI is logged and the loop moves on, so that Xfile is not reported
				// as a problem.
				if (null!=(problem=check(null==url?null:new URI((String)url),IdentifiableUtil21.getFullyQualifiedName(x),x))) {
					return problem; // abort at first
				}
			} catch (URISyntaxException e) {
				PlatformLogUtil.logAsError(Activator.getDefault(), e);
			}
		}
		return null; // all good
	}

	@FixRule (
			id = BROKEN_SRC_ID3X,
			label = "Call restore implementation wizard"
	)
	public boolean repair_implementation_rule(autosar3x.commonstructure.implementation.Implementation current) {
		// Walks from the implementation to its resource, file and project; the wizard opens only
		// when isActivable accepts that project, and the fix returns true either way.
		Resource res=current.eResource();
		IFile xml=null==res?null:WorkspaceSynchronizer.getFile(res);
		IProject prj=null==xml?null:xml.getProject();
		ActionScriptContext sc=new ActionScriptContext();
		sc.setSelection(prj);
		if(isActivable(sc)) run(sc);
		return true;
	}

	@FixRule (
			id = BROKEN_SRC_ID21,
			label = "Call restore implementation wizard"
	)
	public boolean repair_implementation_rule(autosar21.swcomponent.implementation.Implementation current) {
		// Same path as the 3.x fix, for a 2.1 implementation.
		Resource res=current.eResource();
		IFile xml=null==res?null:WorkspaceSynchronizer.getFile(res);
		IProject prj=null==xml?null:xml.getProject();
		ActionScriptContext sc=new ActionScriptContext();
		sc.setSelection(prj);
		if(isActivable(sc)) run(sc);
		return true;
	}

	/**
	 * Maps a source URI to a local file: absolute URIs are used directly, relative ones are
	 * resolved against the project of the element's resource.
	 */
	private String check(URI uri, String name, EObject ctx) {
		File src;
		if (null==uri) src=null;
		else if (uri.isAbsolute()) src=new File(uri);
		else {
			// relative uri: resolve it against the project holding the context's resource
			Resource res=ctx.eResource();
			IFile xml=null==res?null:WorkspaceSynchronizer.getFile(res);
			IProject prj=null==xml?null:xml.getProject();
			// A null at any step leaves src null and yields the "Missing" message.
			IFile fil=null==prj?null:prj.getFile(uri.getPath());
			IPath loc=null==fil?null:fil.getLocation();
			// For a linked file getLocation gives the link target, e.g. Src_C/a.c linked to
			// /src/a.c is checked at /src/a.c.
			src=null==loc?null:loc.toFile();
		}
		if (null==src) return "Missing src location for xfile: "+name;
		// A location that resolves but has no file on disk is reported as broken rather than
		// missing.
		if (!src.exists()) return "Broken src location for xfile: "+name;
		return null; // file exists: OK
	}

}
