// Stands in for the AUTOSAR metamodel (Artop) type autosar21.swcomponent.components.CalprmComponentType; only the members this product calls.
package autosar21.swcomponent.components;

/**
 * A calibration parameter component type.
 */
public class CalprmComponentType extends ComponentType {
}
