// Stand-in support for the AUTOSAR metamodel (Artop) types: the shared EMF base of the stand-in classes.
package asim.stubs.emf;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.ECollections;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Base of the metamodel stand-ins. Containment is kept in plain lists made with
 * {@link #containment()} and single children set with {@link #contain(EObject, EObject)}; an object added
 * to either gets this object as its container, and {@link #eContents()} answers them all, so
 * eContainer, eResource, eAllContents and EcoreUtil work without generated EClasses.
 */
public abstract class StandInEObject extends MinimalEObjectImpl.Container {

	/** The containment lists of this object, in creation order. */
	private final List<EList<? extends EObject>> childLists = new ArrayList<EList<? extends EObject>>();

	/** The single-valued children of this object. */
	private final List<EObject> singleChildren = new ArrayList<EObject>();

	/**
	 * Makes a containment list: an element added to it gets this object as its container, and
	 * loses it when removed.
	 *
	 * @return the new, empty list
	 */
	protected <T extends EObject> EList<T> containment() {
		// Unlike EMF's containment lists, this BasicEList accepts duplicates, sends no
		// notifications, and on add only repoints eContainer without removing the object from its
		// former container's list.
		EList<T> list = new BasicEList<T>() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void didAdd(int index, T newObject) {
				adopt(newObject);
			}

			@Override
			protected void didRemove(int index, T oldObject) {
				release(oldObject);
			}

			@Override
			protected void didSet(int index, T newObject, T oldObject) {
				release(oldObject);
				adopt(newObject);
			}
		};
		childLists.add(list);
		return list;
	}

	/**
	 * Replaces a single-valued child: the old one loses its container, the new one gets this object.
	 *
	 * @param oldChild the child held so far, or null
	 * @param newChild the new child, or null
	 * @return newChild, to be stored in the caller's field
	 */
	protected <T extends EObject> T contain(T oldChild, T newChild) {
		if (oldChild != null) {
			singleChildren.remove(oldChild);
			release(oldChild);
		}
		if (newChild != null) {
			singleChildren.add(newChild);
			adopt(newChild);
		}
		return newChild;
	}

	/**
	 * Sets this object as the container of the given child.
	 *
	 * @param child the child, may be null
	 */
	private void adopt(EObject child) {
		if (child instanceof StandInEObject) {
			((StandInEObject) child).eBasicSetContainer(this, EOPPOSITE_FEATURE_BASE);
		}
	}

	/**
	 * Clears the container of the given child if it is this object.
	 *
	 * @param child the child, may be null
	 */
	private void release(EObject child) {
		if (child instanceof StandInEObject && child.eContainer() == this) {
			((StandInEObject) child).eBasicSetContainer(null, EOPPOSITE_FEATURE_BASE);
		}
	}

	/**
	 * @return the single children, then the elements of the containment lists, read-only
	 */
	@Override
	public EList<EObject> eContents() {
		EList<EObject> all = new BasicEList<EObject>(singleChildren);
		for (EList<? extends EObject> list : childLists) {
			all.addAll(list);
		}
		return ECollections.unmodifiableEList(all);
	}
}
