// Stands in for the AUTOSAR metamodel (Artop) type autosar21.swcomponent.components.AtomicSoftwareComponentType; only the members this product calls.
package autosar21.swcomponent.components;

/**
 * An atomic software component type.
 */
public class AtomicSoftwareComponentType extends ComponentType {
}
