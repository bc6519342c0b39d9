// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.components.ApplicationSoftwareComponentType; only the members this product calls.
package autosar3x.swcomponent.components;

/**
 * An application software component type, a kind of atomic component.
 */
public class ApplicationSoftwareComponentType extends AtomicSoftwareComponentType {
}
