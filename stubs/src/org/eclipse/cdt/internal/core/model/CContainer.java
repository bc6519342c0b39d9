// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: a C folder.
package org.eclipse.cdt.internal.core.model;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.ICContainer;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * A folder of a C project (linked folders included): sub-folders become containers, .c and .h
 * files translation units, and other files stay non-C resources.
 */
public class CContainer extends CElement implements ICContainer {

	private final IContainer container;

	/**
	 * The container element of a workspace folder (or, for a source root, of the project).
	 */
	public CContainer(ICElement parent, IContainer container) {
		super(parent, container.getName());
		this.container = container;
	}

	@Override
	public int getElementType() {
		return C_CCONTAINER;
	}

	@Override
	public IResource getResource() {
		return container;
	}

	@Override
	public ICElement[] getChildren() throws CModelException {
		List<ICElement> children = new ArrayList<ICElement>();
		for (IResource member : members()) {
			if (member instanceof IFolder) {
				children.add(new CContainer(this, (IFolder) member));
			} else if (member instanceof IFile && CModelManager.isTranslationUnit(member)) {
				children.add(new TranslationUnit(this, (IFile) member));
			}
		}
		return children.toArray(new ICElement[children.size()]);
	}

	@Override
	public boolean hasChildren() {
		try {
			return getChildren().length > 0;
		} catch (CModelException e) {
			return false;
		}
	}

	@Override
	public Object[] getNonCResources() throws CModelException {
		List<Object> files = new ArrayList<Object>();
		for (IResource member : members()) {
			if (member instanceof IFile && !CModelManager.isTranslationUnit(member)) {
				files.add(member);
			}
		}
		return files.toArray();
	}

	private IResource[] members() throws CModelException {
		if (!container.isAccessible()) {
			return new IResource[0];
		}
		try {
			return container.members();
		} catch (CoreException e) {
			throw new CModelException(e);
		}
	}
}
