/*
 * Workspace builder that turns coverage and profiling output found in a project into parsed
 * results, and removes that output again on clean. Full builds walk every resource and incremental
 * builds walk only the delta. Both pass each resource to parse, which reacts only to .gcda files
 * under an SWC_Sources path and to gmons.txt. Clean resets the shared coverage and profiling info,
 * then walks the project to drop stored line counts, markers and generated files.
 */
package syriTec;

import zenrerix.ZenreRixFileParser;
import zenrerix.GCovManager;
import zenrerix.navigator.InfoCoverage;

import galviren.GProfManager;
import galviren.navigator.InfoProfiling;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;

public class ASimSyriTec extends IncrementalProjectBuilder {

	public static final String BUILDER_ID = "com.calveria.ab.asim.ui.gcovFileGenerationBuilder";

	/**
	 * One parser and two managers live as long as the builder instance and are reused across every
	 * build.
	 */
	private ZenreRixFileParser	zenreRixFileParser	= new ZenreRixFileParser();
	private GCovManager			gCovManager			= new GCovManager();
	private GProfManager		gProfManager		= new GProfManager();
	
	class ParseResourceVisitor implements IResourceVisitor {
		public boolean visit(IResource resource) {
			parse(resource);
			// return true to continue visiting children.
			return true;
		}
	}

	class ResourceCleanVisitor implements IResourceVisitor {
		public boolean visit(IResource resource) {
			try {
				if(resource instanceof IProject) {
					Map<QualifiedName, String> persistentProperties = ((IProject) resource).getPersistentProperties();

					// Only properties whose local name is persent or totalLine are cleared,
					// whatever their qualifier; setting a value of null removes the property.
					for(QualifiedName qn : persistentProperties.keySet()) {
						if("persent".equals(qn.getLocalName()) || "totalLine".equals(qn.getLocalName()))
							((IProject) resource).setPersistentProperty(qn, null);
					}
					return true;
				} else if(resource instanceof IFile) {
					String name = resource.getName();
					// .c and .cpp sources are kept and only lose their markers. Other files are
					// deleted only when they match the coverage or profiling patterns below.
					if(name.endsWith(".c") || name.endsWith(".cpp")) {
						//On remove tous les markers sur les fichiers concerne.
						ZenreRixFileParser.deleteMarkers((IFile) resource);
					} else {
						if(isCoverageFile((IFile) resource) || isProfilingFile((IFile) resource)) {
							resource.delete(IResource.FORCE, null);
						}
					}
				}
			} catch(CoreException e) {
				// A failure on one resource is printed, and the walk goes on because true is still
				// returned.
				e.printStackTrace();
			}
			return true;
		}

		private boolean isCoverageFile(IFile file) {
			String name = file.getName();
			return name.endsWith(".gcda") || name.endsWith(".gcno") || name.endsWith(".o");
		}
		private boolean isProfilingFile(IFile file) {
			String name = file.getName();
			// Matches gmon.out and gmon123.out, for example, plus the two fixed names.
			return (name.startsWith("gmon") && name.endsWith(".out")) || name.equals("gmons.txt")
					|| name.equals("gprof.txt");

		}

	}

	class DeltaVisitor implements IResourceDeltaVisitor {
		public boolean visit(IResourceDelta delta) throws CoreException {
			IResource resource = delta.getResource();
			switch(delta.getKind()) {
				// Added and changed resources both go through parse; removed and replaced ones are
				// ignored.
				case IResourceDelta.ADDED:
					parse(resource);
					break;
				case IResourceDelta.REMOVED:	
					break;
				case IResourceDelta.CHANGED:
					// A resource has been changed.
					// Rebuilt related gcda file.
					cleanDerivedResource(resource);
					parse(resource);
					break;
				case IResourceDelta.REPLACED:
					break;
			}
			return true;
		}

	}

	private void cleanDerivedResource(IResource resource) {
		if(resource instanceof IFile) {
			IFile file = (IFile) resource;
			String name = file.getName();
			if(name.endsWith(".c") || name.endsWith(".cpp")) {
			}
		}
	}

	@SuppressWarnings("rawtypes")
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor) throws CoreException {

		if(kind == FULL_BUILD) {
			fullBuild(monitor);
		} else {
			IResourceDelta delta = getDelta(getProject());
			// A null delta means no earlier build state is available, so the whole project is
			// walked instead.
			if(delta == null) {
				fullBuild(monitor);
			} else {
				incrementalBuild(delta, monitor);
			}
		}
		return null;
	}

	protected void fullBuild(final IProgressMonitor monitor)
			throws CoreException {
		try {
			getProject().accept(new ParseResourceVisitor());
		} catch(CoreException e) {
		}
	}

	public void parse(IResource resource) {
		if(resource instanceof IFile) {
			IFile file = (IFile) resource;
			//On ne declenche que si un .gcda de source est ajoute.
			if(resource.getName().endsWith(".gcda") && file.getLocation().toPortableString().contains("SWC_Sources")) {
				IFile gcovFile = gCovManager.generateGCovFile(file, new NullProgressMonitor());
				zenreRixFileParser.parse(gcovFile);
			} else if(resource.getName().equals("gmons.txt")) {
				gProfManager.generateGProfFile(file);				
			}
		}

	}

	protected void incrementalBuild(IResourceDelta delta,
			IProgressMonitor monitor) throws CoreException {
		delta.accept(new DeltaVisitor());
	}

	@Override
	protected void clean(IProgressMonitor monitor) throws CoreException {
		super.clean(monitor);
		
		//On nettoie les informations concernant le compteur et le total de ligne par fichier.
		InfoCoverage.eInstance.cleanInfos();
		// Both static info objects are reset before the walk, so no stale totals remain while
		// files and properties are being removed.
		InfoProfiling.eInstance.cleanInfos(getProject());
		getProject().accept(new ResourceCleanVisitor());
	}
}
