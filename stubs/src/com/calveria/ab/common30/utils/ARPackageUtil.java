// Stands in for the vendor's com.calveria.ab.common30.utils.ARPackageUtil; only the members this product calls.
package com.calveria.ab.common30.utils;

import org.artop.ecl.emf.util.EcorePlatformUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;

/**
 * Helpers for the AR packages of a project's model.
 */
public final class ARPackageUtil {

	/**
	 * Only static members.
	 */
	private ARPackageUtil() {
	}

	/**
	 * @param project a project of the AUTOSAR nature
	 * @return an object of its model, the first top-level AR package found, to run model code
	 *         against; null if the model has none
	 */
	public static EObject pickEObject(IProject project) {
		for (Resource resource : EcorePlatformUtil.getResourcesInModel(project)) {
			for (EObject root : resource.getContents()) {
				if (!root.eContents().isEmpty()) {
					return root.eContents().get(0);
				}
			}
		}
		return null;
	}
}
