// Stands in for the AUTOSAR metamodel (Artop) type autosar3x.swcomponent.components.CalprmComponentType; only the members this product calls.
package autosar3x.swcomponent.components;

/**
 * A calibration parameter component type.
 */
public class CalprmComponentType extends ComponentType {
}
