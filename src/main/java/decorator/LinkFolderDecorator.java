/*
 * Puts an overlay icon on a folder whose name equals one of the project names that
 * ProjectManagement reports as referenced by the folder's own project. The listener, disposal and
 * label-property methods do nothing, so the result depends only on decorate.
 */
package decorator;

import com.calveria.ab.asim.ui.Activator;

import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;

import util.common.ProjectManagement;

/**
 * Decorate a Folder with a link symbol if its name is one of the
 * projects referenced by the folder's project.
 *
 */
public class LinkFolderDecorator implements ILightweightLabelDecorator
{
	/**
	 * Loaded once when the class is initialized and reused for every decorated folder.
	 */
	private static final ImageDescriptor imgDesc = Activator.getImageDescriptor("icons/fenvovio/ASimLinkProjectFolderDecorator.gif");
	
	@Override
	public void addListener(ILabelProviderListener listener)
{
		
	}

	@Override
	public void dispose()
{
	}

	@Override
	public boolean isLabelProperty(Object element, String property)
{
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener)
{
	}

	@Override
	public void decorate(Object element, IDecoration decoration)
{
		if (element instanceof IFolder)
{
			IResource  res = (IFolder) element;
			List<String> referencedProjects = ProjectManagement.eINSTANCE.getReferencedProjectNames(res.getProject());
			// A null list counts as no references. The match is exact and case-sensitive, so a
			// folder named lib is not marked for a referenced project Lib.
			if(referencedProjects != null && referencedProjects.contains(res.getName()))
			{
				decoration.addOverlay(imgDesc) ;
			}
			
		}
	
	}

}
