// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.components.AtomicSoftwareComponentType; only the members this product calls.
package autosar3x.swcomponent.components;

/**
 * An atomic software component type.
 */
public class AtomicSoftwareComponentType extends ComponentType {
}
